package com.mivorio.dev492494.app702616;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Background service that loads, expands and saves playlists
public class Audio223263_PlaylistManager extends IntentService {


    // *********************************************************************************************
    //
    // Constants
    //
    // *********************************************************************************************

    public static final String ACTION_LOAD = "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.action.LOAD"; // load playlist action for IntentService
    public static final String ACTION_SAVE = "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.action.SAVE"; // save playlist action for IntentService
    public static final String ACTION_EXPAND = "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.action.EXPAND"; // expand inflated playlist action for IntentService
    public static final String ACTION_CANCEL = "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.action.CANCEL"; // cancel current playlist action for IntentService

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.PLAYLIST_LOADED"; // playlist loaded broadcast from IntentService
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; // playlist not loaded broadcast from IntentService
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.PLAYLIST_SAVED"; // playlist saved broadcast from IntentService
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; // playlist expanded broadcast from IntentService
    public static final String BROADCAST_ERROR = "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.ERROR"; // error broadcast from IntentService

    public static final String EXTRA_FILENAME = "com.mivorio.dev492494.app702616.PlaylistManager.extra.FILENAME"; // key for Intent extra specifying playlist filename
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev492494.app702616.PlaylistManager.extra.MAX_AGE_MILLISECS"; // key for Intent extra specifying max age for serialized playlist
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev492494.app702616.PlaylistManager.extra.FILES_RES_ID"; // key for Intent extra specifying inflated playlist simulated files resource id
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev492494.app702616.PlaylistManager.extra.TITLES_RES_ID"; // key for Intent extra specifying inflated playlist simulated titles resource id
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev492494.app702616.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // key for Intent extra specifying inflated playlist simulated descriptions resource id
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev492494.app702616.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // key for Intent extra specifying inflated playlist track types resource id
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev492494.app702616.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // key for Intent extra specifying whether to save the playlist immediately after it's expanded

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev492494.app702616.PlaylistManager.extra.PLAYLIST_ID"; // key for Intent extra playlist id that a broadcast is referencing
    public static final String EXTRA_STATUS = "com.mivorio.dev492494.app702616.PlaylistManager.extra.STATUS"; // key for Intent extra playlist manager status that a broadcast is referencing

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and fits in an int. It is used as the
     * default when the intent carries no max-age extra.
     */
    public static final int PLAYLIST_MAX_AGE_MS = 24 * 60 * 60 * 1000; // default maximum age for cached playlist



    // *********************************************************************************************
    //
    // Member variables
    //
    // *********************************************************************************************

    private static Playlist currentPlaylist; // the current playlist - not persisted between app instances so it must be reloaded each time the app is run

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.Storage storage; // playlist load or save object

    private volatile Playlist.Expander expander; // playlist expand object

    /**
     * This is volatile because onStartCommand runs on the main thread while onHandleIntent runs on
     * the worker thread.
     */
    private volatile boolean cancelled; // flag set to true when user cancels the current operation


