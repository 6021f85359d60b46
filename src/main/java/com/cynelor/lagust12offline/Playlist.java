/*
 * Holds a playlist's fields and tracks, with two builders nested in it. PlaylistFile reads and
 * writes the binary saved form and tracks its progress in a volatile state, so another thread can
 * cancel a read. PlaylistExpander makes one AudioItem per index of four parallel string arrays.
 * build() then copies the expander into a plain Playlist. copyFrom appends item references, so
 * copies share AudioItem objects, whose fields are final.
 */
package com.cynelor.lagust12offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of AudioItems with its id, name, version, position, flags and extras.
 */
class Playlist {
    String id;
    String name;
    int version;
    int position;
    int flags;
    /**
     * Starts as "" because writeUTF cannot write null; id, name and every item string must also be
     * non-null when written.
     */
    String extras = "";
    final List<AudioItem> items = new ArrayList<>();

    /**
     * Private, so outside this class plain Playlists come only from build().
     */
    private Playlist() {
    }

    /**
     * Copies the fields and items of a read file into a new playlist.
     */
    Playlist(PlaylistFile playlistFile, Context context) {
        copyFrom(playlistFile);
    }

    /**
     * Appends to items rather than replacing them, so each caller uses it on a new, empty
     * Playlist.
     */
    final void copyFrom(Playlist playlist) {
        id = playlist.id;
        name = playlist.name;
        version = playlist.version;
        position = playlist.position;
        flags = playlist.flags;
        extras = playlist.extras;
        items.addAll(playlist.items);
    }

    /**
     * The saved form of a Playlist in the app's private files.
     */
    static class PlaylistFile extends Playlist {
        enum FileState { NEW, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        private static final int FORMAT = 1;

        /**
         * Volatile so a CANCELLED set by another thread is seen between items.
         */
        volatile FileState state = FileState.NEW;
        /** When the file was written, in milliseconds since the epoch. */
        long timestamp;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            copyFrom(playlist);
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file from the app's private files. A missing file throws FileNotFoundException.
         * Stops early, leaving the state CANCELLED, when another thread cancels the read.
         */
        void read(Context context, String filename) throws IOException {
            state = FileState.READING;
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // A file of another format fails here before any field is read.
                if (dis.readInt() != FORMAT) {
                    throw new IOException("Unknown playlist format in " + filename);
                }
                timestamp = dis.readLong();
                id = dis.readUTF();
                name = dis.readUTF();
                version = dis.readInt();
                position = dis.readInt();
                flags = dis.readInt();
                extras = dis.readUTF();
                for (int count = dis.readInt(); count > 0; count--) {
                    // Cancellation is checked before each item, and the read returns with the
                    // items read so far.
                    if (isCancelled()) return;
                    items.add(new AudioItem(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            // Keeps a CANCELLED set while the last item was being read.
            if (!isCancelled()) state = FileState.READ;
        }

        void write(DataOutputStream dos) throws IOException {
            // Stamped at each write.
            timestamp = System.currentTimeMillis();
            // Fields go out in exactly the order read expects: format, timestamp, the six fields,
            // the count, then four strings per item.
            dos.writeInt(FORMAT);
            dos.writeLong(timestamp);
            dos.writeUTF(id);
            dos.writeUTF(name);
            dos.writeInt(version);
            dos.writeInt(position);
            dos.writeInt(flags);
            dos.writeUTF(extras);
            dos.writeInt(items.size());
            for (AudioItem item : items) {
                dos.writeUTF(item.file);
                dos.writeUTF(item.title);
                dos.writeUTF(item.description);
                dos.writeUTF(item.trackType);
            }
        }
    }

    /**
     * Builds a new Playlist from the string-array resources that list its tracks.
     */
    static class PlaylistExpander extends Playlist {
        enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so cancel from another thread stops the loop in expand.
         */
        volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes one AudioItem per entry of the four arrays, stopping when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // files sets the count, so the other three arrays must be at least as long or indexing
            // throws.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancelled expansion keeps its partial items and stays CANCELLED.
            if (!isCancelled()) state = ExpanderState.FINISHED;
            return this;
        }

        Playlist build() {
            // Copies only the items added so far; called before expand, it gives an empty
            // playlist.
            Playlist playlist = new Playlist();
            playlist.copyFrom(this);
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
