/*
 * Exercises setting a track as ringtone, notification or alarm sound from an audio screen's
 * context menu, together with the permission and storage checks around it. Each test sets up the
 * environment first: the write-settings app-op through allowWriteSettings, the storage permission,
 * the external storage state and the phone type. Results are read back from Robolectric shadows:
 * the insert statements recorded by the content resolver, the broadcasts sent, the latest toast
 * and RingtoneManager's default URIs. setUp mounts external storage before each test, and only
 * eachKindAndEachRefusal later removes it.
 */
package com.mivorio.dev492494.app702616;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    @Rule
    public final Host.AudioServerRule server = new Host.AudioServerRule();
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package: MODE_ALLOWED when allowed,
     * otherwise MODE_ERRORED, which the app sees as a refusal.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Clicks the positive button of the most recently shown dialog; that dialog must be an
     * AlertDialog or the cast fails.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void contextMenuSetsTheRingtoneAfterAskingForPermissions() {
        // Write-settings starts refused, so the flow has to send the user to the system settings
        // screen before anything else.
        allowWriteSettings(false);
        // The first inserted media row is expected at this URI; registering a stream for it
        // captures the bytes the app copies into the new ringtone.
        Uri firstAdded = Uri.parse("content://media/external/audio/media/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(host.app.getContentResolver()).registerOutputStream(firstAdded, copy);
        Audio223261 samples = host.open(Audio223261.class);
        // Row 1 of the samples list is chosen; the DISPLAY_NAME check further down ties it to
        // tone-523.mp3.
        host.select(samples, 1, "Set as ringtone");
        confirm();
        host.settle();
        // The settings screen is opened for a result; the test answers that result below, after
        // switching the app-op to allowed.
        Intent settings = shadowOf(samples).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        shadowOf(samples).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage permission is requested only after settings come back. The test grants it and
        // then calls onRequestPermissionsResult itself, since Robolectric does not deliver that
        // callback on its own.
        String[] asked = shadowOf(samples).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        samples.onRequestPermissionsResult(shadowOf(samples).getLastRequestedPermission().requestCode, asked, new int[] { 0 });
        host.settle();

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, last().getAction());
        ContentValues added = added(0);
        assertEquals("tone-523.mp3", added.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_RINGTONES, added.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(true, added.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(4284, copy.size());
        assertEquals(firstAdded, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Content values of the insert at this index, counted in the order the inserts reached the
     * content resolver.
     */
    private ContentValues added(int index) {
        return shadowOf(host.app.getContentResolver()).getInsertStatements().get(index).getContentValues();
    }

    /**
     * Most recent broadcast the app sent; fails with an index error when none was sent.
     */
    private Intent last() {
        java.util.List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void eachKindAndEachRefusal() {
        // Storage is granted up front, so the radio screen's requests go straight through without
        // a permission round-trip.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio223263 radio = host.open(Audio223263.class);
        host.select(radio, 0, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, added(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        host.select(radio, 1, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals("tone-494.mp3", added(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(true, added(1).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));

        // Row 3 is the live stream, which cannot become an alarm; the toast is the only effect
        // checked.
        host.select(radio, 3, "Set as alarm sound");
        assertEquals("A live stream cannot be the alarm sound.", ShadowToast.getTextOfLatestToast());

        // Without a phone the ringtone item is left out of the menu, so Host.select fails with an
        // AssertionError naming the missing label, and the context menu still open is then
        // dismissed by hand.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        AssertionError hidden = assertThrows(AssertionError.class, () -> host.select(radio, 0, "Set as ringtone"));
        assertTrue("without a phone the menu offers no ringtone", hidden.getMessage().startsWith("no Set as ringtone among"));
        ShadowDialog.getLatestDialog().dismiss();

        // With storage removed, the notification request stops with a toast, and the ringtone
        // default stays unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.select(radio, 0, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        // Storage permission is not granted here, so choosing an alarm sound triggers a request;
        // answering it with -1, a denial, must leave the alarm default unset.
        Audio223261 samples = host.open(Audio223261.class);
        host.select(samples, 0, "Set as alarm sound");
        samples.onRequestPermissionsResult(shadowOf(samples).getLastRequestedPermission().requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { -1 });
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
