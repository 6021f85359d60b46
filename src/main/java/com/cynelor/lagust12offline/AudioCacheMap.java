package com.cynelor.lagust12offline;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached audio files by key (the address they were downloaded from). Its saved form lives in
 * the app's private files; the audio files themselves in getDirectory on external storage.
 */
class AudioCacheMap {

    interface MapListener {
        void onDeleteResult(String filename, String filePath, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT = 1;

    volatile MapListener mapListener;
    volatile AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return true if the key's file is kept in the cache
     */
    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.kept;
    }

    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * Adds the item if it is missing, then tells statusListener.
     */
    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    synchronized void setKept(String key, boolean kept) {
        itemFor(key).kept = kept;
    }

    synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * Sets the key's file. An earlier file of the key is deleted, and the result reported to
     * mapListener.
     */
    void setFilePath(final String key, String filePath) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = itemFor(key);
            oldPath = item.filePath;
            item.filePath = filePath;
        }
        if (oldPath.length() > 0 && !oldPath.equals(filePath) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean result) {
                    MapListener listener = mapListener;
                    if (listener != null) listener.onDeleteResult(key, oldPath, result);
                }
            }).execute(oldPath);
        }
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cynelor.lagust12offline/files/audio").getPath();
    }

    /**
     * @return a path in getDirectory named after the key's last segment, numbered when that name
     *         is taken by an existing file or another item
     */
    synchronized String createFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isFileOfItem(file.getPath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    /**
     * Takes the other map's items that this one lacks, and its kept items over ones not kept.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (entry.getValue().kept && !mine.kept)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads a saved map from the app's private files. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            if (dis.readInt() != FORMAT) {
                throw new IOException("Unknown audio cache format in " + filename);
            }
            for (int count = dis.readInt(); count > 0; count--) {
                String key = dis.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(dis.readUTF());
                item.filePath = dis.readUTF();
                item.kept = dis.readBoolean();
                item.progress = dis.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    synchronized void write(Context context, String filename) throws IOException {
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            dos.writeInt(FORMAT);
            dos.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                dos.writeUTF(entry.getKey());
                dos.writeUTF(item.status.name());
                dos.writeUTF(item.filePath);
                dos.writeBoolean(item.kept);
                dos.writeInt(item.progress);
            }
        }
    }

    private boolean isFileOfItem(String filePath) {
        for (CacheItem item : items.values()) {
            if (filePath.equals(item.filePath)) return true;
        }
        return false;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
