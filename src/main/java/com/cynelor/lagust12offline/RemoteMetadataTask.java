package com.cynelor.lagust12offline;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track's metadata document, JSON with artist, album and year, off the main thread and
 * hands it to its ResultListener on the main thread.
 */
class RemoteMetadataTask extends AsyncTask<String, Void, RemoteMetadata> {

    interface ResultListener {
        /**
         * @param code -1 when the answer was HTML, -2 when the fetch failed, -3 when the JSON
         *             could not be read
         */
        void onError(String uriWithKnownError, int code);

        /**
         * @param trackInfo null after an error
         */
        void onResult(RemoteMetadata trackInfo);
    }

    private final ResultListener listener;
    private volatile HttpURLConnection connection;
    private String address;
    private int errorCode;

    RemoteMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected RemoteMetadata doInBackground(String... addresses) {
        address = addresses[0];
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            String type = connection.getContentType();
            if (type != null && type.startsWith("text/html")) {
                errorCode = -1;
                return null;
            }
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[4096];
                for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
                    text.append(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(text.toString());
            return new RemoteMetadata(json.optString("artist"), json.optString("album"), json.optString("year"));
        } catch (JSONException e) {
            errorCode = -3;
        } catch (IOException e) {
            errorCode = -2;
        } finally {
            close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(RemoteMetadata metadata) {
        if (metadata == null) listener.onError(address, errorCode);
        listener.onResult(metadata);
    }

    /**
     * Closes the open connection, if any.
     */
    void close() {
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
    }
}
