/*
 * Plays a list of audio tracks defined by resource arrays and shows them in a RecyclerView, with
 * transport controls, a seek bar, track info dialogs, and menus for sharing, caching and setting a
 * track as a ringtone, notification or alarm sound. Playback is done by a bound AudioService,
 * cache state by a bound AudioCacheService, and loading, expanding and saving the playlist by the
 * Audio223263_PlaylistManager service. Results come back as broadcasts, handled by inner receivers
 * that install the playlist in currentPlaylist and keep the seek bar, title and play/pause buttons
 * in step. onStart binds both services and registers the receivers, and onStop undoes each of
 * them. Shuffle and repeat choices persist in shared preferences, and a pending request code and
 * track index carry a ringtone request through the settings and permission prompts.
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
import android.content.res.AssetManager;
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the control buttons and the adapter's selection and
 * context menu listener, so taps on rows and controls all end in methods of this class, which send
 * intents to the services or change currentPlaylist.
 */
public class Audio223263 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener
{
	/**
	 * Shared by all instances of the activity; isParentReachable is its only user here.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private static boolean enabled = true;

	/**
	 * Kept as a field so saveScrollState and refreshPlaylistView can read and restore the first
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Set only by onToolbarSwatchReady, which also paints the music controls background with it.
	 */
	private int toolbarColor;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppResources, and the share actions use it
	 * to fall back on the app title.
	 */
	int appId = -1;

	/**
	 * Picks the shuffle mode in order of priority: the stored preference, then the current
	 * playlist, then the service, then SEQUENTIAL. It reads the preference on every call, so
	 * indicators and menu check marks follow what setShuffleMode last stored.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode order = null;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev492494.app702616.AudioActivity", MODE_PRIVATE);
		if ( preferences != null )
		{
			// The stored name must match a ShuffleMode constant or valueOf throws. Because a default
			// is passed to getString, order stays null here only when preferences is null.
			order = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if ( order == null )
		{
			if ( currentPlaylist != null )
				order = currentPlaylist.shuffleMode;
			else if ( service != null )
				order = service.getShuffleMode();
			else
				order = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return order;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, stored under REPEAT_MODE with OFF as the
	 * default. The stored name must match a RepeatMode constant or valueOf throws, and as with
	 * shuffle the fallback chain runs only when preferences is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev492494.app702616.AudioActivity", MODE_PRIVATE);
		if ( preferences != null )
		{
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if ( mode == null )
		{
			if ( currentPlaylist != null )
			{
				mode = currentPlaylist.repeatMode;
			}
			else if ( service != null )
				mode = service.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	// -1 resolves the color from the toolbar theme.
	private void applyColors(int themeColor)
	{
		ImageView imageView;
		TextView textView;

		// With -1 and no toolbar theme attribute, this.themeColor keeps its previous value, which
		// is the field's initial value on the first call from onCreate.
		if ( themeColor == -1 )
		{
			int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if ( themeRes != 0 )
				this.themeColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, themeRes));
		}
		else
			this.themeColor = themeColor;

		// accentColor starts as the theme color and is replaced by the toolbar style's color when
		// one resolves. Main controls, title and times take themeColor, while the shuffle and
		// repeat indicators take accentColor, so updateShuffleIndicator and updateRepeatIndicator
		// can mark an active mode by switching to themeColor.
		accentColor = this.themeColor;
		int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if ( themeRes != 0 )
			accentColor = ThemeUtils.getStyleColorOrDefault(ThemeUtils.getThemeStyle(this, themeRes), this.themeColor);

		imageView = findViewById(R.id.play);
		if ( imageView != null )
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if ( imageView != null )
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		textView = findViewById(R.id.track_title);
		if ( textView != null )
			textView.setTextColor(this.themeColor);
		textView = findViewById(R.id.time_current);
		if ( textView != null )
			textView.setTextColor(this.themeColor);

		imageView = findViewById(R.id.prev);
		if ( imageView != null )
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if ( imageView != null )
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_shuffle);
		if ( imageView != null )
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if ( imageView != null )
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		textView = findViewById(R.id.time_total);
		if ( textView != null )
			textView.setTextColor(this.themeColor);
	}

	/**
	 * Created on the thread that builds the activity, so runnables posted to it by showTrackInfo
	 * and the metadata error path run on that thread, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();

	private AudioService service;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service instance is reached through the binder's serviceRef; both connections
			// expect the binder to be a ServiceBinder.
			service = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// The seek bar is brought up to date first so the title, times and play/pause buttons
			// reflect the service before the playlist is reconciled.
			updateSeekBar();

			// A paused service that is playing this activity's playlist makes the current time
			// blink, the same signal the Paused broadcast gives.
			if ( service.getState() == AudioService.State.Paused && isActivePlaylist() )
			{
				if ( blinker != null )
					blinker.start();
			}

			// Reconciles the two playlists: an empty service takes ours, and a service already
			// holding the same playlist keeps its own object, which replaces ours and is handed to
			// the adapter so both sides share one instance. In any other case the service keeps
			// its own list.
			if ( currentPlaylist != null && service != null )
			{
				Playlist serviceList = service.getPlaylist();
				if ( serviceList == null || serviceList.size() == 0 )
				{
					service.setPlaylist(currentPlaylist);
					service.startIndex = 0;
					service.setResumeEnabled(false);
				}
				else if ( currentPlaylist.isSameAs(serviceList) )
				{
					currentPlaylist = serviceList;
					service.startIndex = 0;
					service.setResumeEnabled(false);

					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if ( adapter != null )
						adapter.setPlaylist(serviceList);
				}

				// A deferred start plays the first track once the service exists, and the flag is
				// cleared so it happens once.
				if ( refreshPending )
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the service field keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// Each activity selects its own cache file by name right after binding, before any
			// download or status call reaches the cache service.
			cacheService.selectCache("Audio223263_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// cacheStore is dropped with the connection; cacheService keeps its reference.
			cacheStore = null;
		}
	};

	/**
	 * Toggled by the blinker on every run, so the current time view alternates between visible and
	 * invisible while the blinker runs.
	 */
	private boolean blinkOn = false;

