/*
 * An Android screen that lists an audio playlist and drives playback through a bound AudioService,
 * with play, pause, previous, next, seek, shuffle and repeat controls. The playlist is either
 * built directly from resource arrays or loaded, expanded and saved by the
 * Audio223261_PlaylistManager service, which hands the list over through a static setter and
 * getter and reports back by broadcasts that PlaylistManagerReceiver handles. onStart binds the
 * playback and cache services and registers three receivers; onStop undoes all of this, so the
 * service fields and receivers are only live between those two calls. Shuffle and repeat modes are
 * kept in shared preferences and copied into both the local playlist and the service's playlist.
 * Long-pressing a track leads to setting it as a ringtone, notification or alarm sound behind two
 * permission checks, to sharing, to cache downloads, or to a track info dialog filled by a
 * background metadata task.
 */
package com.mivorio.dev492494.app702616;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to TrackListAdapter as both listeners, so a row tap arrives at
 * onTrackSelected and a long press builds its menu in onCreateTrackContextMenu. Button clicks from
 * the inflated music controls arrive at onClick.
 */
public class Audio223261 extends MivorioActivity implements
        View.OnClickListener,
        TrackListAdapter.TrackSelectListener,
        TrackListAdapter.TrackContextMenuListener  {

    private static boolean firstRun = true;

    /**
     * The singleton instance of our parent checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set by onToolbarSwatchReady when it gets a real colour (anything but -1) and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the text last passed to setTitleText. It is saved in the instance state and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Almost every
     * control checks it for null, because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds again only
     * while it is false.
     */
    private boolean cacheBound;
    /**
     * Null until the cache binding connects. The context menu starts AudioCacheService with an
     * intent when this is null, and isCachedFilePresent reports false.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * onStop cancels this task if one is set and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills
     * its sections, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Data for track info dialog.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Context menu group 6 sets it before showing the
     * progress dialog, onPrepareDialog reads it to start the fetch, and it is saved as a
     * Parcelable so the fetch starts again after the activity is recreated.
     */
    AudioItem pendingTrackItem;
    /**
     * The metadata task now running. Cancelling the progress dialog or destroying the activity
     * cancels it; showTrackInfo and the failure paths clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata query failed or came back empty. onPrepareDialog
     * does not query that URL again and shows empty info instead.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isFromResources reports that the resource playlist can be expanded. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList starts playback at track 0 and
     * then clears the flag; onCreate starts it at false.
     */
    private boolean resumeNeedsRefresh;
    /**
     * Set true when the platform asks for a non-configuration instance and false again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the toolbar. It stays null unless onCreateOptionsMenu found it while
     * needRefreshAction was set, and the spinner can only be shown on it.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was asked for before the menu existed; onCreateOptionsMenu then
     * starts it. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set when the playlist can be
     * expanded and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. It is cleared by the dialog's button or by
     * cancelling it, and it keeps the restore path from accepting an old cached playlist.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It may be a different object from the service's playlist;
     * isSameAs comparisons decide whether the transport controls command the service or only move
     * the local cursor.
     */
    private Playlist playlist;
    private CacheStore playlistPosition;

    /**
     * These views are looked up lazily and cached. onStop clears titleView and seekBar, and
     * playTrackAt clears titleView so that the next updateProgressUi writes the new track's title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the id has not been resolved yet; onCreate fills it from AppResources, and the
     * share fallbacks use it to get the app title.
     */
    int appId = -1;
    /**
     * These two remember which sound type (1 ringtone, 2 notification, 3 alarm) and which row to
     * set while a permission prompt or the system settings screen is open. -1 means nothing is
     * pending, and each path resets them once it finishes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the old one instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Tints for the controls and the shuffle and repeat indicators. applyColorTheme overwrites
     * both in onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is set by the connection callback. serviceBindRequested is set when bindService
     * is called, before the callback, so onStart does not bind twice and onStop unbinds a pending
     * bind too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the matching context menu entries and their handlers, and the share action
     * in the toolbar.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareAction = true;
    /**
     * Flipped on every blink tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity. Track info work is posted through it so that
     * dialogs are removed and shown from the message queue rather than from inside a task
     * callback.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;

    /**
     * The connection for AudioService. On connect it caches the service, brings the progress UI
     * and indicators up to date, and reconciles the service's playlist with the one shown here.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, so the activity calls the
            // service directly instead of through IPC.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh the UI.
            updateProgressUi();

            // A paused track from this playlist makes the time display blink again, for example
            // after the screen returns from the background.
            if (audioService.getState() == AudioService.State.Paused && isPlayingCurrentPlaylist()) {
                startBlink();
            }

            // Sync the current track list item with the playlist item.
            if (playlist != null && audioService != null) {
                Playlist sourcePlaylist = audioService.getPlaylist();
                if (sourcePlaylist != null && sourcePlaylist.size() != 0) {
                    // When the service is already playing this same list, its instance is adopted,
                    // so the current index and state seen here are the service's own and the
                    // adapter redraws from it. A different list in the service is left alone.
                    if (playlist.isSameAs(sourcePlaylist)) {
                        playlist = sourcePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumeEnabled(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sourcePlaylist);
                        }
                    }
                } else {
                    // If service hasn't set a playlist, set it from our current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeEnabled(false);
                }

                // A pending resume starts the first track once the service is available, then the
                // flag is cleared so it runs only once.
                if (resumeNeedsRefresh) {
                    playTrackAt(0);
                    resumeNeedsRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The same binder pattern as the playback connection gives the cache service instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Use a file specific to this activity.
            cacheService.selectCache("Audio223261_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops playlistPosition.
            playlistPosition = null;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible; startBlink and
     * stopBlink start and stop the repetition, and stopBlink leaves the view visible.
     */
    private RepeatingRunnable blinkTask = new RepeatingRunnable(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position and writes it to the seek bar and time label. It
     * posts itself again after 1000 ms only while the service reports playing, so the loop ends on
     * its own after a pause or a stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    String text;
                    // The service returns -1 when it has no position; the label then shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(progress);
                        text = "0:00";
                        setCurrentTimeText(text);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With title "Song", artist "A", no album and year "1999"
     * the inner text is "Song (A, 1999)"; with only an album "B" it is "Song (B)". The URL is
     * appended when the item says it shows one, and that text is wrapped in the listening_to
     * format string.
     */
    private String describeTrack(AudioItem item) {
        String trackName;
        if (item != null) {
            trackName = item.title;
            // An item with no title falls through to its URL, or to an empty string, with no
            // details in brackets.
            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasDetails = hasArtist || hasAlbum || hasYear;
                if (hasDetails) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (item.showsUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    trackName = item.url;
                } else {
                    trackName = "";
                }
            }
        } else {
            trackName = "";
        }
        // Even an empty name is wrapped, so the result is never empty; callers that test its
        // length get the formatted string back.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Sets the chosen sound once storage write permission is granted. The code and row are stored
     * first, because the permission answer arrives later in onRequestPermissionsResult or in the
     * rationale dialog, and those paths read them back.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // The request code chooses the sound type: 1 ringtone, 2 notification, 3 alarm.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains the
            // request first, and the system prompt is shown only if the positive button is
            // pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio223261.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
                                // Any button other than the positive one, such as the negative
                                // one, drops the pending request.
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once and the pending state is
            // cleared. A code other than 1, 2 or 3 does nothing.
            switch (requestCode) {
            case 1:
                setTrackSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is how old a
     * saved copy may be and still be accepted. The outcome comes back as the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start a service intent for the service which hosts the playlist.
        Intent i = new Intent("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.action.LOAD",
                null, this, Audio223261_PlaylistManager.class);
        i.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.FILENAME", "Audio223261_playlist.json");
        i.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Fills the fields that onPrepareDialog shows. Real metadata adds its name under the item
     * title and builds a block of status lines from the listener counts and bitrate; empty or null
     * metadata leaves only the title and a blank status.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        // TrackMetadata.empty() is compared by identity, so it must return one shared instance for
        // this check to work.
        if (info != null && info != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getName().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getName();
            } else {
                trackInfoTitle = item.title;
            }
            // Each status line comes from a format string and the lines are joined with the
            // platform line separator: the online or offline status, then current and unique
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(
                    info.online != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + newline +
                getString(R.string.metadata_max_listeners,
                    info.maxListeners) + newline +
                getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections;
        // the description comes straight from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the metadata listeners when a fetch ends. The task reference and pending item are
     * cleared at once, so a later save does not restart the fetch, and the dialogs are switched on
     * the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Clear task ID, and item pointer.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Display in a handler so we don't get errors from calling from onPostExecute.
            // Dismiss the progress dialog first.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, so only one of
                    // the two is on screen.
                    removeDialog(DIALOG_GETTING_TRACKINFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /** Clears the finished track info request. */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Opens the track info at its top. */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE only changes the tint to the active colour and keeps the drawable already shown,
     * while SEQUENTIAL and any other value reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, persists the mode, and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService service = audioService;
        Playlist srcPlaylist = service != null ? service.getPlaylist() : null;
        if (srcPlaylist != null) {
            srcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references point at the same order, for example because
                // onServiceConnected adopted the service's instance, shuffling again here would
                // reshuffle a list that was just shuffled, so the service list is shuffled only
                // when the orders differ.
                if (playlist == null || !srcPlaylist.isSameOrder(playlist)) {
                    srcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by name under PLAYLIST_MODE, which getShuffleMode reads back; commit
        // writes synchronously before the toast shows.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev492494.app702616.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // The toolbar menu passes null, so changes made there show no toast; the indicator button
        // passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable with the active tint; ALL_TRACKS keeps the
     * plain repeat drawable but with the active tint, so only the tint tells it apart from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView i = findViewById(R.id.indicator_repeat);
        if (i != null) {
            switch (mode) {
            case OFF:
                i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                i.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                i.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                i.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service gets the mode first so a track that is playing follows it, then the local
     * playlist, the indicator and the REPEAT_MODE preference that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev492494.app702616.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so each listener must check for BUTTON_POSITIVE
     * to tell accept from decline.
     */
    private void showConfirmDialog(
            String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(listener)
                .setNegativeButton(listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Playback counts only when the service is playing this
     * screen's playlist; if another list is playing, play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty, and the file at the cache
     * service's path for that URL exists on disk.
     */
    private boolean isCachedFilePresent(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * A null URL counts as not different, so onPrepareDialog shows empty info for it without
     * querying.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request, then asks the user to allow system settings changes. On accept the
     * system settings screen opens with request code 50, which onActivityResult uses to check
     * again and carry on.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev492494.app702616"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    // Brings the service's playlist in line with a newly loaded one and hands the new one to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Reconciliation only happens when the service already holds a playlist. If the service
        // list does not match the current local list and is not the same list as the new one, the
        // method returns without handing anything over. Otherwise the new list's current index is
        // set to the service's current track.
        if (audioService != null && newPlaylist != null) {
            Playlist newSrcPlaylist = audioService.getPlaylist();
            if (newSrcPlaylist != null) {
                Playlist.resetShuffle();
                if (!newSrcPlaylist.matches(playlist)) {
                    if (!newSrcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted when it points at the service's
                    // current item. If not, the item is looked up in the new list, first by item
                    // and then by URL. For example, a track at index 4 of the old list found at
                    // index 6 of the new list makes 6 current.
                    int newIndex = newSrcPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSameTrack(newSrcPlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's playback state so that savePlaylistState
                // and the UI report it correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 takes the active colour from the toolbar_theme style; any other value is used as
     * is. The inactive colour defaults to the active one unless the theme style supplies its own,
     * and both are then applied to every control that exists.
     */
    private void applyColorTheme(int color) {
        int style;
        if (color == -1) {
            style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (style != 0) {
                activeColor = ThemeUtils.getStyleColor(
                        ThemeUtils.getThemeStyle(this, style));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (style != 0) {
            inactiveColor = ThemeUtils.getStyleColorOrDefault(
                ThemeUtils.getThemeStyle(this, style),
                activeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime!= null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * soundType is a RingtoneManager type. Live streams are rejected, and so are ringtones on
     * devices with no phone radio.
     */
    private void setTrackSound(int itemIndex, final int soundType) {

        // Check that external storage is present and writeable.
        boolean hasStorage = false;

        // Setting a sound writes to external storage, so anything other than a mounted state stops
        // here with a message naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            hasStorage = true;
        }

        if (!hasStorage) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            // An out-of-range index leaves the item null and takes the could-not-get-item message
            // path instead of throwing.
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                // A live stream cannot be copied to a file, so it is rejected for every sound
                // type.
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    // In this case this is a WIFI-only device, which cannot support ringtone due to the
                    // lack of a phone service.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The ringtone is set by a background service.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist's folder (needed to resolve asset paths) and the
                    // sound type are passed to SetRingtoneService; its result comes back to
                    // SetRingtoneReceiver.
                    intent.putExtra("com.mivorio.dev492494.app702616.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev492494.app702616.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                    intent.putExtra("com.mivorio.dev492494.app702616.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in the local list and starts the service on it. The item comes from the
     * adapter, so an index the adapter cannot resolve, or a service that is not bound yet, does
     * nothing at all.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            AudioService service = audioService;
            // Start playback and bind service if not already done.
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setResumeEnabled(false);
            // The play action goes to the service with the track index as an extra; the local
            // playlist has been handed over first, so the index refers to this list.
            Intent startIntent = new Intent(
                    service.getPlayAction(), null, this, service.getClass());
            startIntent.putExtra(
                    "com.mivorio.dev492494.app702616.extra.TRACK_INDEX", index);
            startService(startIntent);

            titleView = null;
            // A pending bind finishes asynchronously and onServiceConnected then refreshes the
            // progress UI; an existing bind refreshes it at once.
            if (!serviceBound) {
                // If service isn't active, we need to bind to it, which happens async.
                serviceBindRequested = true;
                bindService(startIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases the type prefix, so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * The text is also kept in statusText, so it survives instance state saves and the stop
     * handling can compare it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The builder's
     * playlist is handed over through the static setCurrentPlaylist before the service starts, and
     * it carries the current shuffle and repeat modes. The result arrives as PLAYLIST_EXPANDED,
     * which stops the spinner started here.
     */
    private void expandPlaylist() {
        // Start a service intent for the service which hosts the playlist. Set up the Intent to
        // include the configuration of the playlist.
        Intent i = new Intent("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio223261_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storageKey = "Audio223261/playlist_702616_492494_223261";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio223261_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223261_track_files);
        i.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223261_track_titles);
        i.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223261_track_descriptions);
        i.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223261_track_types);
        i.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.FILENAME", "Audio223261_playlist.json");
        // The expanded list is written to the same file that loadPlaylist reads, so the next start
        // can load it instead of expanding again.
        i.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so the RecyclerView
     * keeps its adapter. It then scrolls to the row saved by savePlaylistState and runs any
     * pending resume.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio223261));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the saved scroll position.
            SharedPreferences cache = getPreferences(MODE_PRIVATE);
            if (cache != null) {
                int cacheIndex = cache.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(cacheIndex);
                }
            }

            if (resumeNeedsRefresh && playlist != null  && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is idle, or when
                // it is paused on some other list; a paused service on this same list is left
                // alone.
                if (audioService.isIdle() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                resumeNeedsRefresh = false;
            }
        }
    }

    /**
     * The saved preference wins. valueOf either returns a constant or throws on a name it does not
     * know, so the playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Read the saved repeat mode; fall back to the playlist or the service.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev492494.app702616.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Mirrors getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Read the saved shuffle mode; fall back to the playlist or the service.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev492494.app702616.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row so refreshTrackList can scroll back to it, plus the
     * playlist's playback state and current track.
     */
    private void savePlaylistState() {
        // Save the current position in the playlist, and the last playing index.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list; it is saved as 0
            // so the restore scroll stays in range.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences cache = getPreferences(MODE_PRIVATE);
            if (cache != null) {
                SharedPreferences.Editor ed = cache.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * The one test for "this screen's list is the one in the service". Controls, broadcasts and
     * the seek bar all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The time view is forced visible after stopping, so blinking never leaves it hidden.
     */
    private void stopBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as having no
     * phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without the menu item the request is recorded instead, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setProgressActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.clearActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resets the bar and label to zero, looking up the seek bar first if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-reads the seek bar every call, because onStop clears it. When the service is playing this
     * list, it enables the bar, fills in duration, position and total time, starts the progress
     * poll if playing, and installs the seek listener; otherwise the bar is disabled.
     */
    private void updateProgressUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration;
                    String text;

                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when titleView is unset, which is the case after
                    // playTrackAt or onStop clear it.
                    if (titleView == null) {
                        setTitleText(audioService.getCurrentTitle());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                        setCurrentTimeText(text);
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act: they seek the service when it is playing this list and
                // update the label, so setProgress calls from the poll and broadcasts do not seek
                // back into the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
                        // Update just the TextView for the track position.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the local playlist to the manager through the static setter, then asks it to write the
     * JSON file in the background.
     */
    private void savePlaylist() {
        // Save the playlist being hosted by the playlist manager.
        Intent i = new Intent("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.action.SAVE",
                null, this, Audio223261_PlaylistManager.class);

        i.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.FILENAME", "Audio223261_playlist.json");
        Audio223261_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu item id carries the track index and the group id picks the action handled in
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is
     * added for an index outside the playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices with no phone radio, matching the check in
            // setTrackSound.
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223261_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write settings screen opened by requestWriteSettingsPermission. If the
     * permission is now granted and a request is pending, the flow goes on to the storage
     * permission; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            // Play hands the local playlist to the service and starts at the list's current track,
            // or 0 when there is no list.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev492494.app702616.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev492494.app702616.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service is playing this list, the service rewinds; otherwise only the
                // local cursor moves and the rows redraw, so nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The button toggles between the two shuffle modes, taking the saved mode as the
                // current one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * The menu item id is the track index and the group id chooses the action. Every listed group
     * counts as handled even when its guards do nothing; any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean didHandle = false;

        int index = menuItem.getItemId();
        if (index != -1)
        {
            switch (menuItem.getGroupId())
            {
            // Setting a system sound needs the write settings permission first, and then the
            // storage permission in setSoundWithPermission.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else  {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                didHandle = true;
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else  {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                didHandle = true;
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else  {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                didHandle = true;
                break;
            case 4:
                if (allowShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String out = describeTrack(item);
                            // The message is empty only when describeTrack yields nothing; the app
                            // title is used in its place.
                            if (out.length() == 0) {
                                out = getString(R.string.listening_to, AppResources.getAppTitle(this, appId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, out);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        sendIntent = null;
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                didHandle = true;
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.source.isLive();
                        // Only the item is stored here; showing the progress dialog triggers
                        // onPrepareDialog, which starts the fetch for this item.
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                didHandle = true;
                break;
            // Download with autoplay. Live or non-downloadable items are skipped; with the cache
            // service not bound, the same request is sent as a started-service intent.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.url, false, true);
                        } else {
                            Intent intent = new Intent(
                                "com.mivorio.dev492494.app702616.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev492494.app702616.extra.FROM_URI", item.url);
                            intent.putExtra(
                                "com.mivorio.dev492494.app702616.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                didHandle = true;
                break;
            // Same as the previous case but without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.url, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev492494.app702616.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev492494.app702616.extra.FROM_URI", item.url);
                            intent.putExtra(
                                    "com.mivorio.dev492494.app702616.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                didHandle = true;
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                didHandle = true;
                break;
            case 14:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                didHandle = true;
                break;
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                didHandle = true;
                break;
            // Pause is sent only when the service is playing this list and the row is playable.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setResumeEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                didHandle = true;
                break;
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setResumeEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                didHandle = true;
                break;
            // Restart from the start: for this list's playable track, the service seeks to 0 and
            // the cached progress is reset; for anything else, only the cached progress is reset.
            // Rows redraw only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else if (cacheService!= null) {
                        cacheService.setProgress(playlist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                didHandle = true;
                break;
            // Deletes the cached file through the bound service or, when it is not bound, through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev492494.app702616.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev492494.app702616.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                didHandle = true;
                break;
            }
        }

        // If the option was not handled here, let the base class handle it.
        return didHandle || super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the controls, restores saved state, and then either loads or expands the playlist
     * through the manager or builds a static one from resources. Colours are applied last so that
     * every control exists before it is tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio223261_activity_title);

        // Inflate the controls if we need them.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById on the control ids still
            // works after inflation.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appId is resolved once. The -1 check keeps a value that was already set.
        if (appId == -1) {
            appId = AppResources.getAppId(this);
        }

        // Load the saved instance state, if any.
        boolean restoringTrackInfo;
        // Restores the track info fields, the spinner and refresh flags and the title, so the
        // dialogs and menu look the same after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a pending fetch or an open info dialog counts as restoring track info; this
            // stops loadPlaylist from accepting an old saved copy.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        resumeNeedsRefresh = false;

        // Check whether we want to expand or refresh the playlist.
        if (!Audio223261_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isFromResources(this,
                R.array.Audio223261_track_types, R.array.Audio223261_track_files);
            if (playlistExpandable) {
                // The playlist can be expanded, so offer a refresh action and load the saved
                // playlist. A day-old copy is accepted unless track info is being restored.
                needRefreshAction = true;
                // A saved playlist up to a day old is accepted. 0 is passed while track info is
                // shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? Audio223261_PlaylistManager.PLAYLIST_DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                // A static playlist is rebuilt from the resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storageKey = "Audio223261/playlist_702616_492494_223261";
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio223261_track_files,
                        R.array.Audio223261_track_titles,
                        R.array.Audio223261_track_descriptions,
                        R.array.Audio223261_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // A static list is available at once, so the adapter is filled directly instead of
                // waiting for a broadcast.
                refreshTrackList();
            }
        } else {
            // The playlist is currently being loaded.
            if (savedInstanceState == null) {
                // A fresh start while a load is running still needs to know whether the list is
                // expandable; after recreation both flags come from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isFromResources(this,
                    R.array.Audio223261_track_types, R.array.Audio223261_track_files);
            }
            if (Audio223261_PlaylistManager.isExpanding(this)) {
                // If the refresh item is not created yet, onCreateOptionsMenu starts the spinner.
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdHelper is given the contentAdLayout view from this layout.
        AdHelper.show(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the default color theme.
        applyColorTheme(-1);
    }

    /**
     * Dialog ids used with the platform's managed dialogs: showDialog creates each one through
     * onCreateDialog and prepares it through onPrepareDialog on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * The info dialog's view is kept in trackInfoView so that onPrepareDialog can fill it. Closing
     * or cancelling it clears showingTrackInfo. Cancelling the progress dialog cancels a running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closeTrackInfo = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this)
                    .setCancelable()
                    .setView(trackInfoView)
                    .setPositiveButton(closeTrackInfo)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case DIALOG_GETTING_TRACKINFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only a running task is cancelled and its dialog removed; with no task the
                    // cancel just closes the dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Removes the share and refresh actions when they are not wanted. A spinner requested before
     * the menu existed starts here, now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (allowShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A fetch still running is cancelled so that its callbacks do not post dialogs to this
     * activity after it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // With a prepared service the share text is the current title, unless it is the no_track
        // placeholder, plus the item URL when the item shows one. Without a prepared service it
        // falls back to the local current track, and with nothing at all to the app title.
        case R.id.share:
            String out = "";
            if (audioService != null && audioService.isPrepared()) {
                String trackName = audioService.getCurrentTitle();
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                    out = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUrl()) {
                    if (out.length() > 0) {
                        out += " ";
                    }
                    out += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                out = describeTrack(playlist.getCurrentItem());
            }
            if (out.length() == 0) {
                out = getString(R.string.listening_to, AppResources.getAppTitle(this, appId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, out);
            startActivity(sendIntent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // The scroll position is saved before expanding so refreshTrackList can scroll back to the
        // same row afterwards.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            // The shuffle menu entries pass null so no toast shows, and they leave handled false,
            // so the base class also receives the selection.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // The repeat entries need a local playlist; without one they do nothing and fall
            // through to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // This entry always shows the no_current_track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved in onPause so the scroll row and playback state are kept even when the activity is
        // stopped or killed after this.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown only when its field
     * has text, and the scroll position is restored after layout. For the progress dialog, the
     * metadata fetch for pendingTrackItem starts here, so it runs each time the dialog is shown,
     * including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // An item with no title shows the track_has_no_title string instead of an
                        // empty heading.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeaderLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistHeaderLine != null) {
                        artistHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistHeaderLine != null) {
                        artistHeaderLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumHeaderLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumHeaderLine != null) {
                        albumHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumHeaderLine != null) {
                        albumHeaderLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearHeaderLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearHeaderLine != null) {
                        yearHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearHeaderLine != null) {
                        yearHeaderLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeaderLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeaderLine != null) {
                        shoutcastHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastHeaderLine != null) {
                        shoutcastHeaderLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeaderLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView =
                    trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHeaderLine != null) {
                        descriptionHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the new text has been laid out;
                        // called directly it would be limited by the old content height.
                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionHeaderLine != null) {
                        descriptionHeaderLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACKINFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams use UrlMetadataTask and have a blocklist of one URL; files use an
                // asset or stream task and always query.
                if (item.source.isLive()) {
                    // Live streams are queried only if the last query for this URL did not fail.
                    if (isDifferentFromLastHtml(item.url)) {
                        this.pendingTrackItem = item;
                        AudioListener listener = new AudioListener() {
                            // A failed or empty live result records the URL, so the next request
                            // for that stream skips the network and opens empty info at once.
                            public void onStreamLoadFailed(StreamMetadataTask task) {
                                lastBadHtml = item.url;
                                showTrackInfo(item, TrackMetadata.empty());
                            }

                            public void onStreamNotStarted(AudioListener listener) {
                            }

                            public void onStreamLoaded(StreamMetadataTask task) {
                                TrackMetadata info = task.getMetaData();
                                if (info == null || info == TrackMetadata.empty()) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        UrlMetadataTask task = new UrlMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    AudioListener listener = new AudioListener() {
                        // For files a failure only removes the progress dialog; no info dialog
                        // opens.
                        public void onStreamLoadFailed(StreamMetadataTask task) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACKINFO);
                                    }
                                });
                            }
                        }

                        public void onStreamNotStarted(AudioListener listener) {
                        }

                        public void onStreamLoaded(StreamMetadataTask task) {
                            showTrackInfo(item, task.getMetaData());
                        }
                    };
                    // Asset paths are relative to the playlist folder: folder "music" and url
                    // "a.mp3" give "music/a.mp3", while a null or empty folder uses the url as is.
                    if (item.isAsset()) {
                        // The asset path is relative to the playlist's folder.
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String folder = playlist.folderPath;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clear task ID and pending item.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACKINFO);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            } else if (handler != null) {
                // The pending item couldn't be identified. Remove dialog.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACKINFO);
                    }
                });
            }
        }
    }

    // Update the toolbar menu to reflect the current playlist mode.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        MenuItem submenuItem;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                submenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getRepeatMode()) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                submenuItem = subMenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the sound types chosen by setSoundWithPermission. A grant sets the
     * pending row's sound; a refusal does nothing; and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back to an expandable list refreshes it: an expanded list is expanded again and a
     * saved one is reloaded with the default age limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio223261_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio223261_PlaylistManager.PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that this instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields that onCreate restores; the keys must match the ones read there. The
     * pending item is saved only when a fetch is outstanding.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Save bad HTML path.
        outState.putString("LastBad7Html", lastBadHtml);
        // Save track info dialog parameters.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is read from the live view at save time, so reopening the
                // dialog lands at the same place.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The play mode is read again on every start, so a change made elsewhere takes effect on
        // return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the playback service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev492494.app702616.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev492494.app702616.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which then selects this activity's cache file.
        if (!cacheBound) {
            // The cache service's connection callback picks this screen's cache file once it
            // connects.
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive playback broadcasts.
        if (audioServiceReceiver == null) {
            // The service's broadcasts are filtered to state, now-playing text, position, track
            // change and error; AudioServiceReceiver ignores any that concern another playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app702616.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev492494.app702616.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev492494.app702616.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev492494.app702616.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev492494.app702616.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive 'set ringtone' broadcasts.
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService arrive here, as either the ringtone set action or an
            // error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app702616.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev492494.app702616.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive playlist manager broadcasts.
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from the playlist manager are
            // received while the screen is started.
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the progress UI; if the service is not connected yet, onServiceConnected
        // refreshes it again.
        updateProgressUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist in our private cache.
        if (playlistExpandable && !Audio223261_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its callback, or one whose service disconnected, is unbound
        // too. Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister intent receivers.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These are cleared so the next start looks them up again and rewrites the title.
        titleView = null;
        seekBar = null;

        // The next start's bind starts blinking again while paused.
        stopBlink();
        // The spinner is cleared and the pending-spinner flag reset so it does not reappear unless
        // a new expansion asks for it.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout holds the recycler, the music controls stub and the content layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the result and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev492494.app702616.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev492494.app702616.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the local one and
     * is synced with the service, a failed load starts an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded. Update the adapter and the service.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The saved modes are read before the swap and applied to the new list, so the
                // user's choice wins over whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio223261_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Set the new playlist as the current playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();
                    // A list loaded from file is saved again at once, through the same static
                    // handoff used by onStop.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded from the cache. Start expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded. Update the adapter and the service.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio223261_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Set the new playlist as the current playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No handling required here.
            } else if ("com.mivorio.dev492494.app702616.Audio223261.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra is an enum name; only ERROR_EXPANDING has any effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        // There is an error with expansion. Stop the refresh animation.
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, title and rows, but only while the service
     * plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev492494.app702616.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.mivorio.dev492494.app702616.extra.STATE");
                intent.getIntExtra("com.mivorio.dev492494.app702616.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(stateText)) {
                // A new track is loading: the title comes from the service, pause shows, and the
                // time resets to zero.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getCurrentTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // On stop the progress resets and the title is blanked, unless it already shows
                // the no_track placeholder.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                case Playing:
                    updateProgressUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // A pause leaves the time shown and makes it blink until playback resumes or
                // stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }

                // Rows redraw on every state change so the per-row play state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev492494.app702616.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int progress = intent.getIntExtra("com.mivorio.dev492494.app702616.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev492494.app702616.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev492494.app702616.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a real text arriving while the
                // service is stopped blanks the title instead of showing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if ("com.mivorio.dev492494.app702616.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev492494.app702616.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev492494.app702616.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Walks the playlist against the cache service and fixes stale cache entries, returning a
     * Boolean that says whether any changed. It reads the activity through its activity field, so
     * that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio223261 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Scan the playlist, checking the status of the cached items.
            boolean changed;
            Audio223261 act = activity;

            if (act.playlist != null && act.cacheService != null) {
                // Storage readiness decides whether complete entries are trusted; the download
                // condition decides whether queued items start now.
                boolean checkAutoclean = CacheConditions.isStorageReady();
                boolean checkAutodownload = CacheConditions.canDownload();

                AudioService service = act.audioService;
                if (service != null) {
                    boolean isSamePlaylist = act.playlist.isSameAs(service.getPlaylist());
                    // When another list is playing, every row is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isSamePlaylist
                            ? service.getCurrentItem()
                            : AudioItem.empty();

                    int count = act.playlist.size();
                    changed = false;

                    // The loop checks isCancelled on every row, so cancelling from onStop ends the
                    // walk early.
                    for (int current = 0; current < count && !isCancelled(); current++) {
                        AudioItem item = act.playlist.getItem(current);
                        if (item != null) {
                            String url = item.url;
                            boolean isSameTrack = item.isSameTrack(currentItem);

                            if (act.cacheService.hasItem(url)) {
                                CacheItem cacheItem = act.cacheService.getItem(url);

                                // A complete entry is downgraded unless storage is ready and its
                                // file still exists. With storage not ready, every complete entry is
                                // marked incomplete.
                                if (cacheItem.complete && !(checkAutoclean && act.isCachedFilePresent(url))) {
                                    act.cacheService.setComplete(url, false);
                                    changed = true;
                                }

                                CacheItem.Status cacheStatus = cacheItem.status;
                                // A queued entry starts downloading when downloads are allowed
                                // now, unless it is live or not downloadable.
                                if (checkAutodownload && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        act.cacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING
                                        || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!isSamePlaylist || !isSameTrack)) {
                                    // The status is out of date, it should be STOPPED.
                                    act.cacheService.setStatus(url,
                                            CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // If the service is playing this item, mirror its state in the cache.
                            if (isSamePlaylist && isSameTrack) {
                                // Streaming and local playback are told apart so the row can show
                                // which one is active; a stopped service changes nothing here.
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        act.cacheService.setStatus(url,
                                                CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        act.cacheService.setStatus(url,
                                                CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (service.isPaused()) {
                                    act.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the completeness check runs, since there is no playing
                    // track to compare against.
                    int count = act.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = act.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (act.cacheService.hasItem(url) && act.cacheService.getItem(url).complete
                                    && !(checkAutoclean && act.isCachedFilePresent(url))) {
                                act.cacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean)result;
            if (!isCancelled() && boolResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
