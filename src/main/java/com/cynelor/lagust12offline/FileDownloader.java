package com.cynelor.lagust12offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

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
public class FileDownloader extends IntentService {

    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        File file = new File(request.getStringExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH));
        broadcast(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra("com.example.lagust12offline.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.example.lagust12offline.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptableTypes != null) {
                for (String unacceptableType : unacceptableTypes) {
                    if (type.startsWith(unacceptableType)) throw new IOException("Unacceptable content type " + type);
                }
            }
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n = in.read(buffer); n != -1 && !stopped; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = result(request, "PROGRESS");
                    progress.putExtra("com.example.lagust12offline.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.example.lagust12offline.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            if (stopped) {
                file.delete();
                broadcast(request, "CANCELLED");
            } else {
                broadcast(request, "DOWNLOADED");
            }
        } catch (IOException e) {
            file.delete();
            Intent error = result(request, "ERROR");
            error.putExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent result(Intent request, String action) {
        Intent intent = new Intent("com.example.lagust12offline.FileDownloader.broadcast." + action).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, action));
    }
}
