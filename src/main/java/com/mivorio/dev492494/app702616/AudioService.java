/*
 * Plays one track at a time from a Playlist given through setPlaylist, or a URL given in an
 * intent. Start intents are dispatched by action to play, pause, skip, rewind, stop, stream a URL,
 * or pause or resume only in the matching state. play releases the old MediaPlayerWrapper, takes
 * audio focus, sets the data source from assets or the network and prepares asynchronously.
 * onPrepared then enters Playing, posts the foreground notification and starts playback. Every
 * state change is copied into the playlist and broadcast inside the package; completion and error
 * callbacks are ignored unless they come from the current player.
 */
package com.mivorio.dev492494.app702616;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, started by intents and bound by the audio screens, and tells
 * them what it does by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Preparing lasts from play until onPrepared; only Playing and Paused count as prepared.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    public enum FocusState { NoFocus, Focused }

    static final String ACTION_PLAY = "com.mivorio.dev492494.app702616.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev492494.app702616.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev492494.app702616.audio.action.STOP";
    static final String ACTION_SKIP = "com.mivorio.dev492494.app702616.audio.action.SKIP";
    static final String ACTION_REWIND = "com.mivorio.dev492494.app702616.audio.action.REWIND";
    static final String ACTION_URL = "com.mivorio.dev492494.app702616.audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev492494.app702616.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev492494.app702616.audio.action.PLAY_IF_PAUSED";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev492494.app702616.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev492494.app702616.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev492494.app702616.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev492494.app702616.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev492494.app702616.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev492494.app702616.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev492494.app702616.extra.PLAYER_TYPE";
    static final String EXTRA_URL = "com.mivorio.dev492494.app702616.extra.URL";
    static final String EXTRA_STATE = "com.mivorio.dev492494.app702616.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev492494.app702616.extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev492494.app702616.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev492494.app702616.extra.SEEK_POSITION";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /** The track a play intent without a track index starts from. */
    public int startIndex;
    State state = State.Stopped;
    /**
     * Null when nothing is loaded. It is replaced on every play, and callbacks are checked against
     * it by identity.
     */
    MediaPlayerWrapper player;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /**
     * Null until setPlaylist is called; play, skip, rewind and the repeat getters fall back or do
     * nothing while it is null.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /** Whether playback resumes when audio focus comes back. */
    private boolean resumeEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The first five actions come from overridable getters, and the last three are fixed
            // constants.
            if (getPlayAction().equals(action)) {
                onPlayIntent(intent);
            } else if (getPauseAction().equals(action)) {
                // Counts as a user pause, so getting focus back will not resume playback.
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                processUrlIntent(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // This is evaluated after the action is handled. After a play intent the state is
        // Preparing, not Playing, so START_NOT_STICKY is returned.
        return state == State.Playing ? getPlayMode() : getPauseMode();
    }

    @Override
    public void onDestroy() {
        // The player is released before focus is given up.
        releasePlayer();
        audioFocusHelper.abandonFocus();
        super.onDestroy();
    }

    /** How the system restarts the service while it plays: sticky. */
    int getPlayMode() {
        return START_STICKY;
    }

    /** How the system restarts the service while it does not play: not at all. */
    int getPauseMode() {
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    /** The action that moves to the next track. */
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /** The action that moves to the track before. */
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isIdle() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** Whether the current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** The position in the current track in ms, or -1. */
    public int getPosition() {
        return player != null && player.canPerform(MediaPlayerWrapper.Operation.GET_POSITION) ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in ms, or -1. */
    public int getDuration() {
        return player != null && player.canPerform(MediaPlayerWrapper.Operation.GET_DURATION) ? player.getDuration() : -1;
    }

    public void seekTo(int milliSeconds) {
        if (player != null && player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO)) {
            player.seekTo(milliSeconds);
            // play sets currentItem before it creates any player, so currentItem is non-null
            // whenever player is.
            onSeekTo(currentItem.url, milliSeconds);
        }
    }

    /**
     * Plays the intent's track index, else the playlist's current track, else startIndex. The
     * track that is paused resumes, and the one that is playing plays on.
     */
    void onPlayIntent(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            // Example: an intent with no index gives -1, which is invalid. The playlist's current
            // index is used if valid, else startIndex.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // isSameTrack compares source and URL. A null currentItem or player falls through to a
        // fresh play.
        if (item != null && item.isSameTrack(currentItem) && player != null) {
            if (state == State.Paused) {
                resume();
                return;
            }
            // A track that is already playing or preparing is left alone rather than restarted.
            if (state == State.Playing || state == State.Preparing) {
                return;
            }
        }
        // A stopped or different track starts from the beginning.
        play(item);
    }

    void pause(boolean byUser) {
        if (state == State.Playing && player.canPerform(MediaPlayerWrapper.Operation.PAUSE)) {
            player.pause();
            // Example: a focus loss calls pause(false), which sets this to true, so
            // onFocusChange(true) later resumes. A user pause sets it to false.
            resumeEnabled = !byUser;
            setState(State.Paused);
            onPlaybackPaused();
        }
    }

    private void resume() {
        if (state == State.Paused && player.canPerform(MediaPlayerWrapper.Operation.START)) {
            // Focus is requested again, if it is not held, before the player starts.
            resetPlaybackState();
            player.start();
            setState(State.Playing);
            onPlaybackResumed();
        }
    }

    void skip() {
        // If advance returns false, the current track keeps playing unchanged.
        if (playlist != null && playlist.advance(Playlist.Trigger.MANUAL)) {
            play(playlist.getCurrentItem());
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            play(playlist.getCurrentItem());
        }
    }

    void stop() {
        // The player is released even when already stopped; the state change and the broadcast
        // happen only on an actual transition.
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
            onPlaybackStopped();
        }
    }

    /** Plays the intent's URL (its data, or the URL extra) as a stream. */
    void processUrlIntent(Intent intent) {
        // The intent's data takes precedence over the URL extra.
        String url = intent.getDataString() != null ? intent.getDataString() : intent.getStringExtra(EXTRA_URL);
        if (url != null && url.length() > 0) {
            onLoadUrl(url);
            // The stream item is not added to the playlist, so the playlist's current index is
            // unchanged.
            play(new AudioItem(AudioItem.Source.stream, url, url, ""));
        }
    }

    void pauseIfPlaying() {
        if (state == State.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == State.Paused) {
            resume();
        }
    }

    /** Takes audio focus before playback starts. */
    void resetPlaybackState() {
        // requestFocus is called only when focus is not held. If it is refused, focusState stays
        // NoFocus and the caller plays anyway.
        if (focusState != FocusState.Focused && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * gained is true only for AUDIOFOCUS_GAIN, so transient losses are handled as losses too.
     */
    void onFocusChange(boolean gained) {
        if (gained) {
            focusState = FocusState.Focused;
            if (resumeEnabled) {
                resume();
            }
        } else {
            focusState = FocusState.NoFocus;
            // pause(false) enables resume on regain; it does nothing unless the state is Playing.
            pause(false);
        }
    }

    private void play(AudioItem item) {
        // The old player is released first, so at most one wrapper exists at a time.
        releasePlayer();
        currentItem = item;
        resetPlaybackState();
        player = new MediaPlayerWrapper(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folderPath : null;
                // Example: folder "music" and url "a.mp3" give "music/a.mp3"; with a null or empty
                // folder the url is used as it is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                // The descriptor is closed as soon as setDataSource returns.
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    player.setDataSource(descriptor);
                }
            } else {
                player.setDataSource(item.url);
            }
            // The state and track-change broadcasts go out before prepareAsync, so screens hear of
            // the new track before it plays.
            setState(State.Preparing);
            broadcastNowPlaying(getCurrentTitle());
            sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // The failure is reported against the new player, so onError accepts it, stops, and
            // broadcasts ERROR with the message, which may be null.
            onError(player, e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The notification is posted before playback starts, putting the service in the
        // foreground.
        setState(State.Playing);
        updateNotification(getCurrentTitle());
        startPlayer();
    }

    void startPlayer() {
        player.start();
    }

    void onCompletion(MediaPlayerWrapper completed) {
        // Callbacks from a player that has since been released or replaced are ignored.
        if (completed == player) {
            onPlaybackCompleted();
            // Example: if the next track started, the state is now Preparing and nothing is
            // stopped. If playback already stopped, the state is Stopped; either way stop is
            // skipped.
            if (state == State.Playing) {
                stop();
            }
        }
    }

    void onError(MediaPlayerWrapper failed, String message) {
        if (failed == player) {
            stop();
            Intent intent = broadcastIntent(BROADCAST_ERROR);
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
            sendBroadcast(intent);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // player is set to null so later calls treat the service as having no player.
            player.release();
            player = null;
        }
    }

    /** Plays on at a track's end as the repeat mode says, or stops after the last track. */
    protected void onPlaybackCompleted() {
        // An AUTOMATIC trigger lets the playlist apply its repeat mode when choosing whether there
        // is a next track.
        if (playlist != null && playlist.advance(Playlist.Trigger.AUTOMATIC)) {
            play(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    protected void onPlaybackResumed() {
        updateNotification(getCurrentTitle());
    }

    protected void onPlaybackPaused() {
        // false keeps the notification shown but lets the service leave the foreground.
        stopForeground(false);
    }

    protected void onPlaybackStopped() {
        // true also removes the notification; focus is then given up so other apps can play.
        stopForeground(true);
        audioFocusHelper.abandonFocus();
        focusState = FocusState.NoFocus;
    }

    /** Tells the screens the new position. */
    protected void onSeekTo(String fileUri, long milliSeconds) {
        Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
        // The position is sent as int milliseconds.
        intent.putExtra(EXTRA_SEEK_POSITION, (int) milliSeconds);
        sendBroadcast(intent);
    }

    /** Tells the screens the URL that is about to play. */
    protected void onLoadUrl(String source) {
        // play then broadcasts getCurrentTitle, which for these stream items is the same URL.
        broadcastNowPlaying(source);
    }

    void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state so readers of the playlist see it without the
            // service.
            playlist.playbackState = newState;
        }
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always 0 here.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        // This is null before the first play, so receivers must allow a missing item.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    /** Shows the text in the ongoing playback notification. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on; creating a channel that already exists does not add
        // a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        // Called on each prepare and resume, which replaces the notification text.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String action) {
        // Every broadcast gets the default category and is limited to this app's package.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
