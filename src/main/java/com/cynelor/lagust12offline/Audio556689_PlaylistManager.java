/*
 * Runs LOAD, EXPAND and SAVE requests for playlists on the IntentService worker thread, one intent
 * at a time. Progress lives in a volatile status field and is mirrored to shared preferences, so
 * other components can query it through the static getStatus and is* helpers. The playlist that
 * LOAD or EXPAND produces is kept in the static currentPlaylist, which EXPAND and SAVE read, so a
 * playlist must be loaded or set before either runs. Each outcome is announced by a local
 * broadcast whose action starts with getActionPrefix(). CANCEL is handled in onStartCommand on the
 * main thread, where it sets flags that the worker checks.
 */
package com.cynelor.lagust12offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving of Playlists on the IntentService's worker thread.
 * 
 *
 */
public class Audio556689_PlaylistManager extends IntentService {
    
    /**
     * Set in onCreate; every result and error broadcast goes through it, so receivers must
     * register with LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * The file currently being read or written. It is volatile because onStartCommand and
     * onDestroy run on the main thread and may mark it CANCELLED while the worker thread is using
     * it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander of the running EXPAND, kept so that CANCEL and onDestroy can call cancel() on
     * it from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it also affects any later LOAD or
     * EXPAND handled by the same instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Latest status of this instance; setStatus also writes it to shared preferences, which is
     * where the static queries read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so the playlist outlives the service instance; LOAD and EXPAND replace it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio556689_PlaylistManager () {
        // Names the IntentService worker thread, which handles intents one at a time in the order
        // they arrive.
        super("Audio556689_PlaylistManager");
    }
    
    /**
     * Reads the value setStatus commits under STATUS in the same preferences file, and returns
     * UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if the
     * stored text isn't a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.cynelor.lagust12offline.Audio556689.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * @return true if the status is either LOADING or EXPANDING
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @return true if the status is either SAVING or EXPANDING
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @return true if the status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
        
    /**
     * Common prefix of the action strings, joined with suffixes such as action.LOAD for requests
     * and broadcast.PLAYLIST_LOADED for results.
     */
    public static String getActionPrefix() {
        return "com.cynelor.lagust12offline.Audio556689.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } 
    
    /**
     * Creates an Intent configured to load a playlist asynchronously.  A LocalBroadcast w/the action PLAYLIST_LOADED will be sent if successful
     * or PLAYLIST_NOT_LOADED if unsuccessful.
     */
    static Intent createLoadIntent(Context context, String filename)  {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio556689_PlaylistManager.class);    
        intent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 means loads started through this intent never go stale; without this
        // extra, onHandleIntent would use one day.
        intent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }
    
