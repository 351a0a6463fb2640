/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by the intent action and reporting each outcome as a broadcast in the default
 * category. Each step records a PlaylistStatus both in the volatile field and in private shared
 * preferences, so other components can poll it through getStatus and the is... helpers without
 * binding to the service. A successfully loaded or expanded playlist goes into a static field that
 * ACTION_EXPAND and ACTION_SAVE read, so those actions need an earlier load or a
 * setCurrentPlaylist call. ACTION_CANCEL is seen in onStartCommand on the main thread, where it
 * flags the service and the active Storage or Expander; the worker checks those flags once its
 * work returns.
 */
package com.mivorio.dev492494.app702616;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is the {@link IntentService} used to load, expand and save the playlist
 * in the background. Results are reported by broadcast.
 */
public class Audio223261_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives one service instance: a later ACTION_SAVE or ACTION_EXPAND handled by
     * a new instance still finds the playlist a previous load or expansion put here.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned by the worker before each job starts so that onStartCommand and onDestroy, which
     * run on the main thread, can reach and cancel it; volatile makes the worker's assignment
     * visible to them.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.Storage storage;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError reports it and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared, so it also applies to every
     * later load or expand handled by this same instance.
     */
    private volatile boolean cancelled;

    /** Preferences key under which the current status is stored. */
    private static final String PREF_STATUS = "STATUS";

    /** Default maximum age of a stored playlist: one day. */
    static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Null until a load, an expansion or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status that setStatus persisted, returning UNKNOWN when nothing has been stored
     * yet. If the stored string is not the name of a PlaylistStatus constant, valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The file name must match the one setStatus writes to, or this would always return
        // UNKNOWN.
        SharedPreferences prefsGlobal = context.getSharedPreferences("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager", MODE_PRIVATE);
        if (prefsGlobal != null) {
            if (prefsGlobal.contains(PREF_STATUS))
                result = PlaylistStatus.valueOf(
                        prefsGlobal.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return (result);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller that waits on either
     * flag also waits while an expansion runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    // Constants for activity's intent action.
    static final String ACTION_EXPAND = "com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.action.CANCEL";

    // Constants for broadcast actions.
    static final String BROADCAST_EXPANDED = "com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_LOADED = "com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = "com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_SAVED = "com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.ERROR";

    // Constants for background activity's intent extras.
    /** {@link String} containing the filename to use when loading or saving a playlist. */
    static final String EXTRA_FILENAME = "com.mivorio.dev492494.app702616.PlaylistManager.extra.FILENAME";

    /** {@link String} containing status values */
    static final String EXTRA_STATUS = "com.mivorio.dev492494.app702616.PlaylistManager.extra.STATUS";

    /** {@link String} containing the ID of the playlist. */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev492494.app702616.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * <code>Integer</code> resource ID containing sources files.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev492494.app702616.PlaylistManager.extra.FILES_RES_ID";

    /**
     * <code>Integer</code> resource ID containing track titles.
     */
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev492494.app702616.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * <code>Integer</code> resource ID containing track descriptions.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev492494.app702616.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * <code>Integer</code> resource ID containing track types.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev492494.app702616.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * <code>Long</code> containing the maximum age in milliseconds of a stored playlist
     * before it is considered stale.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev492494.app702616.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * <code>Boolean</code> containing a flag to control saving of the playlist after it has
     * been expanded (explicitly).
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev492494.app702616.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio223261_PlaylistManager() {
        super(Audio223261_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns a playlist only when the stored copy was read completely and is fresh; otherwise it
     * returns null and leaves the reason in the status (STALE, NOT_FOUND or ERROR_LOADING). A read
     * that was cancelled without failing sets no status here, and the caller detects it through
     * storage.isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist result = null;
        // Stored in the field before reading so that onStartCommand can mark this read as
        // cancelled while it runs.
        storage = new Playlist.Storage();
        if (null != storage) {
            try {
                // Taken before the read, so the time the read itself takes is not added to the
                // age.
                long now = System.currentTimeMillis();
                storage.read(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long age = now - storage.timestamp;
                    // A maxAge of zero or less turns the check off. With the one-day default of
                    // 86400000, a copy written 90000000 ms ago is STALE, and so is one whose
                    // timestamp lies in the future, because its age is negative.
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException err) {
                // Must come before the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException err) {
                err.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (result);
    }

    /**
     * A null playlist or a null or empty filename skips the write entirely; together with a write
     * that throws IOException, these cases end up in the ERROR_SAVING branch below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (null != playlist
                && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.Storage(playlist);
            if (null != storage) {
                try {
                    storage.write(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    // SAVED is broadcast only after write returns without throwing, and it carries
                    // the filename so receivers can tell which file was saved.
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio223261_PlaylistManager.BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException err) {
                    err.printStackTrace();
                }
            }
        }

        // Covers both rejected input and a failed write. The error broadcast reads the status
        // field, so setStatus has to run first.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Either id may be null and is then left out. The status extra is whatever was set most
     * recently, so callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio223261_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver that calls getStatus sees the value that matches the broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefsGlobal = getSharedPreferences("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager", MODE_PRIVATE);
        if (null != prefsGlobal) {
            SharedPreferences.Editor editor = prefsGlobal.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the storage is left alone so the file write can complete. A
        // pending or running read is marked cancelled instead, and a pending or running expansion
        // is cancelled.
        if (PlaylistStatus.SAVING != status
                && null != storage
                && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.Storage.State.CANCELLED;
        if (null != expander
                && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before anything else so that isLoading reports true for the
                // whole request, including an early rejection of the filename.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the caller supplies no max age, the one-day default applies; passing 0 or a
                // negative value disables the staleness check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and overrides any result it
                    // produced. An expander left over from an earlier expand in this instance that
                    // was cancelled also counts.
                    if (cancelled
                            || (null != storage && storage.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            if (null != playlist) {
                                // Tell someone.
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audio223261_PlaylistManager.BROADCAST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced only on success, and before the
                                // broadcast, so receivers that call getCurrentPlaylist get the new
                                // one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio223261_PlaylistManager.BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra carries the reason left by loadPlaylist, such as
                            // STALE or NOT_FOUND, so receivers can decide whether to rebuild the
                            // playlist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Work on a local reference to the current playlist.
                boolean saveAfterwards = false;
                // Working on a local reference keeps the source playlist fixed even if
                // setCurrentPlaylist replaces the shared one during expansion.
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                Playlist newPlaylist = null;
                if (null != oldPlaylist) {
                    oldPlaylistId = oldPlaylist.id;
                    // Missing extras default to 0, which is not a valid resource ID for
                    // getStringArray below, so callers supply all four IDs.
                    final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; when the flag is true, savePlaylist
                    // then rejects it with ERROR_SAVING.
                    saveAfterwards = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (null != oldPlaylist) {
                        Resources res = getResources();
                        if (null != res) {
                            // Stored in the field before expanding so that onStartCommand or
                            // onDestroy can cancel this expansion while it runs.
                            expander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name);
                            if (null != expander) {
                                final String[] filenames = res.getStringArray(files);
                                final String[] titleStrings = res.getStringArray(titles);
                                final String[] descriptionStrings = res.getStringArray(descriptions);
                                final String[] trackTypeStrings = res.getStringArray(trackTypes);
                                // Carries the old playlist's metadata over, so only the tracks
                                // come from the resource arrays.
                                expander.author = oldPlaylist.author;
                                expander.copyright = oldPlaylist.copyright;
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                newPlaylist = expander.expand(filenames, titleStrings,
                                        descriptionStrings, trackTypeStrings).build();
                            }
                        }
                    }

                    // Let explicit cancellation have the last word.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (null != newPlaylist) {
                        // Expanded playlist exists, announce ...
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != newPlaylist) {
                            // Tell someone, maybe it's music to their ears ...
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio223261_PlaylistManager.BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast so receivers that call
                            // getCurrentPlaylist get the expanded playlist, and before any save,
                            // which uses newPlaylist directly.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // ... then save as explicitly requested.
                        if (saveAfterwards)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set; the error broadcast then
                    // has no playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared playlist as it is at this moment; if none exists, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier request.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != storage)
                storage.state = Playlist.Storage.State.CANCELLED;
            if (null != expander)
                expander.cancel();
            // Asks the system to stop the service, which leads to onDestroy and its own
            // cancellation checks.
            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent later receives it and
        // does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }
}
