/*
 * Keeps an in-memory record of cached audio downloads keyed by source URI, runs the transfers
 * through a FileDownloader service, and persists the record to named files through AudioCacheSaver
 * and AudioCacheLoader services. Three inner receivers take those helpers' result broadcasts,
 * update the current cache object and rebroadcast under this service's own action names, so
 * clients listen to a single set of events. Switching cache files is a chain: selectCache saves
 * the loaded file, parks the wanted name in pendingFileName, and the saver's result starts the
 * load. onCreate must run first to install the status listener and register the receivers.
 * onDestroy unregisters them, asks for a save of the loaded file and drops the cache.
 */
package com.mivorio.dev492494.app702616;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore itself by forwarding each call to the field cache, which a completed load
 * replaces, so holders of this service keep working across cache switches.
 */
public class AudioCacheService extends Service implements CacheStore
{
    private final Handler handler = new Handler();

    /**
     * Starts as a fresh map, is replaced wholesale by the parcel in a LOADED broadcast, and is set
     * to null in onDestroy, which is why every delegate below checks it for null.
     */
    private CacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * External listener, told about each status change after the STATUS_CHANGE broadcast by the
     * wrapper listener installed on the current cache object.
     */
    private CacheStore.Listener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the save in flight. saveCache will not start a second save for the same name, and
     * saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the load in flight, used the same way as savingFileName for loads.
     */
    private String loadingFileName;

    /**
     * Empty until the first LOADED broadcast. While empty, selectCache loads directly instead of
     * saving first.
     */
    private String loadedFileName = "";
    /**
     * Cache file to load once the running save reports back. It is cleared as soon as that load
     * starts or the name is already loaded.
     */
    private String pendingFileName = "";