    // *********************************************************************************************
    //
    // Static methods
    //
    // *********************************************************************************************

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Status is persisted in shared prefs so other components can query it without binding to the
     * service. It also outlives the service instance, so a stale value such as LOADING can remain
     * if the process dies mid-operation.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev492494.app702616.Audio223263.PlaylistManager", Context.MODE_PRIVATE);
        if ((pref != null) && (pref.contains("STATUS"))) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant, for
            // example after that constant is renamed.
            result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }




    // *********************************************************************************************
    //
    // Constructor
    //
    // *********************************************************************************************

    public Audio223263_PlaylistManager() { super("Audio223263_PlaylistManager"); }





    // *********************************************************************************************
    //
    // Helper methods
    //
    // *********************************************************************************************

    // loads a playlist
    // parameters: filename - filename to load playlist from
    //             maxAgeMs - max age in milliseconds for serialized playlist before it is considered stale
    // returns:    loaded playlist
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        storage = new Playlist.Storage();
        if (storage != null) {
            try {
                // The time is read before loading, so the time spent reading the file does not add
                // to the playlist's measured age.
                long currentTime = System.currentTimeMillis();


                // load the playlist from disk
                storage.read(this, filename);

                // abort if the load was cancelled or failed
                if (storage.isCancelled() || storage.isFailed()) {
                    if (storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // abort if the serialized playlist is too old
                long age = currentTime - storage.timestamp;
                // A maxAgeMs of zero or less turns off the staleness check. A negative age means
                // the file timestamp is in the future, and it counts as stale. Example with the
                // default: an age of 90,000,000 ms exceeds 86,400,000 ms, so the status becomes
                // STALE and null is returned.
                if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // get the loaded playlist from the task
                playlist = storage.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // saves a playlist
    // parameters: playlist - playlist to be saved
    //             filename - filename to save playlist to
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.Storage(playlist);
            if (storage != null) {
                try {
                    // save the playlist to disk
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // send saved broadcast
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSavedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This point is reached for invalid arguments and for IOException alike. The success path
        // returns early above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    // updates current status member variable and writes status to shared prefs
    // parameters: newStatus - new status
    private void setStatus(PlaylistStatus newStatus) {
        // update status member variable
        status = newStatus;

        // write status to shared prefs
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev492494.app702616.Audio223263.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus called from another component sees
                // the new value as soon as this returns.
                prefEditor.commit();
            }
        }
    }


    // sends ERROR broadcast
    // parameters: filename - playlist filename to put in broadcast extras
    //             playlistId - playlist id to put in broadcast extras
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever status was set last, so callers must set an error or cancel status
        // before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }



    // *********************************************************************************************
    //
    // IntentService overrides
    //
    // *********************************************************************************************

    // Do any one-time initialization here
    @Override public void onCreate() {
        super.onCreate();


    }


    // free resources prior to destruction
    @Override public void onDestroy() {

        // cancel any running load task (a running save is left to finish)
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.Storage.State.CANCELLED;
        }

        // cancel the expander if it's running
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpand = false;


        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MS);

                // abort if the filename didn't come in on an intent
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                // load the playlist from disk
                Playlist loadedPlaylist = null;
                loadedPlaylist = loadPlaylist(filename, maxAgeMs);

                // abort if playlist was cancelled
                if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                // broadcast playlist loaded or not loaded (if loaded, set app currentPlaylist here)
                if (loadedPlaylist != null ) {
                    if (loadedPlaylist != null) {
                        // broadcast loaded intent
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // set the app-level playlist
                        currentPlaylist = loadedPlaylist;

                        // broadcast the playlist filename
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    // broadcast not loaded intent if we couldn't load the playlist from disk
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing loaded. It is usually STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist already held in memory, so a LOAD must have
                // succeeded earlier in this process.
                Playlist inflatedPlaylist = currentPlaylist;
                if (inflatedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    String inflatedPlaylistId = inflatedPlaylist.id;
                    // A resource id of 0 means the extra was absent. getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    int extraFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
                    int extraTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
                    int extraDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
                    int extraTracksResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, and null is not equal to "", so
                    // saveAfterExpand can be true here. savePlaylist then rejects the null and
                    // reports ERROR_SAVING.
                    saveAfterExpand = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Resources res = null;
                    Playlist expandedPlaylist = null;

                    // report if the service was cancelled before expanding
                    if ((cancelled)) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inflatedPlaylist.id);
                        return;
                    } else if (inflatedPlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            expander = new Playlist.Expander(inflatedPlaylist.id, inflatedPlaylist.name);
                            if (expander != null) {
                                String[] extraFiles = res.getStringArray(extraFilesResId);
                                String[] extraTitles = res.getStringArray(extraTitlesResId);
                                String[] extraDescriptions = res.getStringArray(extraDescriptionsResId);
                                String[] extraTracks = res.getStringArray(extraTracksResId);

                                // set properties
                                expander.description = inflatedPlaylist.description;
                                expander.link = inflatedPlaylist.link;
                                expander.author = inflatedPlaylist.author;
                                expander.imageUrl = inflatedPlaylist.imageUrl;

                                expandedPlaylist = expander.expand(extraFiles, extraTitles, extraDescriptions, extraTracks).build();
                            }
                        }
                    }

                    // abort if the expander was cancelled
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inflatedPlaylistId);
                        return;
                    }

                    // broadcast playlist expanded or not expanded (if expanded, set app currentPlaylist here)
                    if (expandedPlaylist != null ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // broadcast expanded intent
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // set the app-level playlist
                            currentPlaylist = expandedPlaylist;

                            // broadcast the playlist object id
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inflatedPlaylistId);
                        return;
                    }

                    // save playlist
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // When no playlist has been loaded yet, currentPlaylist is null and the save
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    // Send cancel intent to IntentService when service is already running
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // The flag stays set for the rest of this service instance. A LOAD or EXPAND still in
            // the queue after a cancel is reported as cancelled instead of being run.
            cancelled = true;

            // cancel the load or save if it's running
            if (storage != null) {
                // Writing the state directly marks a running load or save as cancelled.
                // loadPlaylist then returns null, and the LOAD handler reports CANCELLED_LOADING.
                storage.state = Playlist.Storage.State.CANCELLED;
            }

            // cancel the expander if it's running
            if (expander != null) {
                expander.cancel();
            }

            // shut down the service
            stopSelf();
        }
        // Every intent, ACTION_CANCEL included, still goes on to the IntentService queue. The
        // cancel flag and task states are set here on the caller's thread first, so a load or
        // expand already running on the worker thread sees them before the queued cancel intent is
        // reached.
        return super.onStartCommand(intent, flags, startId);
    }





}