	/**
	 * Started while this activity's playlist is paused and stopped on Preparing, Playing, Stopped
	 * and in onStop; each stop also forces the time view visible so it never stays hidden.
	 */
	private RepeatingRunnable blinker = new RepeatingRunnable(new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				if ( blinkOn )
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Shows exactly one of the play and pause buttons. Playback counts only when this activity's
	 * playlist is the service's, so if the service plays another playlist the play button stays
	 * visible.
	 */
	private void updatePlayPause(boolean isPlaying)
	{
		isPlaying = isPlaying && isActivePlaylist();

		if ( playButton == null )
			playButton = findViewById(R.id.play);

		if ( playButton != null )
		{
			if ( isPlaying )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if ( pauseButton == null )
			pauseButton = findViewById(R.id.pause);

		if ( pauseButton != null )
		{
			if ( isPlaying )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Null until a static playlist is built in onCreate or a PLAYLIST_LOADED or PLAYLIST_EXPANDED
	 * broadcast installs one, which is why most methods test it first.
	 */
	private Playlist currentPlaylist;
	private CacheStore cacheStore;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * serviceBound is set when the connection arrives; serviceBinding is set when bindService is
	 * called and stays set until onStop. Together they stop onStart and playTrack from binding
	 * twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions, such as a row without a position, are ignored.
		if ( position >= 0 )
		{
			playTrack(position);

			eventName();
			getActivityTitleForAnalytics();
		}
	}

	private static String eventName()
	{
		// Lower-cases the type name and appends a suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Moves the playlist's index to trackIndex, then plays it only if the adapter has an item
	 * there. The whole playlist is handed to the service with resume off, and the track index
	 * rides in the play intent; the service is bound here too if no binding exists yet.
	 */
	private void playTrack(int trackIndex)
	{
		if ( currentPlaylist != null )
		{
			currentPlaylist.setCurrentIndex(trackIndex);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null? (AudioItem)adapter.getItem(trackIndex) : null;
		if ( track == null )
			return;

		if ( service != null )
		{
			service.setPlaylist(currentPlaylist);
			service.startIndex = 0;
			service.setResumeEnabled(false);

			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.mivorio.dev492494.app702616.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			titleView = null; // Makes updateSeekBar() refresh the title.

			if ( ! serviceBound )
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Maps one of the three RingtoneManager types to its label for toast messages; callers pass
	 * only those constants, and any other value throws.
	 */
	private String typeLabel(int ringtoneType)
	{
		String label;

		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

	/**
	 * One Toast is reused, so repeated taps replace its text instead of queueing toasts. A null or
	 * empty message shows nothing, which is how the menu paths of setShuffleMode and setRepeatMode
	 * stay silent.
	 */
	private void showToast(String message)
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if ( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private String statusText;
	private TextView titleView;
	/**
	 * statusText is kept for onSaveInstanceState and for the Stopped checks in
	 * AudioServiceReceiver; the title view is looked up once and cached until onStop clears it.
	 */
	private void setTitle(String text)
	{
		statusText = text;

		if ( titleView == null )
			titleView = findViewById(R.id.track_title);

		if ( titleView != null )
			titleView.setText(text);
	}

	/**
	 * Carry a ringtone, notification or alarm request across the write settings screen and the
	 * permission prompt; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These flags gate both the context menu entries and their handlers.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev492494.app702616.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "com.mivorio.dev492494.app702616.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results; registered in onStart for the five actions tested
	 * below.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Computed before currentPlaylist is replaced, so it compares the service's list
				// with the playlist shown before this broadcast.
				boolean playlistChanged = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(currentPlaylist));

				// The modes are read before the new playlist is installed and then written onto
				// it, so the stored choices override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio223263_PlaylistManager.getCurrentPlaylist();
				if ( playlist != null )
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// The service is synced before the view refresh so the adapter shows the index
					// carried over from the service's current track.
					syncServicePlaylist(currentPlaylist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist, now with current modes and index, is handed back to the
					// manager to be saved.
					savePlaylistState();

					if ( playlistChanged )
					{
						service.setPlaylist(currentPlaylist);
						service.startIndex = 0;
					}

					updateSeekBar();
					if ( service != null )
					{
						if ( isActivePlaylist() && service.getState() == AudioService.State.Paused )
						{
							if ( blinker != null )
								blinker.start();
						}
					}
				}
			}
			else if ( "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// No usable saved playlist exists, so the resource tracks are expanded from
				// scratch.
				startExpand();
			}
			else if ( "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				boolean playlistChanged = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(currentPlaylist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio223263_PlaylistManager.getCurrentPlaylist();
				if ( playlist != null )
				{
					currentPlaylist = playlist;

					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if ( playlistChanged )
					{
						service.setPlaylist(currentPlaylist);
						service.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager had no playlist to give.
				hideRefreshSpinner();
			}
			else if ( "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if ( "com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING has an effect, hiding the spinner that startExpand showed.
				String s = intent.getStringExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.STATUS");
				if ( s != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch ( status )
					{
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist playlist)
	{
		if ( service != null && playlist != null )
		{
			Playlist servicePlaylist = service.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.resetShuffle();

				// When the service's playlist already matches ours, only the playback state is
				// copied. A different playlist makes the method return without handing anything
				// over. For the same playlist, the service's index is kept if it still points at
				// the current item; otherwise the item is searched by identity, then by URL. For
				// example, if the service is at index 3 but its track now sits at 5, the new
				// playlist's index becomes 5; if nothing is found, -1 fails isValidIndex and the
				// index is left unchanged.
				if ( ! servicePlaylist.matches(currentPlaylist) )
				{
					if ( ! servicePlaylist.isSameAs(playlist) )
						return;

					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					if ( servicePlaylistIndex == -1 || ! AudioItem.areSameTrack(servicePlaylist.getItem(servicePlaylistIndex), service.getCurrentItem()) )
					{
						AudioItem trackItem = service.getCurrentItem();
						if ( trackItem != null )
						{
							servicePlaylistIndex = playlist.indexOf(trackItem);
							if ( servicePlaylistIndex == -1 )
								servicePlaylistIndex = playlist.indexOfUrl(trackItem.url);
						}
						else
							servicePlaylistIndex = -1;
					}

					if ( playlist.isValidIndex(servicePlaylistIndex) )
					{
						playlist.setCurrentIndex(servicePlaylistIndex);
					}
				}

				// The copied state is what saveScrollState later stores as playerState.
				playlist.playbackState = service.getState();
			}

			service.setPlaylist(playlist);
			service.startIndex = 0;
		}
	}

	/**
	 * The gate used by broadcasts, the seek bar and the prev and next buttons: true only when both
	 * sides exist and the service holds the same playlist as this activity.
	 */
	private boolean isActivePlaylist()
	{
		return service != null && currentPlaylist != null && currentPlaylist.isSameAs(service.getPlaylist());
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;

	/**
	 * Defaults until applyColors resolves the toolbar colors.
	 */
	private int themeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * refreshPending asks for track 0 to be played once both playlist and service exist;
	 * needRefresh makes onCreateOptionsMenu keep the refresh item; refreshSpinning remembers a
	 * spinner request made before that item exists.
	 */
	private boolean refreshPending;
	private boolean needRefresh;
	private boolean refreshSpinning;
	private MenuItem refreshItem;

	/**
	 * True when the tracks come from resources that can be expanded; it decides whether onStop
	 * saves and onRestart reloads.
	 */
	private boolean playlistExpandable;

	/**
	 * Below API 23 there is no runtime check for writing system settings, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			allowed = Settings.System.canWrite(this);
		else
			allowed = true;

		return allowed;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons; its switch tells them apart by the which
		// argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(listener).setNegativeButton(listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pending pair is stored before the dialog opens, because the answer arrives later in
	 * onActivityResult. Declining or cancelling clears it, and accepting opens the system screen
	 * for this package with request code 50.
	 */
	private void requestWriteSettings(int requestKey, int trackIndex)
	{
		pendingRequestCode = requestKey;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev492494.app702616"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * requestKey is 1, 2 or 3 for ringtone, notification or alarm, and it doubles as the
	 * permission request code.
	 */
	private void requestStoragePermission(int requestKey, int trackIndex)
	{
		pendingRequestCode = requestKey;
		pendingTrackIndex = trackIndex;
		// Three paths: with a rationale to show, a dialog comes first and its positive button
		// requests the permission; without one, the permission is requested at once with
		// requestKey as the request code; when it is already granted, the sound is set here and
		// the pair cleared. The two request paths finish in onRequestPermissionsResult.
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch ( which )
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// The stored pendingRequestCode is used because it equals
										// requestKey while the dialog is open.
										ActivityCompat.requestPermissions(Audio223263.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestKey);
		}
		else
		{
			// The permission is already granted, so the sound is set at once.
			switch ( requestKey )
			{
				case 1:
					setAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks run in order: mounted storage, a playlist, an item at the index, a non-live source,
	 * and a phone for ringtones, each failure ending in a toast. Only then is SetRingtoneService
	 * started with the item, the playlist's folder and the type; its answer comes back as a
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsType(int trackIndex, int type)
	{
		// Any storage state other than MEDIA_MOUNTED stops the operation.
		boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if ( ! storageReady )
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem track = null;

		if ( currentPlaylist != null )
		{
			// An index of -1, left by a cleared pending request, fails this test and ends in the
			// could not get selected item toast.
			if ( currentPlaylist.isValidIndex(trackIndex) )
				track = currentPlaylist.getItem(trackIndex);
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if ( track == null )
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if ( track.source.isLive() )
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		else if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev492494.app702616.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("com.mivorio.dev492494.app702616.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folderPath);
		intent.putExtra("com.mivorio.dev492494.app702616.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	// Starts expanding the playlist (getting the metadata for each track) and
	// has the result saved as JSON once expanding is done.
	private void startExpand()
	{
		Intent intent = new Intent("com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223263_PlaylistManager.class);

		// An empty playlist with the same storage key, modes and owner class is published to the
		// manager before the intent is sent, so the manager's state is set before the EXPAND
		// action is handled.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.storageKey = "Audio223263/playlist_702616_492494_223263";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		Audio223263_PlaylistManager.setCurrentPlaylist(playlist);

		// Resource array ids are sent rather than their contents; the four arrays describe the
		// same tracks.
		intent.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223263_track_files);
		intent.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223263_track_titles);
		intent.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223263_track_descriptions);
		intent.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223263_track_types);
		intent.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.FILENAME", "Audio223263_playlist.json");
		intent.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner is hidden again by PLAYLIST_EXPANDED, by an ERROR_EXPANDING status or in
		// onStop.
		showRefreshSpinner();
	}

	// Asks the playlist manager to load the saved playlist (JSON data) if it is
	// not older than maxAgeMillis.
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.action.LOAD", null, this, Audio223263_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.FILENAME", "Audio223263_playlist.json");
		// The age limit is sent with the file name; onCreate passes a day or 0 and onRestart
		// passes a day.
		intent.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Looks up the seek bar on every call, since onStop clears it, and enables it only for this
	 * activity's playlist. Once the service is prepared, the bar's maximum is the duration and its
	 * progress the position, with -1 shown as "0:00"; during playback progressUpdater is scheduled
	 * a second later. The change listener is set again on each call.
	 */
	private void updateSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);
		if ( seekBar != null )
		{
			if ( service != null && isActivePlaylist() )
			{
				seekBar.setEnabled(true);

				if ( service.isPrepared() )
				{
					seekBar.setMax(service.getDuration());

					// titleView is null after playTrack or onStop, so the title is fetched from
					// the service only then and not on every refresh.
					if ( titleView == null )
						setTitle(service.getCurrentTitle());

					int currentPosition = service.getPosition();
					if ( currentPosition != -1 )
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalDuration = service.getDuration();
					if ( totalDuration != -1 )
						setTotalTimeText(TimeFormatter.format(totalDuration));
					else
						setTotalTimeText("0:00");

					if ( service.isPlaying() )
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, so the setProgress calls from progressUpdater and
						// the broadcasts do not feed back into service.seekTo; the time text
						// follows the drag even when the playlist is not active.
						if ( fromUser && service != null )
						{
							if ( isActivePlaylist() )
								service.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPause(service.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The time views are found once and cached; blinker and the broadcast handlers rely on
	 * currentTimeView after this first lookup.
	 */
	private void setCurrentTimeText(String trackTime)
	{
		if ( currentTimeView == null )
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if ( currentTimeView != null )
			currentTimeView.setText(trackTime);
	}

	private void setTotalTimeText(String totalTime)
	{
		if ( totalTimeView == null )
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if ( totalTimeView != null )
			totalTimeView.setText(totalTime);
	}

	/**
	 * Publishes currentPlaylist to the manager and then asks it to write
	 * Audio223263_playlist.json, the same file startPlaylistLoad reads.
	 */
	private void savePlaylistState()
	{
		Intent intent = new Intent("com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.action.SAVE", null, this, Audio223263_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev492494.app702616.PlaylistManager.extra.FILENAME", "Audio223263_playlist.json");
		Audio223263_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Before the menu is created refreshItem is null, so the request is only remembered;
	 * onCreateOptionsMenu calls this again once it has found the item.
	 */
	private void showRefreshSpinner()
	{
		if ( refreshItem != null )
		{
			MenuItemCompat.setProgressActionView(refreshItem);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	private void hideRefreshSpinner()
	{
		if ( refreshItem != null )
			MenuItemCompat.clearActionView(refreshItem);

		refreshSpinning = false;
	}

	/**
	 * Reschedules itself each second while the service plays, so the loop ends by itself on pause
	 * or stop. A null seek bar after onStop also ends it, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int currentPosition;

			if ( service == null )
				return;

			if ( seekBar == null )
				return;

			currentPosition = service.getPosition();
			if ( currentPosition != -1 )
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}

			if ( service.isPlaying() )
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Order matters: the controls are inflated before their buttons are wired, the recycler exists
	 * before any playlist is shown, saved state is restored before choosing how to get the
	 * playlist, and colors are applied last, once every control exists.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		setToolbarTitle(R.string.Audio223263_activity_title);

		ViewStub viewStub = findViewById(R.id.music_controls);
		if ( viewStub != null )
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's own id on the inflated layout, so R.id.music_controls still
			// finds the controls.
			viewStub.setInflatedId(View.NO_ID);
			if ( viewStub.inflate() == null )
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if ( playButton == null )
			playButton = findViewById(R.id.play);
		if ( playButton != null )
			playButton.setOnClickListener(this);

		if ( pauseButton == null )
			pauseButton = findViewById(R.id.pause);
		if ( pauseButton != null )
			pauseButton.setOnClickListener(this);

		ImageButton imageButton;

		imageButton = findViewById(R.id.prev);
		if ( imageButton != null )
			imageButton.setOnClickListener(this);

		imageButton = findViewById(R.id.next);
		if ( imageButton != null )
			imageButton.setOnClickListener(this);

		imageButton = findViewById(R.id.indicator_shuffle);
		if ( imageButton != null )
			imageButton.setOnClickListener(this);

		imageButton = findViewById(R.id.indicator_repeat);
		if ( imageButton != null )
			imageButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; this and many later getAdapter calls assume
		// recyclerView is not null.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( appId == -1 )
			appId = AppResources.getAppId(this);

		boolean trackInfoPending = false;
		// Restores the track info dialog fields and the refresh state; a saved pendingItem means a
		// metadata fetch was interrupted, which counts as track info pending.
		if ( bundle != null )
		{
			showingTrackInfo = bundle.getBoolean(STATE_INFO_SHOWING_TRACK_INFO);
			trackInfoPending = showingTrackInfo;
			lastBadHtml = bundle.getString(STATE_INFO_BAD_7);
			pendingItem = bundle.getParcelable(STATE_INFO_PENDING_ITEM);
			if ( pendingItem != null )
				trackInfoPending = true;

			trackTitle = bundle.getString(STATE_INFO_TRACK_TITLE);
			trackAlbum = bundle.getString(STATE_INFO_TRACK_ALBUM);
			trackArtist = bundle.getString(STATE_INFO_TRACK_ARTIST);
			trackYear = bundle.getString(STATE_INFO_TRACK_YEAR);
			trackShoutcast = bundle.getString(STATE_INFO_TRACK_SHOUTCAST);
			trackDescription = bundle.getString(STATE_INFO_TRACK_DESCRIPTION);
			trackScrollY = bundle.getInt(STATE_INFO_TRACK_SCROLL_POS, 0);

			statusText = bundle.getString(STATE_STATUS_TEXT);
			if ( statusText != null )
				setTitle(statusText);

			refreshSpinning = bundle.getBoolean(STATE_PROGRESS_PENDING);
			needRefresh = bundle.getBoolean(STATE_REFRESH_PENDING);
			playlistExpandable = bundle.getBoolean(STATE_EXPANDABLE);
		}

		refreshPending = false;
		// When the manager is idle, expandable tracks are loaded from JSON and static tracks are
		// built now. When it is still busy, nothing new starts, the playlist arrives later by
		// broadcast, and the spinner is shown only while it expands.
		if ( ! Audio223263_PlaylistManager.isLoadingOrExpanding(this) )
		{
			playlistExpandable = Playlist.isFromResources(this, R.array.Audio223263_track_types, R.array.Audio223263_track_files);
			if ( playlistExpandable )
			{
				// needRefresh keeps the refresh item in the options menu for expandable playlists.
				needRefresh = true;

				// While track info is shown or pending, a saved playlist of any age
				// is loaded; otherwise it must not be older than a day.
				boolean freshActivity = ! showingTrackInfo && ! trackInfoPending;

				startPlaylistLoad(freshActivity? TimeUnit.DAYS.toMillis(1) : 0);
			}
			else
			{
				// The playlist is static, so it is built right away.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.storageKey = "Audio223263/playlist_702616_492494_223263";
				builder = builder.withResources(this, R.array.Audio223263_track_files, R.array.Audio223263_track_titles, R.array.Audio223263_track_descriptions, R.array.Audio223263_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				currentPlaylist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// With a saved bundle these two flags were already restored from it, so they are
			// recomputed only on a fresh start.
			if ( bundle == null )
			{
				playlistExpandable = Playlist.isFromResources(this, R.array.Audio223263_track_types, R.array.Audio223263_track_files);
				needRefresh = playlistExpandable;
			}

			if ( Audio223263_PlaylistManager.isExpanding(this) )
				showRefreshSpinner();
		}

		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.show(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();

		// -1 makes applyColors take its color from the toolbar theme; onToolbarSwatchReady calls
		// it again with the swatch color.
		applyColors(-1);
	}

	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll view.
	 */
	private View trackInfoView;

	/**
	 * The track info texts and scroll offset live in fields so they survive into
	 * onSaveInstanceState and are put back on screen by onPrepareDialog.
	 */
	int trackScrollY;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * pendingItem is the track whose metadata is being fetched and trackInfoTask the running
	 * fetch; both are cleared by every completion path, by cancelling and in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;

	/**
	 * Dialog ids passed to showDialog and tested in onCreateDialog and onPrepareDialog.
	 */
	final int DIALOG_PROGRESS = 3;
	final int DIALOG_TRACK_INFO = 2;
	boolean showingTrackInfo;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	static final String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
	static final String STATE_REFRESH_PENDING = "NeedRefreshAction";
	static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
	static final String STATE_STATUS_TEXT = "StatusText";

	static final String STATE_INFO_BAD_7 = "LastBad7Html";
	static final String STATE_INFO_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String STATE_INFO_PENDING_ITEM = "GettingTrackInfo";
	static final String STATE_INFO_TRACK_TITLE = "TrackInfoTitle";
	static final String STATE_INFO_TRACK_ALBUM = "TrackInfoAlbum";
	static final String STATE_INFO_TRACK_ARTIST = "TrackInfoArtist";
	static final String STATE_INFO_TRACK_YEAR = "TrackInfoYear";
	static final String STATE_INFO_TRACK_SHOUTCAST = "TrackInfoShoutcast";
	static final String STATE_INFO_TRACK_DESCRIPTION = "TrackInfoDescription";
	static final String STATE_INFO_TRACK_SCROLL_POS = "TrackInfoScrollY";

	/**
	 * Dialogs are created once per id and filled on every showing by onPrepareDialog. The track
	 * info dialog clears showingTrackInfo when closed, so a later restore does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch ( id )
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable()
						.setView(trackInfoView)
						.setPositiveButton(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			// Only the indeterminate spinner is set up here; onPrepareDialog starts the metadata
			// fetch each time it is shown.
			case DIALOG_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							// Cancelling the dialog stops the metadata task and drops the pending
							// item.
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});

				dialog = progress;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	// Clears the finished track info request.
	void clearTrackInfoRequest()
	{
		trackInfoTask = null;
		pendingItem = null;
	}

	// Opens the track info at its top.
	void scrollTrackInfoToTop()
	{
		trackScrollY = 0;
	}

	/**
	 * True only for a non-null URL that differs from the last one whose metadata failed. For
	 * example, after a failure on URL x, asking for x again gives false and the live path shows
	 * empty info without fetching.
	 */
	private boolean differsFromLastBad(String html)
	{
		return html != null && ! html.equals(lastBadHtml);
	}

	/**
	 * Called from the metadata callbacks; the work is posted to handler so the dialogs are changed
	 * on the handler's thread. The task and pending item are cleared at once so a cancel no longer
	 * affects them.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metaData)
	{
		trackInfoTask = null;
		pendingItem = null;

		if ( handler != null )
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);

					String newline = System.getProperty("line.separator");

					// TrackMetadata.empty() is compared by identity, so only that exact object
					// counts as empty.
					if ( metaData == null || metaData == TrackMetadata.empty() )
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}
					else
					{
						// A non-empty stream name is added below the title after a blank line, as
						// in "Title", blank line, "Station".
						if ( metaData.getName().length() > 0 )
							trackTitle = item.title + newline + newline + metaData.getName();
						else
							trackTitle = item.title;

						StringBuilder sb = new StringBuilder();
						// Builds five lines: online state, current and unique listeners, peak,
						// maximum and bitrate, each filled in by its format string.
						sb.append(metaData.online != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline);
						sb.append(getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)).append(newline);
						sb.append(getString(R.string.metadata_peak_listeners, metaData.peakListeners)).append(newline);
						sb.append(getString(R.string.metadata_max_listeners, metaData.maxListeners)).append(newline);
						sb.append(getString(R.string.metadata_bitrate, metaData.bitrate));
						trackShoutcast = sb.toString();
					}

					// Artist, album and year are always blanked, so onPrepareDialog hides those
					// three sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackScrollY = 0;

					showingTrackInfo = true;
					// showDialog calls onPrepareDialog, which moves these fields into the views.
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBad(item.url); // Result is not used.
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 50 comes from the write settings screen. The permission is checked again
		// through canWriteSettings rather than the result code; if granted, the saved request
		// moves on to the storage permission step, and if not, it is dropped.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
				{
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 match the keys passed by the context menu.
		switch ( requestCode )
		{
			case 1:
				// An empty grantResults array means no answer, so nothing is set;
				// pendingTrackIndex is the index stored when the request began.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared whatever the result, including request codes passed on to
		// super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// The track info branch fills the title and five sections; each section's heading, divider
		// and text are shown when its text is non-empty and hidden otherwise.
		super.onPrepareDialog(id, dialog);

		if ( id == DIALOG_TRACK_INFO )
		{
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if ( textView != null )
				{
					// A null or empty title shows the no title string.
					if ( trackTitle != null && trackTitle.length() > 0 )
						textView.setText(trackTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View head = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if ( trackArtist != null && trackArtist.length() > 0 )
				{
					if ( head != null )
						head.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( textView != null )
					{
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( head != null )
						head.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}

				head = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if ( trackAlbum != null && trackAlbum.length() > 0 )
				{
					if ( head != null )
						head.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( textView != null )
					{
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( head != null )
						head.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}

				head = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if ( trackYear != null && trackYear.length() > 0 )
				{
					if ( head != null )
						head.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( textView != null )
					{
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( head != null )
						head.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}

				head = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackShoutcast != null && trackShoutcast.length() > 0 )
				{
					if ( head != null )
						head.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( textView != null )
					{
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( head != null )
						head.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}

				head = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if ( trackDescription != null && trackDescription.length() > 0 )
				{
					if ( head != null )
						head.setVisibility(View.VISIBLE);
					if ( line != null )
						line.setVisibility(View.VISIBLE);
					if ( textView != null )
					{
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
						if ( scroll != null )
						{
							// The scroll is posted so it runs after the description is laid out;
							// the saved offset is restored, or 0 for newly fetched info.
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackScrollY);
								}
							});
						}
					}
				}
				else
				{
					if ( head != null )
						head.setVisibility(View.GONE);
					if ( line != null )
						line.setVisibility(View.GONE);
					if ( textView != null )
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if ( id == DIALOG_PROGRESS )
		{
			final AudioItem item = pendingItem;
			if ( item != null )
			{
				if ( item.source.isLive() )
				{
					if ( differsFromLastBad(item.url) )
					{
						this.pendingItem = item;

						AudioListener listener = new AudioListener()
						{
							@Override
							public void onStreamLoadFailed(StreamMetadataTask task)
							{
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_PROGRESS);

								// The failing URL is remembered, so a later request for it skips
								// the fetch.
								lastBadHtml = item.url;
								showTrackInfo(item, TrackMetadata.empty());
							}

							@Override
							public void onStreamNotStarted(AudioListener listener)
							{
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_PROGRESS);
							}

							@Override
							public void onStreamLoaded(StreamMetadataTask task)
							{
								TrackMetadata metaData = task.getMetaData();

								trackInfoTask = null;
								pendingItem = null;

								if ( task.status == AudioListener.Status.LOAD_OK )
								{
									showTrackInfo(item, metaData);
									removeDialog(DIALOG_PROGRESS);
								}
								else
								{
									trackInfoTask = null;
									pendingItem = null;

									removeDialog(DIALOG_PROGRESS);

									showTrackInfo(item, TrackMetadata.empty());
								}
							}
						};

						UrlMetadataTask urlTask = new UrlMetadataTask(listener);
						// The task is stored so the spinner's cancel and onDestroy can stop it.
						trackInfoTask = urlTask;
						urlTask.execute(item.url);
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					this.pendingItem = item;

					AudioListener listener = new AudioListener()
					{
						@Override
						public void onStreamLoadFailed(StreamMetadataTask task)
						{
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);

							lastBadHtml = item.url;
							showTrackInfo(item, TrackMetadata.empty());
						}

						@Override
						public void onStreamNotStarted(AudioListener listener)
						{
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}

						@Override
						public void onStreamLoaded(StreamMetadataTask task)
						{
							TrackMetadata metaData = task.getMetaData();

							trackInfoTask = null;
							pendingItem = null;

							if ( task.status == AudioListener.Status.LOAD_OK )
							{
								showTrackInfo(item, metaData);
								removeDialog(DIALOG_PROGRESS);
							}
							else
							{
								trackInfoTask = null;
								pendingItem = null;

								removeDialog(DIALOG_PROGRESS);

								showTrackInfo(item, TrackMetadata.empty());
							}
						}
					};

					if ( item.isAsset() )
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;

						try
						{
							AssetManager assetManager = getAssets();

							String filePath = item.url;
							String folder = currentPlaylist.folderPath;
							// Asset URLs are relative to the playlist folder: folder "sounds" and
							// URL "a.mp3" open "sounds/a.mp3"; a null or empty folder leaves the
							// URL as is.
							if ( folder != null && ! "".equals(folder) )
								filePath = folder + "/" + filePath;

							AssetFileDescriptor assetFileDescriptor = assetManager.openFd(filePath);
							assetTask.execute(assetFileDescriptor);
						}
						catch ( IOException e )
						{
							// When the asset cannot be opened, the URL is marked as bad and empty
							// info is posted, so the spinner is replaced by the track info dialog.
							e.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;
							if ( handler != null )
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										lastBadHtml = item.url;
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else
					{
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(item.url);
					}
				}
			}
			else
			{
				if ( handler != null )
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
						}
					});
				}
			}
		}
	}

	/**
	 * The list position and current track are saved on every pause, and retainingInstance is reset
	 * after a configuration change.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveScrollState();

		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * For expandable playlists, the manager's last status decides the reload: EXPANDED expands
	 * again, SAVED loads the JSON with a one day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio223263_PlaylistManager.readStatus(this);
			if ( playlistStatus == PlaylistStatus.EXPANDED )
			{
				startExpand();
			}
			else if ( playlistStatus == PlaylistStatus.SAVED )
			{
				startPlaylistLoad(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	/**
	 * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// pendingItem is saved only when a fetch is in progress, so its presence alone tells
		// onCreate that the fetch was interrupted.
		if ( pendingItem != null )
			state.putParcelable(STATE_INFO_PENDING_ITEM, pendingItem);
		state.putString(STATE_INFO_BAD_7, lastBadHtml);
		state.putBoolean(STATE_INFO_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the view here, because trackScrollY is otherwise only
		// changed when info is filled or cleared.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null )
			{
				trackScrollY = scrollView.getScrollY();
				state.putInt(STATE_INFO_TRACK_SCROLL_POS, trackScrollY);
			}
		}
		state.putString(STATE_INFO_TRACK_TITLE, trackTitle);
		state.putString(STATE_INFO_TRACK_ALBUM, trackAlbum);
		state.putString(STATE_INFO_TRACK_ARTIST, trackArtist);
		state.putString(STATE_INFO_TRACK_YEAR, trackYear);
		state.putString(STATE_INFO_TRACK_SHOUTCAST, trackShoutcast);
		state.putString(STATE_INFO_TRACK_DESCRIPTION, trackDescription);

		state.putBoolean(STATE_PROGRESS_PENDING, refreshSpinning);
		state.putBoolean(STATE_REFRESH_PENDING, needRefresh);
		state.putBoolean(STATE_EXPANDABLE, playlistExpandable);

		state.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index, in this activity's own preferences. refreshPlaylistView
	 * reads listIndex back; commit writes synchronously.
	 */
	private void saveScrollState()
	{
		int listIndex;
		if ( layoutManager != null )
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
				listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt("listIndex", listIndex);

					if ( currentPlaylist != null )
					{
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Binds the player with the START action unless a bind is done or in progress, binds the cache
	 * service, and registers the three receivers. Each receiver field is null-checked and nulled
	 * again in onStop, so every start registers exactly one of each.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if ( ! serviceBound && ! serviceBinding )
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev492494.app702616.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev492494.app702616.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// The cache service selects this activity's cache file once bound.
		if ( ! cacheBound )
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if ( serviceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev492494.app702616.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev492494.app702616.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev492494.app702616.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev492494.app702616.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev492494.app702616.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if ( serviceReceiver != null )
				registerReceiver(serviceReceiver, intentFilter);
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev492494.app702616.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev492494.app702616.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		if ( playlistReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev492494.app702616.Audio223263.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				registerReceiver(playlistReceiver, intentFilter);
		}

		// Brings the seek bar up to date at once, though a fresh bind also calls this when it
		// connects.
		updateSeekBar();
	}

	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Receives the player broadcasts registered in onStart and ignores all of them unless this
	 * activity's playlist is the service's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AudioService.State playerState;

			String action = intent.getAction();

			if ( ! isActivePlaylist() )
				return;

			if ( "com.mivorio.dev492494.app702616.broadcast.STATE_CHANGED".equals(action) )
			{
				String stateName = intent.getStringExtra("com.mivorio.dev492494.app702616.extra.STATE");
				intent.getIntExtra("com.mivorio.dev492494.app702616.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a State constant, or valueOf throws.
				playerState = AudioService.State.valueOf(stateName);
				switch ( playerState )
				{
					// Preparing resets the progress to 0 and "0:00", takes the title from the
					// service and already shows the pause button.
					case Preparing:
						if ( service != null )
							setTitle(service.getCurrentTitle());
						updatePlayPause(true);
						if ( blinker != null && currentTimeView != null )
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ( seekBar != null )
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Playing:
						// updateSeekBar sets the duration and starts progressUpdater for the new
						// playback.
						updateSeekBar();
						updatePlayPause(true);
						if ( blinker != null && currentTimeView != null )
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPause(false);
						if ( blinker != null )
							blinker.start();
						break;

					case Stopped:
						if ( seekBar == null )
							seekBar = findViewById(R.id.seekbar);
						if ( seekBar != null )
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPause(false);

						if ( blinker != null && currentTimeView != null )
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared unless it already shows the no track text, which
						// stays.
						if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
							setTitle("");

						break;

					default:
						break;
				}

				// Every state change redraws the rows so each one shows the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.mivorio.dev492494.app702616.broadcast.POSITION_CHANGED".equals(action) )
			{
				if ( seekBar != null )
				{
					// A missing seek position counts as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev492494.app702616.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ( "com.mivorio.dev492494.app702616.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				String track = intent.getStringExtra("com.mivorio.dev492494.app702616.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no track string. A real text is turned into an empty
				// title when the service is stopped and the title is not the no track text,
				// keeping the cleared title from the Stopped branch.
				if ( track == null || track.length() == 0 )
					track = getString(R.string.no_track);
				else if ( service != null && service.getState() == AudioService.State.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track)) )
					track = "";

				setTitle(track);
			}
			else if ( "com.mivorio.dev492494.app702616.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if ( "com.mivorio.dev492494.app702616.broadcast.ERROR".equals(action) )
			{
				String description = intent.getStringExtra("com.mivorio.dev492494.app702616.extra.ERROR_MESSAGE");
				if ( description != null )
					setTitle(description);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheCheckTask cacheCheckTask;

	/**
	 * Undoes onStart: the playlist is saved unless the manager is already saving or expanding,
	 * then the cache task is cancelled, both services unbound and the three receivers
	 * unregistered.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if ( playlistExpandable && ! Audio223263_PlaylistManager.isSavingOrExpanding(this) )
			savePlaylistState();

		if ( cacheCheckTask != null )
		{
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// A bind still waiting for its connection, or one whose service disconnected, is unbound
		// too. serviceBinding is reset as well, so onStart binds again.
		if ( serviceBound || serviceBinding )
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if ( cacheBound )
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if ( serviceReceiver != null )
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the cached views makes updateSeekBar look them up and refresh the title again
		// after a restart.
		titleView = null;
		seekBar = null;

		// The next start's bind starts the blinker again while paused.
		if ( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		hideRefreshSpinner();
	}

	/**
	 * Stops any metadata fetch so its callbacks cannot show dialogs on a destroyed activity, and
	 * drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		service = null;
	}

	@Override
	protected void setContentView()
	{
		// Supplies this activity's layout to MivorioActivity through its setContentView hook.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Items not handled here leave result false and go on to super. Refresh saves the list
	 * position before expanding, so the list comes back at the same row.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		Intent intent;

		switch ( item.getItemId() )
		{
			case R.id.refresh:
				saveScrollState();
				startExpand();
				eventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.stop:
				if ( service != null )
				{
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
				result = true;
				break;

			case R.id.share:
			{
				// The share text prefers the prepared service's title and the item's URL when it
				// shows one; then the current playlist item; then the app title.
				String message = "";
				if ( service != null && service.isPrepared() )
				{
					String track = service.getCurrentTitle();
					// The no track placeholder is not shared as a title.
					if ( track != null && track.length() > 0 && ! track.equals(getString(R.string.no_track)) )
					{
						message = getString(R.string.listening_to, track);
					}

					AudioItem trackItem = service.getCurrentItem();
					if ( trackItem != null && trackItem.showsUrl() )
					{
						if ( message.length() > 0 )
							message += " ";
						message += trackItem.url;
					}
				}
				else if ( currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1 )
				{
					message = nowPlayingText(currentPlaylist.getCurrentItem());
				}

				if ( message.length() == 0 )
				{
					message = getString(R.string.listening_to, AppResources.getAppTitle(this, appId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				result = true;
			}
			break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_all:
				if ( currentPlaylist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if ( currentPlaylist != null )
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( currentPlaylist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		if ( ! result )
			result = super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Applies the mode to our playlist and to the service's. The service's list is shuffled only
	 * if it is not already in the same order as ours; when both are the same object, as after
	 * onServiceConnected adopts it, the first shuffle reorders it and isSameOrder then skips a
	 * second one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode order, String message)
	{
		if ( currentPlaylist != null )
		{
			currentPlaylist.shuffleMode = order;
			if ( order == Playlist.ShuffleMode.SHUFFLE )
				currentPlaylist.shuffle();
		}

		Playlist serviceList = service != null? service.getPlaylist() : null;
		if ( serviceList != null )
		{
			serviceList.shuffleMode = order;

			if ( order == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || ! serviceList.isSameOrder(currentPlaylist)) )
				serviceList.shuffle();
		}

		updateShuffleIndicator(order);

		// The choice is stored in the preferences that getShuffleMode reads, so it outlasts the
		// playlist.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev492494.app702616.AudioActivity", MODE_PRIVATE);
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		showToast(message);
	}

	/**
	 * Sets the mode on the service, the playlist, the indicator and the REPEAT_MODE preference
	 * read by getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if ( service != null )
		{
			service.setRepeatMode(mode);
		}

		if ( currentPlaylist != null )
			currentPlaylist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev492494.app702616.AudioActivity", MODE_PRIVATE);
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		showToast(message);
	}

	/**
	 * Builds the share text for one item: the title, then artist, album and genre in parentheses,
	 * then the URL when the item shows it. For example, title "Song", artist "A" and genre "G"
	 * give "Song (A, G)". With no title the URL is used, and the result always goes through the
	 * listening_to format.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if ( item != null )
		{
			if ( item.title != null && item.title.length() > 0 )
			{
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasGenre = item.genre != null && item.genre.length() > 0;
				boolean hasMetaData = hasArtist || hasAlbum || hasGenre;

				nowPlaying = item.title;

				if ( hasMetaData )
				{
					nowPlaying += " (";

					if ( hasArtist )
					{
						nowPlaying += item.artist;
						if ( hasAlbum )
							nowPlaying += ", " + item.album;
						if ( hasGenre )
							nowPlaying += ", " + item.genre;
					}
					else if ( hasAlbum )
					{
						nowPlaying += item.album;
						if ( hasGenre )
							nowPlaying += ", " + item.genre;
					}
					else if ( hasGenre )
						nowPlaying += item.genre;

					nowPlaying += ")";
				}

				if ( item.showsUrl() )
				{
					if ( nowPlaying.length() > 0 )
						nowPlaying += " ";
					nowPlaying += item.url;
				}
			}
			else if ( item.url != null && item.url.length() > 0 )
			{
				nowPlaying = item.url;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * The item id carries the track index and the group id the action; groups 1 to 4 and 6 are the
	 * ones added by onCreateTrackContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		int trackIndex = item.getItemId();
		if ( trackIndex != -1 )
		{
			switch ( item.getGroupId() )
			{
				case 6: // Track info
					if ( currentPlaylist != null )
					{
						AudioItem trackItem = currentPlaylist.getItem(trackIndex);
						if ( trackItem != null )
						{
							// The result is not used; the dialog path below decides live handling
							// on its own.
							trackItem.source.isLive();

							pendingItem = trackItem;

							// Showing the spinner runs onPrepareDialog, which starts the fetch for
							// pendingItem.
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				case 11: // Download and play
					if ( currentPlaylist != null )
					{
						AudioItem trackItem = currentPlaylist.getItem(trackIndex);
						if ( trackItem != null )
						{
							if ( trackItem.isDownloadable() && ! trackItem.source.isLive() )
							{
								// A bound cache service is called directly; otherwise an intent
								// starts the service with the same URL and AUTOPLAY flag.
								if ( cacheService != null )
								{
									cacheService.download(trackItem.url, false, true);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev492494.app702616.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev492494.app702616.extra.FROM_URI", trackItem.url);
									intent.putExtra("com.mivorio.dev492494.app702616.extra.AUTOPLAY", true);
									startService(intent);
								}

								eventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case 12: // Download
					if ( currentPlaylist != null )
					{
						AudioItem trackItem = currentPlaylist.getItem(trackIndex);
						if ( trackItem != null )
						{
							if ( trackItem.isDownloadable() && ! trackItem.source.isLive() )
							{
								if ( cacheService != null )
								{
									cacheService.download(trackItem.url, false, false);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev492494.app702616.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev492494.app702616.extra.FROM_URI", trackItem.url);
									intent.putExtra("com.mivorio.dev492494.app702616.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				case 13: // Cancel download
					// Cancelling needs the bound service; there is no intent fallback here.
					if ( currentPlaylist != null && cacheService != null )
					{
						AudioItem trackItem = currentPlaylist.getItem(trackIndex);
						if ( trackItem != null )
						{
							cacheService.cancelDownload(trackItem.url);
						}
					}
					break;

				case 19: // Delete file
					if ( currentPlaylist != null )
					{
						AudioItem trackItem = currentPlaylist.getItem(trackIndex);
						if ( trackItem != null )
						{
							if ( cacheService != null )
							{
								cacheService.deleteCachedFile(trackItem.url);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev492494.app702616.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev492494.app702616.extra.FROM_URI", trackItem.url);
								startService(intent);
							}
						}
					}
					break;

				case 14: // Play
					playTrack(trackIndex);

					eventName();
					getActivityTitleForAnalytics();
					break;

				case 15: // Play and put on hold
					playTrack(trackIndex);

					eventName();
					getActivityTitleForAnalytics();
					break;

				case 1: // Ringtone
					if ( ringtoneAllowed )
					{
						// Ringtone setting needs two grants in turn: writing system settings, then
						// storage; only then does setAsType run.
						if ( canWriteSettings() )
						{
							// The request key (1) selects ringtone.
							requestStoragePermission(1, trackIndex);
						}
						else
						{
							requestWriteSettings(1, trackIndex);
						}
					}
					break;

				case 2: // Notification sound
					if ( notificationAllowed )
					{
						if ( canWriteSettings() )
						{
							requestStoragePermission(2, trackIndex);
						}
						else
						{
							requestWriteSettings(2, trackIndex);
						}
					}
					break;

				case 3: // Alarm sound
					if ( alarmAllowed )
					{
						if ( canWriteSettings() )
						{
							requestStoragePermission(3, trackIndex);
						}
						else
						{
							requestWriteSettings(3, trackIndex);
						}
					}
					break;

				case 4: // Share
					if ( shareAllowed )
					{
						Intent intent = null;
						if ( currentPlaylist != null )
						{
							AudioItem trackItem = currentPlaylist.getItem(trackIndex);
							if ( trackItem != null )
							{
								String message = nowPlayingText(trackItem);
								if ( message.length() == 0 )
									message = getString(R.string.listening_to, AppResources.getAppTitle(this, appId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
								Toast.makeText(Audio223263.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(Audio223263.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if ( intent != null )
							startActivity(intent);
					}
					break;

				case 16: // Pause
					// Pause and stop go to the service only when this playlist is the service's
					// and the track is playable.
					if ( service != null && currentPlaylist != null && currentPlaylist.isSameAs(service.getPlaylist()) && currentPlaylist.isPlayable(trackIndex) )
					{
						service.startIndex = 0;
						service.setResumeEnabled(false);
						Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
						startService(intent);
					}
					break;

				case 17: // Stop
					if ( service != null && currentPlaylist != null && currentPlaylist.isSameAs(service.getPlaylist()) && currentPlaylist.isPlayable(trackIndex) )
					{
						service.startIndex = 0;
						service.setResumeEnabled(false);
						Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
						startService(intent);
					}
					break;

				case 18: // Go to beginning
					// For the active playlist the service seeks to 0 and the track's cached
					// progress is reset; for another playlist only the cached progress is reset.
					// Rows are redrawn in both cases.
					if ( service != null && currentPlaylist != null )
					{
						if ( currentPlaylist.isSameAs(service.getPlaylist()) && currentPlaylist.isPlayable(trackIndex) )
						{
							service.startIndex = 0;
							service.setResumeEnabled(false);
							service.seekTo(0);

							if ( cacheService != null )
								cacheService.setProgress(currentPlaylist.getUrl(trackIndex), 0);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
						else if ( cacheService != null )
						{
							cacheService.setProgress(currentPlaylist.getUrl(trackIndex), 0);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
			result = super.onContextItemSelected(item);

		return result;
	}

	/**
	 * The check marks follow the stored modes through getShuffleMode and getRepeatMode, so they
	 * match the indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu subMenu;

		// Mark active shuffle mode as checked
		item = menu.findItem(R.id.shuffle_mode);
		if ( item != null )
		{
			subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ( item != null )
				{
					item.setChecked(true);
				}
			}
		}

		// Mark active repeat mode as checked
		item = menu.findItem(R.id.repeat_mode);
		if ( item != null )
		{
			subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				int menuId = 0;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode )
				{
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					default:
						menuId = R.id.repeat_mode_off;
						break;
				}

				item = subMenu.findItem(menuId);
				if ( item != null )
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is shown as an action when allowed. The refresh item stays only when needRefresh is
	 * set, and a spinner requested before the menu existed is started now that refreshItem is
	 * known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if ( shareMenuAllowed )
		{
			MenuItem menuShare = menu.findItem(R.id.share);
			if ( menuShare != null )
			{
				menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if ( menuShare != null )
				{
					menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if ( needRefresh )
		{
			refreshItem = menu.findItem(R.id.refresh);
			if ( refreshSpinning )
				showRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on a device with
	 * no phone, gives false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		// No entries are added for an invalid index. Track info needs an item, and ringtone also
		// needs a phone.
		if ( currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex) )
		{
			AudioItem trackItem = currentPlaylist.getItem(trackIndex);
			if ( trackItem != null )
			{
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ( ringtoneAllowed && hasTelephony() )
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			if ( notificationAllowed )
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if ( alarmAllowed )
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if ( shareAllowed )
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onClick(View view)
	{
		if ( view != null )
		{
			switch ( view.getId() )
			{
				case R.id.play:
					// Play hands the playlist to the service and plays its current index, or 0
					// when there is no playlist.
					if ( service != null )
					{
						service.setPlaylist(currentPlaylist);
						service.startIndex = 0;
						Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
						intent.putExtra("com.mivorio.dev492494.app702616.extra.TRACK_INDEX", currentPlaylist != null? currentPlaylist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev492494.app702616.extra.PLAYER_TYPE", 0);
						startService(intent);

						eventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if ( service != null )
					{
						Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if ( service != null )
					{
						Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					// With the active playlist, prev and next are sent to the service; otherwise
					// only the local index moves and the rows are redrawn.
					if ( isActivePlaylist() )
					{
						Intent intent = new Intent(service.getRewindAction(), null, this, service.getClass());
						startService(intent);
					}
					else if ( currentPlaylist != null )
					{
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Audio223263.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.next:
					if ( isActivePlaylist() )
					{
						Intent intent = new Intent(service.getSkipAction(), null, this, service.getClass());
						startService(intent);
					}
					else if ( currentPlaylist != null )
					{
						currentPlaylist.advance(Playlist.Trigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Audio223263.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.indicator_shuffle:
					if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
					// ALL_TRACKS, ALL_TRACKS to OFF, each with its toast.
					Playlist.RepeatMode mode = getRepeatMode();
					switch ( mode )
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row.
	 * With a deferred start pending, track 0 plays if the service is idle, or paused on another
	 * playlist: && binds tighter than ||, so the active test applies only to the paused case.
	 */
	private void refreshPlaylistView()
	{
		if ( recyclerView != null )
		{
			if ( recyclerView.getAdapter() == null )
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio223263));
			else
			{
				TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
				if ( adapter != null )
					adapter.setPlaylist(currentPlaylist);
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if ( preferences != null )
			{
				int listIndex = preferences.getInt("listIndex", 0);

				if ( layoutManager != null )
					layoutManager.scrollToPosition(listIndex);
			}

			if ( refreshPending && currentPlaylist != null && service != null )
			{
				boolean active = currentPlaylist.isSameAs(service.getPlaylist());
				if ( service.isIdle() || service.isPaused() && ! active )
				{
					playTrack(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * SEQUENTIAL and any other mode show the shuffle icon in accentColor; SHUFFLE keeps the icon
	 * and switches to themeColor to mark it on.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode order)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if ( button != null )
		{
			switch ( order )
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat one icon and ALL_TRACKS the plain icon, both in themeColor; OFF
	 * and any other mode use the plain icon in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if ( imageView != null )
		{
			switch ( mode )
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set from the display rotation in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * False when the cache service is unbound or the URL is null or empty; otherwise the file at
	 * the cache service's path must exist.
	 */
	private boolean cachedFileExists(String url)
	{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed type and title strings handed to the base class's analytics hooks.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio223263_activity_title);
	}

	/**
	 * Parent activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int primaryColor)
	{
		if ( bgColor != -1 )
		{
			toolbarColor = bgColor;
			LinearLayout view = findViewById(R.id.music_controls);
			if ( view != null )
				view.setBackgroundColor(toolbarColor);
		}

		applyColors(primaryColor);
	}

	// Brings the cache status of every track in line with the player and the storage.
	final class CacheCheckTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Walks every track until cancelled. Complete entries whose file is missing, or whose
		 * storage is not ready, lose their complete flag; queued entries are downloaded when
		 * allowed; PLAYING or STREAMING entries that are not the current track of the active
		 * playlist become STOPPED. The current track then gets STREAMING, PLAYING or PAUSED from
		 * the service, and the result says whether anything changed.
		 */
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed;

			if ( currentPlaylist != null && cacheService != null )
			{
				boolean storageReady = CacheConditions.isStorageReady();
				boolean canDownload = CacheConditions.canDownload();

				if ( service != null )
				{
					boolean active = currentPlaylist.isSameAs(service.getPlaylist());
					// When this playlist is not the service's, the comparison target is
					// AudioItem.empty().
					AudioItem currentItem = active? service.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					for ( int i = 0; i < count && ! isCancelled(); i++ )
					{
						AudioItem item = currentPlaylist.getItem(i);
						if ( item != null )
						{
							String url = item.url;
							boolean isCurrent = item.isSameTrack(currentItem);
							if ( cacheService.hasItem(url) )
							{
								CacheItem cacheItem = cacheService.getItem(url);
								if ( cacheItem.complete && ! (storageReady && cachedFileExists(url)) )
								{
									cacheService.setComplete(url, false);
									changed = true;
								}

								CacheItem.Status status = cacheItem.status;
								if ( canDownload && status == CacheItem.Status.QUEUED )
								{
									if ( item.isDownloadable() && ! item.source.isLive() )
										cacheService.download(item.url, false, false);
								}
								else if ( (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (! active || ! isCurrent) )
								{
									cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							if ( active && isCurrent )
							{
								if ( service.isPlaying() )
								{
									if ( service.isStreaming() )
									{
										cacheService.setStatus(url, CacheItem.Status.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.setStatus(url, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else if ( service.isPaused() )
								{
									cacheService.setStatus(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player service, only the complete flags are checked.
					int count = currentPlaylist.size();
					changed = false;
					for ( int i = 0; i < count && ! isCancelled(); i++ )
					{
						AudioItem item = currentPlaylist.getItem(i);
						if ( item != null )
						{
							String url = item.url;
							if ( cacheService.hasItem(url) && cacheService.getItem(url).complete && ! (storageReady && cachedFileExists(url)) )
							{
								cacheService.setComplete(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Rows are redrawn only when the task finished uncancelled and changed a status.
			if ( ! isCancelled() && result && recyclerView != null )
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}
}
