/*
 * A service that receives soundboard commands as intent actions and sends each one to the playback
 * operation it inherits from AudioService. The action getters give the same strings back, so
 * intents built from them are matched in onStartCommand. Sending play while a sound is playing
 * first seeks to the start, so the sound replays from the beginning. Audio focus is requested as a
 * transient duckable gain before playback state resets. The resume, pause, seek, completion, stop
 * and URL hooks are left empty.
 */
package com.mivorio.dev492494.app702616;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * onStartCommand matches these exact strings, and the getters below return them.
	 */
	private static final String SOUNDBOARD_ACTION_PLAY = "com.mivorio.dev492494.app702616.soundboard.action.PLAY";
	private static final String SOUNDBOARD_ACTION_PAUSE = "com.mivorio.dev492494.app702616.soundboard.action.PAUSE";
	private static final String SOUNDBOARD_ACTION_STOP = "com.mivorio.dev492494.app702616.soundboard.action.STOP";
	private static final String SOUNDBOARD_ACTION_SKIP = "com.mivorio.dev492494.app702616.soundboard.action.SKIP";
	private static final String SOUNDBOARD_ACTION_REWIND = "com.mivorio.dev492494.app702616.soundboard.action.REWIND";
	private static final String SOUNDBOARD_ACTION_URL = "com.mivorio.dev492494.app702616.soundboard.action.URL";
	private static final String SOUNDBOARD_ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev492494.app702616.soundboard.action.PAUSE_IF_PLAYING";
	private static final String SOUNDBOARD_ACTION_PLAY_IF_PAUSED = "com.mivorio.dev492494.app702616.soundboard.action.PLAY_IF_PAUSED";

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service instance.
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Android passes a null intent when it restarts a sticky service, and then nothing is
		// dispatched.
		if (intent != null) {
			final String action = intent.getAction();
			// An action that matches none of the branches is ignored.
			if (SOUNDBOARD_ACTION_PLAY.equals(action)) {
				onPlayIntent(intent);
			} else if (SOUNDBOARD_ACTION_PAUSE.equals(action)) {
				pause(true);
			} else if (SOUNDBOARD_ACTION_SKIP.equals(action)) {
				skip();
			} else if (SOUNDBOARD_ACTION_STOP.equals(action)) {
				stop();
			} else if (SOUNDBOARD_ACTION_REWIND.equals(action)) {
				rewind();
			} else if (SOUNDBOARD_ACTION_URL.equals(action)) {
				processUrlIntent(intent);
			} else if (SOUNDBOARD_ACTION_PAUSE_IF_PLAYING.equals(action)) {
				pauseIfPlaying();
			} else if (SOUNDBOARD_ACTION_PLAY_IF_PAUSED.equals(action)) {
				playIfPaused(intent);
			}
		}

		// Not restarted by the system if killed
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Once the player is prepared, state becomes Playing and the notification shows the title
		// followed by the playing string in parentheses, for example "Bell (…)". The player starts
		// only after that.
		setState(AudioService.State.Playing);
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	final int getPlayMode() {
		// Play mode gives START_STICKY and pause mode START_NOT_STICKY.
		return START_STICKY;
	}

	@Override
	final int getPauseMode() {
		return START_NOT_STICKY;
	}

	@Override
	final void resetPlaybackState() {
		// Focus is requested only when not already held. If the helper is null or the request is
		// refused, the method returns and focusState stays unchanged. A may-duck transient gain
		// lets other audio lower its volume instead of stopping.
		if (focusState != AudioService.FocusState.Focused) {
			if (audioFocusHelper == null || !audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
				return;
			}
			focusState = AudioService.FocusState.Focused;
		}
	}

	/**
	 * The soundboard adds nothing to this callback or to the later playback callbacks.
	 */
	@Override
	protected final void onPlaybackResumed() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onSeekTo(String fileUri, long milliSeconds) {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onLoadUrl(String source) {
	}


	@Override
	final void onPlayIntent(Intent intent) {
		// Seeking to 0 happens only when a sound is playing and the wrapper reports that SEEK_TO
		// is possible. The base handling then runs in every case.
		if (state == AudioService.State.Playing && player != null) {
			// Restart the sound from the beginning when it is already playing
			if (player.canPerform(MediaPlayerWrapper.Operation.SEEK_TO)) {
				player.seekTo(0);
			}
		}
		super.onPlayIntent(intent);
	}

	@Override
	public final String getPlayAction() {
		// These getters return the soundboard action strings declared above.
		return SOUNDBOARD_ACTION_PLAY;
	}

	@Override
	public final String getPauseAction() {
		return SOUNDBOARD_ACTION_PAUSE;
	}

	@Override
	public final String getStopAction() {
		return SOUNDBOARD_ACTION_STOP;
	}

	@Override
	public final String getSkipAction() {
		return SOUNDBOARD_ACTION_SKIP;
	}

	@Override
	public final String getRewindAction() {
		return SOUNDBOARD_ACTION_REWIND;
	}
}
