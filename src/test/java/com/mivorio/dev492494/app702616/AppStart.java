/*
 * Drives a Robolectric run of the app from its home screen. Each home list entry is tapped, and
 * the started intent decides what follows: a toast, an external link, or a new activity built from
 * that intent. Screens with a track list are toured through playback, sharing, track info, a
 * notification sound and, for one screen, the audio cache. The podcast preferences screen gets one
 * setting changed. Each step prints the visible texts and writes a screenshot, so the output reads
 * as a walkthrough.
 */
package com.mivorio.dev492494.app702616;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does: the application, the home screen, then each home entry in turn.
 * Prints what each screen shows and saves a screenshot of it under target/screens/.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Rule
    public final Host.AudioServerRule server = new Host.AudioServerRule();

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The device's browser, which opens the store's web links.
        host.addLinkHandler("https");
        System.out.println("Application: " + host.app.getClass().getName());
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.settle();
        show("home", home);
        ListView list = (ListView) home.findViewById(R.id.list);
        // getChildAt indexes only laid-out rows, so position matches a child only while every
        // entry is on screen at once.
        for (int position = 0; position < list.getCount(); position++) {
            View row = list.getChildAt(position);
            System.out.println("== tap \"" + list.getItemAtPosition(position) + "\"");
            list.performItemClick(row, position, position);
            // Reading the next started activity also removes it from the queue, so each tap sees
            // only the intent its own click fired; null means the tap stayed on the home screen.
            Intent next = shadowOf(host.app).getNextStartedActivity();
            if (next == null) {
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            } else if (next.getComponent() != null) {
                // The started intent is passed on, so the new activity sees the same extras it
                // would on a device.
                Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                host.settle();
                // The options menu is rebuilt after the screen's queued work has run, so
                // screenshots and later menu clicks see its current items.
                screen.invalidateOptionsMenu();
                host.settle();
                // Short class names start with a dot, for instance ".PodcastPreferences", so
                // dropping the first character gives the screenshot name.
                String name = next.getComponent().getShortClassName().substring(1);
                show(name, screen);
                // Screens that accept track selections are the ones with a track list to tour.
                if (screen instanceof TrackListAdapter.TrackSelectListener) {
                    tour(host, screen, name);
                } else if (screen instanceof PodcastPreferences) {
                    System.out.println("== tap \"Default play mode\", choose \"Download first\"");
                    // The first preference row is the first child inside the content view's first
                    // child, and that row's own first child takes the click.
                    ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.podcast_pref_content)).getChildAt(0);
                    ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
                    host.choose("Download first");
                    show(name + "-changed", screen);
                }
            } else {
                System.out.println("   opens " + next.getData());
            }
        }
    }

    /** Plays, opens track info, shares and sets a sound on an audio screen, as a user would. */
    private static void tour(Host host, Activity screen, String name) throws Exception {
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        System.out.println("== tap the first track, then next");
        // Clicks the first visible row, which selects that track through the adapter's click
        // listener.
        tracks.getChildAt(0).performClick();
        host.play(400);
        screen.findViewById(R.id.next).performClick();
        host.play(400);
        show(name + "-playing", screen);
        System.out.println("== pause, then share from the options menu");
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        System.out.println("   shares: " + shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // A step of childCount - 1 visits the first and last visible rows; with 5 rows, that is 0
        // and then 4.
        for (int row = 0; row < tracks.getChildCount(); row += tracks.getChildCount() - 1) {
            longPress(host, screen, row, "Track info");
            AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("   track info: " + String.join(" | ", Host.texts(info.getWindow().getDecorView())));
            File file = new File("target/screens/" + name + "-info-" + row + ".png");
            Host.screenshot(info.getWindow().getDecorView(), file);
            System.out.println("   screenshot " + file);
            info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
            // Robolectric prepares a managed dialog only when it creates it, where the platform
            // prepares it at every show: removing it lets the next show prepare it again.
            screen.removeDialog(2);
            if (row == 0) {
                // Sharing from the context menu is checked once, on the first row only.
                longPress(host, screen, row, "Share");
                System.out.println("   shares: " + shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        // Marks external storage as mounted before a sound is set, since setting one writes a file
        // into a shared storage folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        longPress(host, screen, 1, "Set as notification sound");
        // A permission request appears only when the app lacked storage access. The user's consent
        // is simulated by granting it and delivering the result the platform would send.
        if (shadowOf(screen).getLastRequestedPermission() != null) {
            System.out.println("   the app asks for " + String.join(", ", shadowOf(screen).getLastRequestedPermission().requestedPermissions) + "; the user allows it");
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
            host.settle();
        }
        // The name is read from the newest insert recorded by the shadow content resolver.
        // SetRingtoneService puts DISPLAY_NAME only on its API 29 and later path, so an insert
        // from its older path prints null.
        System.out.println("   notification sound is now " + RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION)
                + " (" + last(shadowOf(host.app.getContentResolver()).getInsertStatements()).getContentValues().get(MediaStore.MediaColumns.DISPLAY_NAME) + ")");
        if (screen instanceof Audio223263) {
            // Only the first URL of the current playlist is sent through the cache.
            cache(host, ((Audio223263_PlaylistManager.getCurrentPlaylist())).getUrl(0));
        }
    }

    /** The audio cache behind a screen: its cache file, then a download and a delete by intent. */
    private static void cache(Host host, String url) {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Lists the cache broadcasts already sent during the tour. substring(53) drops the
        // 53-character "com.mivorio.dev492494.app702616.AudioCache.broadcast." prefix, leaving the
        // event name.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (sent.getAction().startsWith("com.mivorio.dev492494.app702616.AudioCache.broadcast.")) {
                System.out.println("   cache " + sent.getAction().substring(53) + " " + sent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
            }
        }
        System.out.println("== DOWNLOAD " + url + " through AudioCacheService, then DELETE it");
        host.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        // Settling lets the service handle the download before its status and file are read.
        host.settle();
        File file = new File(cache.getFilePath(url));
        // The state is printed once after the download and again after the delete, which shows how
        // status, completeness and the file's presence change.
        System.out.println("   " + cache.getStatus(url) + ", complete " + cache.isComplete(url) + ": " + file + " (" + file.length() + " bytes)");
        host.app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, host.app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        host.settle();
        System.out.println("   " + cache.getStatus(url) + ", complete " + cache.isComplete(url) + ", file exists " + file.exists());
    }

    /**
     * Expects a non-empty list; an empty one throws IndexOutOfBoundsException.
     */
    private static <T> T last(java.util.List<T> list) {
        return list.get(list.size() - 1);
    }

    private static void longPress(Host host, Activity screen, int row, String choice) {
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        // The log names the pressed track by the title shown in that row.
        System.out.println("== long-press \"" + ((TextView) tracks.getChildAt(row).findViewById(R.id.track_row_title)).getText() + "\", choose \"" + choice + "\"");
        host.select(screen, row, choice);
    }

    private static void show(String name, Activity activity) throws Exception {
        // Prints every text in the activity's window, then saves its screenshot under the given
        // name.
        System.out.println("[" + name + "] " + String.join(" | ", Host.texts(activity.getWindow().getDecorView())));
        File file = new File("target/screens/" + name + ".png");
        Host.screenshot(activity, file);
        System.out.println("   screenshot " + file);
    }
}