    /**
     * Each downloader event is applied only if the URI already has an entry in the cache. Events
     * for unknown URIs are dropped, with no status change or rebroadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // An intent carries one action, so at most one of these independent if blocks runs.
            if ("com.mivorio.dev492494.app702616.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (cache.hasItem(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.broadcastDownloading(from, to);
                    }
                }
            }

            if ("com.mivorio.dev492494.app702616.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (cache.hasItem(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        // Complete is set before the status so that a later download() call for
                        // this URI sees it as cached.
                        cache.setComplete(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        // Autoplay is passed through from the downloader's broadcast, which
                        // received it from download().
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        AudioCacheService.this.broadcastDownloaded(from, to, autoplay);
                    }
                }
            }

            // A cancellation only changes the status. Unlike the other three events, it sends no
            // event of its own from here.
            if ("com.mivorio.dev492494.app702616.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (cache.hasItem(from)) {
                        cache.setStatus(from, CacheItem.Status.CANCELLED);
                    }
                }
            }

            if ("com.mivorio.dev492494.app702616.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (cache.hasItem(from)) {
                        // The ERROR status is stored before the error goes out, so a receiver that
                        // queries the cache sees it.
                        cache.setStatus(from, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message from the downloader is forwarded with the failing
                        // URI. Otherwise the error goes out with an empty file value.
                        if (message != null && message.length() > 0) AudioCacheService.this.broadcastError(from, message);
                        else AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * SAVED, CANCELLED and ERROR all end a save the same way: the saving state is reset and any
     * pending load is started. Even a failed save goes on to the switch. Example: "a.dat" loaded,
     * selectCache("b.dat") gives pending "b.dat" and a save of "a.dat". SAVED for "a.dat" then
     * broadcasts SAVED and calls loadCache("b.dat").
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev492494.app702616.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A result for a file name other than the one being saved leaves the state
                // untouched.
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    // The pending name is cleared after loadCache whether or not a load was
                    // started, so a request that loadCache declines is dropped.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev492494.app702616.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev492494.app702616.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Save failures go out as an error with an empty file value, not the file
                    // name.
                    AudioCacheService.this.broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only LOADED changes the cache. A cancelled or failed load keeps the previous cache object
     * and loadedFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev492494.app702616.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Setting loadedFileName here means the next selectCache to a different name
                    // saves this file first.
                    loadedFileName = fileName;
                    // The loaded object replaces the cache outright. The old object's listener is
                    // not carried over, so a wrapper listener is installed on the new one below.
                    cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // Clears a pending request for the file just loaded, so a later save result
                    // does not load it a second time.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Same wrapper as in onCreate: the status broadcast goes out first, then the
                    // external listener is told.
                    cache.setListener(new Listener() {
                        @Override
                        public final void onStatusChanged(String from, CacheItem.Status status) {
                            AudioCacheService.this.broadcastStatus(from, status);
                            if (listener != null) {
                                listener.onStatusChanged(from, status);
                            }
                        }
                    });
                    AudioCacheService.this.broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev492494.app702616.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev492494.app702616.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * This and the delegates below return empty values ("", false, CacheItem.empty(), NONE) or do
     * nothing while cache is null, which is the state after onDestroy.
     */
    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheStore.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String file, int progress) {
        if (cache != null) cache.setProgress(file, progress);
    }

    @Override
    public final void setProgressWithStatus(String file, int progress, CacheItem.Status status) {
        if (cache != null) cache.setProgressWithStatus(file, progress, status);
    }

    @Override
    public final void setStatus(String file, CacheItem.Status status) {
        if (cache != null) cache.setStatus(file, status);
    }

    @Override
    public final void setFilePath(String file, String to) {
        if (cache != null) cache.setFilePath(file, to);
    }

    @Override
    public final void setComplete(String file, boolean complete) {
        if (cache != null) cache.setComplete(file, complete);
    }

    @Override
    public final CacheItem getItem(String file) {
        return cache != null ? cache.getItem(file) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String file) {
        return cache != null && cache.hasItem(file);
    }

    @Override
    public final boolean isComplete(String file) {
        return cache != null && cache.isComplete(file);
    }

    @Override
    public final CacheItem.Status getStatus(String file) {
        return cache != null ? cache.getStatus(file) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String file) {
        return cache != null ? cache.getFilePath(file) : "";
    }

    @Override
    public final String getFileName(String url) {
        return cache != null ? cache.getFileName(url) : "";
    }

    @Override
    public final String createFilePath(String url) {
        return cache != null ? cache.createFilePath(url) : "";
    }

    /**
     * Empty or null URIs and a missing cache are ignored. The outcome comes back later as a
     * CANCELLED broadcast from the downloader, which the downloader receiver applies.
     */
    public final void cancelDownload(String from) {

        if (cache == null || from == null || from.length() <= 0) return;

        CacheItem.Status status = cache.getStatus(from);
        // only a running download is cancelled, queued ones are left alone
        if (status == CacheItem.Status.DOWNLOADING) {
            // Explicit component intent with no data URI, so the CANCEL action reaches
            // FileDownloader directly.
            Intent intent = new Intent("com.mivorio.dev492494.app702616.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, from);
            startService(intent);
        }
    }

    /**
     * Returns true when the file is already cached or a download was handed off. Returns false for
     * an empty URI, a null cache or no network. Example: an item marked complete whose file has
     * since been removed from disk falls through and is downloaded again.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay) {

        if (cache == null || from == null || from.length() <= 0) return false;

        // With overwrite set, the cache check is skipped and the file is always fetched again.
        if (!overwrite && cache.isComplete(from)) {
            String to = cache.getFilePath(from);
            File file = new File(to);
            if (file.exists()) {
                cache.setStatus(from, CacheItem.Status.READY);
                // The cached-file case answers with ALREADY_IN_CACHE rather than DOWNLOADED,
                // carrying the same URI, path and autoplay values.
                broadcastAlreadyInCache(from, to, autoplay);
                return true;
            }
        }

        // The network check comes after the cache check, so cached files are still reported when
        // offline.
        if (!NetworkUtils.isAvailable()) return false;

        // QUEUED is set before the downloader is started. The DOWNLOADING broadcast from the
        // downloader moves it on.
        cache.setStatus(from, CacheItem.Status.QUEUED);
        new File(cache.getCacheDirectory()).mkdirs();

        // A fresh target path is created and stored for the URI, and the extra below reads it back
        // from the cache.
        String to = cache.createFilePath(from);
        cache.setFilePath(from, to);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
        intent.putExtra("com.mivorio.dev492494.app702616.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The downloader is always sent false for its own overwrite flag. The overwrite parameter
        // here only controls the cache check above.
        intent.putExtra("com.mivorio.dev492494.app702616.extra.OVERWRITE", false);

        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev492494.app702616.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        startService(intent);

        return true;
    }

    /**
     * Three cases: nothing loaded yet loads directly; a different name saves the loaded file and
     * leaves the new name pending; the same name only drops any pending request.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() <= 0) return;
        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(fileName);
        } else if (!fileName.equals(loadedFileName)) {
            pendingFileName = fileName;
            saveCache(loadedFileName);
        } else {
            pendingFileName = "";
        }
    }

    /**
     * The current cache travels to the saver as a parcel extra, and the cast needs it to be an
     * AudioCacheMap. savingFileName is set before startService so the saver's result broadcast can
     * be matched.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            saving = true;
            savingFileName= fileName;
            startService(intent);
        }
    }

    /**
     * A load of the name already loading is skipped. Starting a load clears a pending request for
     * the same name.
     */
    private void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName= fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Missing file names fall back to DEFAULT_CACHE_FILENAME. START and SET_ITEM do nothing beyond
     * making sure the service is created.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {

            // nothing to do for this action

        } else if (ACTION_SAVE_CACHE.equals(action)) {

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) fileName = DEFAULT_CACHE_FILENAME;
            saveCache(fileName);

        } else if (ACTION_LOAD_CACHE.equals(action)) {

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) fileName = DEFAULT_CACHE_FILENAME;
            loadCache(fileName);

        } else if (ACTION_SET_ITEM.equals(action)) {

            // nothing to do for this action

        } else if (ACTION_DOWNLOAD.equals(action)) {

            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev492494.app702616.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The boolean result is dropped. A refused request, such as one with no network or an
            // empty URI, produces no broadcast.
            download(from, overwrite, autoplay);

        } else if (ACTION_DELETE.equals(action)) {

            String from = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(from);
        }

        // START_NOT_STICKY: if the system kills the service, it is not restarted just to redeliver
        // a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each receiver is created and registered only while its field is null, and onDestroy nulls
     * them again, so each create or destroy cycle registers once.
     */
    @Override
    public void onCreate()
    {
        // The sentinel EMPTY map is replaced by a fresh map before the listener is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new Listener() {
            @Override
            public final void onStatusChanged(String file, CacheItem.Status status) {

                AudioCacheService.this.broadcastStatus(file, status);
                if (listener != null) {
                    listener.onStatusChanged(file, status);
                }
            }
        });

        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app702616.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev492494.app702616.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev492494.app702616.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev492494.app702616.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if the filter lists every category the intent
            // carries. Broadcasts in this class add CATEGORY_DEFAULT, so the filters add it too.
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = this.new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app702616.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev492494.app702616.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev492494.app702616.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            saverReceiver = this.new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app702616.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev492494.app702616.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev492494.app702616.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = this.new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 the overload with RECEIVER_NOT_EXPORTED is used, so only broadcasts from this
     * app reach the receiver. Older versions lack that overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind (Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first so late helper results no longer change state. Resetting
     * savingFileName to "" lets the final saveCache run even if a save of the same name was in
     * flight. Nulling cache comes last because saveCache needs it.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        saveCache(loadedFileName);

        if (cache != null) cache.setListener(null);
        cache = null;
    }

    /**
     * Keyed by source URI despite the parameter name. Returns false when there is no cache, the
     * URI is empty, there is no network or the item is not complete. Otherwise returns true at
     * once, even though the delete finishes later on FileDeleteTask. An empty stored path also
     * returns true, with no change.
     */
    public final boolean deleteCachedFile(String fileName) {

        if (cache == null || fileName == null || fileName.length() <= 0 || !NetworkUtils.isAvailable() || !cache.isComplete(fileName)) {
            return false;
        }

        String filePath = cache.getFilePath(fileName);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }

        File file = new File(filePath);
        if (file.exists()) {
            // The callback reads the field cache when it runs, so it updates whichever cache
            // object is current at that time.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                @Override
                public final void onDeleted(boolean deleted) {
                    if (deleted) {
                        cache.setComplete(fileName, false);
                        cache.setStatus(fileName, CacheItem.Status.READY);
                        // A successful delete sends DELETED with the URI and the removed path.
                        AudioCacheService.this.broadcastDeleted(fileName, filePath);

                    } else {
                        // The failure message is the unable_to_delete_file string resource
                        // formatted with the path. It goes out with the URI as the file value.
                        String msg = AudioCacheService.this.getString(
                                R.string.unable_to_delete_file,
                                new Object[]{filePath});
                        AudioCacheService.this.broadcastError(fileName, msg);
                    }
                }
            });
            task.execute(new String[]{filePath});
        } else {
            cache.setComplete(fileName, false);
            cache.setStatus(fileName, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * Each broadcast helper below builds an intent with only an action, CATEGORY_DEFAULT and
     * extras, and sends it with sendBroadcast.
     */
    private void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        this.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        this.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromPath, String toPath, boolean autoplay) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromPath);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromPath, String toPath) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromPath);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromPath, String toPath, boolean autoplay) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromPath);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        this.sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations, so the value sent under EXTRA_FILENAME is a cache
     * file name.
     */
    final void broadcastCancelled(String fromPath) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fromPath);
        this.sendBroadcast(intent);
    }

    /**
     * Sends only the file extra, with no message.
     */
    final void broadcastError(String fromPath) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromPath);
        this.sendBroadcast(intent);
    }

    final void broadcastError(String fromPath, String message) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromPath);
        this.sendBroadcast(intent);
    }

    /**
     * Sends an empty file value. Save and load failures use it, as do downloader errors that
     * arrive without a message.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        this.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        this.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, so a receiver can rebuild it with
     * Status.valueOf.
     */
    final void broadcastStatus(String fileName, CacheItem.Status status) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Used by onStartCommand when a save or load intent has no file name or an empty one.
     */
    public static final String DEFAULT_CACHE_FILENAME = "com.mivorio.dev492494.app702616_cache.dat";

    /**
     * Start-command actions handled in onStartCommand. START and SET_ITEM only make sure the
     * service is created.
     */
    public static final String ACTION_START = "com.mivorio.dev492494.app702616.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev492494.app702616.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev492494.app702616.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev492494.app702616.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.mivorio.dev492494.app702616.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev492494.app702616.AudioCache.action.DOWNLOAD";

    /**
     * Actions of the broadcasts this service sends to its clients.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev492494.app702616.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev492494.app702616.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev492494.app702616.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev492494.app702616.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev492494.app702616.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev492494.app702616.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev492494.app702616.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.mivorio.dev492494.app702616.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev492494.app702616.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * EXTRA_FILENAME carries cache file names. EXTRA_FILE carries the URI key in error and status
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev492494.app702616.extra.FILENAME";
    public static final String EXTRA_FILE = "com.mivorio.dev492494.app702616.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev492494.app702616.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev492494.app702616.extra.AUDIO_CACHE";
    public static final String EXTRA_STATUS = "com.mivorio.dev492494.app702616.extra.STATUS";

    /**
     * These three extras are used both in intents sent to FileDownloader and in the broadcasts
     * read back from it and sent on to clients.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev492494.app702616.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev492494.app702616.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev492494.app702616.extra.AUTOPLAY";
}
