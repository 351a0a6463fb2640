/*
 * Wraps one MediaPlayer and mirrors its state in a field that is set after each wrapper call and
 * in the player's prepared, completion and error callbacks, which are then passed on to the owning
 * service. canPerform checks an operation against that field. The wrapper methods do not check it
 * themselves, so callers ask canPerform before they call.
 */
package com.mivorio.dev492494.app702616;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.EnumSet;

/**
 * A MediaPlayer that knows its own state, so callers can ask which calls are legal now instead
 * of risking an IllegalStateException.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public enum Operation { SET_DATA_SOURCE, PREPARE, START, PAUSE, STOP, SEEK_TO, GET_POSITION, GET_DURATION }

    private enum PlayerState { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END }

    private final MediaPlayer player = new MediaPlayer();
    private final AudioService service;
    /**
     * Volatile, so a state written by a player callback is seen by other threads.
     */
    private volatile PlayerState state = PlayerState.IDLE;

    MediaPlayerWrapper(AudioService service) {
        this.service = service;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    public boolean canPerform(Operation operation) {
        switch (operation) {
            case SET_DATA_SOURCE:
                return state == PlayerState.IDLE;
            case PREPARE:
                // Prepare is allowed only from INITIALIZED or STOPPED; in ERROR and END no
                // operation is allowed.
                return EnumSet.of(PlayerState.INITIALIZED, PlayerState.STOPPED).contains(state);
            case START:
            case SEEK_TO:
                return EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.COMPLETED).contains(state);
            case PAUSE:
                return EnumSet.of(PlayerState.STARTED, PlayerState.PAUSED).contains(state);
            default:
                // STOP, GET_POSITION and GET_DURATION fall here: PREPARED, STARTED, PAUSED,
                // STOPPED or COMPLETED.
                return EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.COMPLETED).contains(state);
        }
    }

    void setDataSource(String url) throws IOException {
        player.setDataSource(url);
        // The state moves only after the call returns, so a call that throws leaves it unchanged.
        state = PlayerState.INITIALIZED;
    }

    void setDataSource(AssetFileDescriptor descriptor) throws IOException {
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        state = PlayerState.INITIALIZED;
    }

    void prepareAsync() {
        // Set before the call, so an onPrepared that arrives quickly is not overwritten with
        // PREPARING.
        state = PlayerState.PREPARING;
        player.prepareAsync();
    }

    void start() {
        player.start();
        state = PlayerState.STARTED;
    }

    void pause() {
        player.pause();
        state = PlayerState.PAUSED;
    }

    public void seekTo(int milliSeconds) {
        // Seeking leaves the state as it is.
        player.seekTo(milliSeconds);
    }

    int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    int getDuration() {
        return player.getDuration();
    }

    void release() {
        player.release();
        // END is final: canPerform allows nothing afterwards.
        state = PlayerState.END;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = PlayerState.PREPARED;
        service.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = PlayerState.COMPLETED;
        service.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = PlayerState.ERROR;
        service.onError(this, "Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }
}
