/*
 * Downloads one URL per request into a file, one request at a time on the IntentService thread. It
 * broadcasts DOWNLOADING first, then PROGRESS after each chunk, then exactly one of DOWNLOADED,
 * CANCELLED or ERROR. After a cancel or an error, whatever was written to the file is deleted. The
 * stopped flag, set in onDestroy, is what ends a download early.
 */
package com.cynelor.lagust12offline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI into TO_PATH on its worker thread. Every broadcast carries the
 * request's extras, so AudioCacheService gets back the key, path, cache file and autoplay intent.
 */
public class FileDownloader extends AudioCacheWorker {

    private static final String BROADCAST = "com.example.lagust12offline.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        File file = new File(request.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH));
        // Sent before connecting, so listeners see the start even if the connection fails.
        broadcast(result(request, BROADCAST + "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra("com.example.lagust12offline.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // This call sends the request; the content type and status are read from its response.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.example.lagust12offline.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is checked before the status, by prefix: "text/html; charset=utf-8" is
            // refused when "text/html" is listed.
            if (type != null && unacceptableTypes != null) {
                for (String unacceptableType : unacceptableTypes) {
                    if (type.startsWith(unacceptableType)) throw new IOException("Unacceptable content type " + type);
                }
            }
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            // This is -1 when the server gives no length, and it is passed on as is.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                // Ends at end of stream or as soon as onDestroy sets stopped, leaving a partial
                // file.
                for (int n = in.read(buffer); n != -1 && !stopped; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One broadcast per read, up to 64 KiB each, so 1 MiB takes at least 16
                    // PROGRESS broadcasts.
                    Intent progress = result(request, BROADCAST + "PROGRESS");
                    progress.putExtra("com.example.lagust12offline.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.example.lagust12offline.extra.TOTAL_BYTES", total);
                    broadcast(progress);
                }
            }
            if (stopped) {
                // The partial file is removed before CANCELLED is reported.
                file.delete();
                broadcast(result(request, BROADCAST + "CANCELLED"));
            } else {
                broadcast(result(request, BROADCAST + "DOWNLOADED"));
            }
        } catch (IOException e) {
            // Runs for refused types, non-200 codes and failed reads or writes, and drops any
            // partial file.
            file.delete();
            Intent error = result(request, BROADCAST + "ERROR");
            error.putExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(error);
        } finally {
            // Runs on every path, success or failure.
            if (connection != null) connection.disconnect();
        }
    }
}
