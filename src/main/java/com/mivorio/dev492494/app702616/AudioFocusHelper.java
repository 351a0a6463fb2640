package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus for the service and tells it when focus changes.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Asks for focus of the given kind (an AudioManager.AUDIOFOCUS_GAIN value). */
    public boolean requestFocus(int durationHint) {
        // True only if granted. A refused request leaves focus with whoever holds it.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every change other than a full gain is taken as a loss, including transient losses and
        // ducking, so the service pauses for all of them.
        service.onFocusChange(focusChange == AudioManager.AUDIOFOCUS_GAIN);
    }
}
