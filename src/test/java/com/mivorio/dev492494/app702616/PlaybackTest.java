/*
 * Drives playback through the Audio223261 and Audio223263 screens and checks the shared
 * AudioService and the views it updates, and drives the soundboard service directly through its
 * start commands. Host gives every media source a length of 1000 ms, so play(1100) always runs
 * past a track's end. play advances the main looper's clock, so blinking and position can be
 * checked at chosen times. A new Host and screen are made before each test, and the service is
 * then the same instance the screen bound to.
 */
package com.mivorio.dev492494.app702616;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public final Host.AudioServerRule server = new Host.AudioServerRule();
    private Host host;
    private Audio223261 screen;
    private AudioService service;

    @Before
    public void setUp() {
        // Host must exist before the screen opens, since its constructor sets the media length and
        // registers the bindings the screen uses.
        host = new Host();
        screen = host.open(Audio223261.class);
        service = host.service(AudioService.class);
    }

    /**
     * The index is a child of the RecyclerView, that is a laid-out row, not an adapter position.
     */
    private void tapRow(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.getChildAt(index).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingRowPlaysItsTrackAndTheScreenFollows() {
        // Row 1 holds the track titled C 523 Hz; the tapped row is also shown as activated.
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("C 523 Hz", service.getCurrentTitle());
        assertEquals("C 523 Hz", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).isActivated());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After 250 ms of pause the current time has blinked off; after leaving, it is forced
        // visible and stays so for 500 ms, and coming back starts the blinking again.
        host.play(250);
        assertEquals("the paused time blinks", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        host.leave(screen);
        assertEquals("leaving stops the blinking", View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        host.play(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        host.comeBack(screen);
        host.play(600);
        assertEquals("coming back blinks again", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Resuming keeps the paused track, index 1.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        tapRow(0);
        click(R.id.next);
        assertEquals("C 523 Hz", service.getCurrentTitle());
        click(R.id.prev);
        assertEquals("A 440 Hz", service.getCurrentTitle());
        // With repeat off, previous at index 0 has nowhere to go and keeps the first track.
        click(R.id.prev);
        assertEquals("at the first track with repeat off, previous stays", "A 440 Hz", service.getCurrentTitle());
    }

    @Test
    public void seekBarSeeksAndTimesFollow() {
        // Replaces Host's one-second length for this test: 4,000,000 ms is 4000 s, that is 66 min
        // 40 s, shown as 1:06:40, and it also becomes the seek bar's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000000, 0));
        tapRow(0);
        assertEquals("1:06:40", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(4000000, seekBar.getMax());
        host.play(300);
        // Calls the listener directly as a user change to 3,661,000 ms, which is 1 h 1 min 1 s,
        // shown as 1:01:01; the range below allows for a little playback after the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3661000, true);
        host.settle();
        assertTrue(service.getPosition() >= 3661000 && service.getPosition() < 3662000);
        assertEquals("1:01:01", text(R.id.time_current));
    }

    @Test
    public void radioControlsPlayItsRemoteTracks() {
        // The radio screen's tracks come from the local server; its controls reach the same
        // AudioService.
        Audio223263 radio = host.open(Audio223263.class);
        ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle();
        assertEquals("Tone 392 Hz", service.getCurrentTitle());
        radio.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Tone 494 Hz", service.getCurrentTitle());
        assertTrue(service.isPlaying());
        radio.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(service.isPaused());
        assertEquals("Tone 494 Hz", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
        host.leave(radio);
        assertEquals("leaving stops the blinking", View.VISIBLE, radio.findViewById(R.id.time_current).getVisibility());
        host.play(500);
        assertEquals(View.VISIBLE, radio.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // Row 2 is the last track, so with repeat off its end leaves the service idle.
        tapRow(2);
        host.play(1100);
        assertTrue("repeat off stops after the last track", service.isIdle());

        // Each click on the repeat indicator moves the mode on: off, then ONE_TRACK, which replays
        // the same track at its end, then ALL_TRACKS, which wraps from the last track to the
        // first.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(1);
        host.play(1100);
        assertEquals("C 523 Hz", service.getCurrentTitle());
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tapRow(2);
        host.play(1100);
        assertEquals("all tracks wraps to the first", "A 440 Hz", service.getCurrentTitle());
    }

    @Test
    public void stopFromTheOptionsMenuStops() {
        tapRow(0);
        // A RoboMenuItem with the stop id is handed to the screen directly, without an inflated
        // menu.
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.stop));
        host.settle();
        assertTrue(service.isIdle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleToggleShufflesServicePlaylistAndSavesTheChoice() {
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The choice is kept in the screen's shared preferences under PLAYLIST_MODE as the mode's
        // name.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.mivorio.dev492494.app702616.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    /**
     * Builds the soundboard's playlist from the same resource arrays as the Audio223261 screen, so
     * index 0 is A 440 Hz and index 1 is C 523 Hz.
     */
    private SoundboardService soundboard() {
        SoundboardService soundboard = host.service(SoundboardService.class);
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.storageKey = "Audio223261/sounds";
        soundboard.setPlaylist(builder.withResources(host.app, R.array.Audio223261_track_files, R.array.Audio223261_track_titles,
                R.array.Audio223261_track_descriptions, R.array.Audio223261_track_types).build());
        return soundboard;
    }

    @Test
    public void soundboardReplaysAPlayingSoundFromTheStart() {
        SoundboardService soundboard = soundboard();
        Intent play = new Intent(soundboard.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        soundboard.onStartCommand(play, 0, 1);
        host.play(600);
        assertTrue(soundboard.getPosition() >= 500);
        // The same play intent for the sound already playing past 500 ms starts it again from near
        // zero.
        soundboard.onStartCommand(play, 0, 2);
        host.settle();
        assertTrue(soundboard.isPlaying());
        assertTrue(soundboard.getPosition() < 100);
        // At its end the sound stops and the index stays 0 instead of moving to the next track.
        host.play(1100);
        assertTrue("a sound ends without playing the next", soundboard.isIdle());
        assertEquals(0, soundboard.getPlaylist().getCurrentIndex());
    }

    @Test
    public void soundboardActionsGoThroughTheBaseService() {
        SoundboardService soundboard = soundboard();
        String prefix = "com.mivorio.dev492494.app702616.soundboard.action.";
        soundboard.onStartCommand(new Intent(prefix + "PLAY"), 0, 1);
        host.settle();
        assertEquals("A 440 Hz", soundboard.getCurrentTitle());
        soundboard.onStartCommand(new Intent(prefix + "SKIP"), 0, 2);
        host.settle();
        assertEquals("C 523 Hz", soundboard.getCurrentTitle());
        soundboard.onStartCommand(new Intent(prefix + "REWIND"), 0, 3);
        host.settle();
        assertEquals("A 440 Hz", soundboard.getCurrentTitle());
        // No settle after these commands: pause, play and stop take effect within onStartCommand.
        soundboard.onStartCommand(new Intent(prefix + "PAUSE_IF_PLAYING"), 0, 4);
        assertTrue(soundboard.isPaused());
        soundboard.onStartCommand(new Intent(prefix + "PLAY_IF_PAUSED"), 0, 5);
        assertTrue(soundboard.isPlaying());
        soundboard.onStartCommand(new Intent(prefix + "PAUSE"), 0, 6);
        assertTrue(soundboard.isPaused());
        soundboard.onStartCommand(new Intent(prefix + "STOP"), 0, 7);
        assertTrue(soundboard.isIdle());
        // A URL intent plays the given address, and its source counts as live.
        soundboard.onStartCommand(new Intent(prefix + "URL").putExtra(AudioService.EXTRA_URL, "http://localhost:47263/stream"), 0, 8);
        host.settle();
        assertTrue(soundboard.isPlaying());
        assertTrue(soundboard.getCurrentItem().source.isLive());
    }
}