    /**
     * Loads a Playlist from a file w/the specified filename, and sets the status to FRESH
     * if successfully loaded, NOT_FOUND or ERROR_LOADING if the file can't be read, STALE if too old.
     * A maxPlaylistAge of 0 means it never goes stale.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {        
        Playlist result = null;
        // Stored in the field before reading, so a CANCEL arriving on the main thread can mark
        // this read cancelled.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                
                // Taken before the read, so the age is counted from the start of the load.
                long now = System.currentTimeMillis();                
                
                playlistFile.read(this, filename);
                                
                // Returns null. A failed read sets ERROR_LOADING, while a cancelled one leaves the
                // status LOADING for onHandleIntent to report.
                if (playlistFile.state==Playlist.PlaylistFile.FileState.FAILED)
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistFile.isCancelled() || playlistFile.state==Playlist.PlaylistFile.FileState.FAILED)
                    return result;                                               
                
                long playlistAge = now-playlistFile.timestamp;
                
                // Example: with a one-day limit of 86,400,000 ms, a file stamped two days earlier
                // has age 172,800,000 and is STALE. A timestamp later than now gives a negative
                // age and is STALE too, and a limit of 0 skips the check.
                if (maxPlaylistAge>0l && (playlistAge<0l || playlistAge>maxPlaylistAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                
              
                // Only FRESH and the AudioService notice happen here; onHandleIntent stores the
                // playlist in currentPlaylist.
                result = new Playlist(playlistFile,this);                            
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {      
               e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            
        }
        return result;
    }
    
    /**
     * Synchronously saves the playlist to the specified filename and sets the status to SAVED if successful or ERROR_SAVING if not.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and goes straight to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename !=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            DataOutputStream dos = null;
            try {
                // CANCEL can overwrite WRITING with CANCELLED; onDestroy leaves the file alone
                // while the status is SAVING.
                playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
                try {
                   dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                   playlistFile.write(dos);
                   // WRITTEN is set only after write returns without an exception.
                   playlistFile.state = Playlist.PlaylistFile.FileState.WRITTEN;
                   
                } catch (IOException e) {
                   playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    // Rethrown so the outer catch skips the SAVED broadcast and control reaches
                    // ERROR_SAVING.
                    throw e;
                }
                finally { 
                    // The stream is flushed and closed on every path; an IOException here also
                    // ends in ERROR_SAVING, even after the data was written.
                    if (dos != null) {
                        try {
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {                                
                            throw e;
                        }
                    }
                }
                
                // On success the status becomes SAVED, a PLAYLIST_SAVED broadcast carries the
                // filename, and the early return skips the error reporting below.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.FILENAME", filename);
                localBroadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the arguments were rejected or any IOException occurred.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the field first, then commit() writes the preference synchronously, so getStatus in
     * other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.cynelor.lagust12offline.Audio556689.PlaylistManager", MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
        
    }
    
    /**
     * The ERROR broadcast carries the current status as its reason, so every caller in this class
     * sets the status before calling; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix()+"broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.STATUS", status.name());
        if (filename!=null) {
            broadcastIntent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId!=null) {
            broadcastIntent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onCreate() {    
       super.onCreate();
       // onCreate runs before any intent reaches onStartCommand, so the broadcaster exists before
       // the first broadcast.
       localBroadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Marks the file as cancelled and cancels the expander if they are still in progress.
     */
    @Override
    public void onDestroy() {
        // A file mid READING or WRITING is marked CANCELLED unless the status is SAVING; the
        // expander is cancelled only while it is still PENDING or RUNNING.
        if (status!=PlaylistStatus.SAVING && 
                playlistFile != null && 
                (playlistFile.state==Playlist.PlaylistFile.FileState.READING || playlistFile.state==Playlist.PlaylistFile.FileState.WRITING)) {
          
            
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            
        }
        
        if (playlistExpander!=null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        
                    
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            
            // LOAD
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                // LOADING is stored first so that isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);  
                
                final String filename = intent.getStringExtra("com.cynelor.lagust12offline.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit defaults to one day.
                final long maxPlaylistAge = intent.getLongExtra("com.cynelor.lagust12offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename,maxPlaylistAge);            
                // cancellation may have been requested from another thread while loading
                if (cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);                     
                }
                else {
                    // A null playlist without a cancel means loadPlaylist left NOT_FOUND,
                    // ERROR_LOADING or STALE in status, which this broadcast passes on.
                    if (playlist==null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);       
                        broadcastIntent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.FILENAME", filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);       
                        // currentPlaylist is set before the broadcast so that receivers can fetch
                        // it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                        
                     
                        
                        return;
                    }
                }
                
            }
            
            // EXPAND
            else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                // EXPAND needs a current playlist; without one it reports ERROR_EXPANDING at once.
                setStatus(PlaylistStatus.EXPANDING);                
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                if (oldPlaylist!=null) {
                    oldPlaylistId = oldPlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                    
                }
                // Each of the four ids must name a string-array resource, since all four are
                // passed to getStringArray.
                int filesId = intent.getIntExtra("com.cynelor.lagust12offline.PlaylistManager.extra.FILES_RES_ID", 0);                
                int titlesId = intent.getIntExtra("com.cynelor.lagust12offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra("com.cynelor.lagust12offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra("com.cynelor.lagust12offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);                
                String filename = intent.getStringExtra("com.cynelor.lagust12offline.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // The save flag is read whenever filename isn't the empty string, including null;
                // a null filename with the flag set then ends in ERROR_SAVING from savePlaylist.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.cynelor.lagust12offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
            
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,oldPlaylist.id);
                    return;
                } else if (oldPlaylist!=null) {
                    Resources res = getResources();
                    if (res!=null) {
                        // Kept in the field so CANCEL can stop it mid-expansion. It copies
                        // version, position, flags and extras from the old playlist, then expand
                        // and build produce the new one.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,oldPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            playlistExpander.version = oldPlaylist.version;
                            playlistExpander.position = oldPlaylist.position;
                            playlistExpander.flags = oldPlaylist.flags;
                            playlistExpander.extras = oldPlaylist.extras;
                            newPlaylist = playlistExpander.expand(files, titles, descriptions,trackTypes).build();     
                        }
                    }                         
                
                }
                
                // A cancel during expansion is checked after expand returns, and it takes priority
                // over any result it produced.
                if (playlistExpander!=null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,oldPlaylistId);
                }
                else {
                    if (newPlaylist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the old playlist before currentPlaylist is replaced
                        // and the broadcast is sent.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);      
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.cynelor.lagust12offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                        // Saving happens after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,oldPlaylistId);
                    }
                    
                }               
            }
            
            // SAVE
            else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds; if it holds none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,intent.getStringExtra("com.cynelor.lagust12offline.PlaylistManager.extra.FILENAME"));
                
            }
            
            // CANCEL
            else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // cancelling is done in onStartCommand
            }
                    
        }
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {        
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        if (intent!=null) {            
            final String action = intent.getAction();
            
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {                 
                cancelled = true;
                if (playlistFile!=null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander!=null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }    
    

}
