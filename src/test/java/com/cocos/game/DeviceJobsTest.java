/*
 * Covers Utils' device-facing helpers: build and version facts, the 12/24-hour setting, the device
 * id, the clipboard, sharing through a chooser, status bar flags, vibration patterns, looped music
 * timing and the saved exit time. Each case changes a Robolectric shadow or setting, then reads
 * back what Utils reports or what the shadow recorded.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = Host.start();
    }

    @Test
    public void deviceFactsComeFromTheDevice() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 9");
        // Expected back exactly as set on the Build shadow.
        assertEquals("Acme", Utils.getMobileType());
        assertEquals("Phone 9", Utils.getMachineName());
        assertEquals(Build.VERSION.SDK_INT, Utils.getSdkVersion());
        assertEquals("1", Utils.getAppVersionCode());
        assertEquals("1.0", Utils.getAppVersionName());
        assertFalse(Utils.hasNotch());

        // With no TIME_12_24 value stored, 24-hour is expected; after that, the stored value
        // decides.
        assertTrue(Utils.is24HourFormat());
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertFalse(Utils.is24HourFormat());
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertTrue(Utils.is24HourFormat());
    }

    @Test
    public void deviceIdFallsBackToAKeptRandomIdWithoutAnAndroidId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", Utils.getDeviceId());

        // uniqueID is a static cache; clearing it makes the next call read the setting again.
        Utils.uniqueID = null;
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000000");
        String id = Utils.getDeviceId();
        assertNotEquals("0000000000000000", id);
        Utils.uniqueID = null;
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        // The same generated id comes back after the cache was cleared, so it is kept somewhere
        // other than the static field.
        assertEquals(id, Utils.getDeviceId());
    }

    @Test
    public void textIsCopiedToTheClipboard() {
        Utils.copyTextToClipboard("invite code 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareOpensAChooserForTheFilesContentUri() throws Exception {
        assertTrue(new File(activity.getFilesDir(), "shot.png").createNewFile());
        // The name is taken relative to the files directory. The shared stream is a content URI
        // under the app's file provider, with path files/shot.png.
        Utils.nativeShare("shot.png");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.shikudo.focus.civilization.google.fileprovider/files/shot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // receiveResult goes through AppActivity.onActivityResult to Utils. A cancelled result
        // sends nothing; only RESULT_OK sends nativeShareSuccess.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertFalse(Host.script().contains("nativeShareSuccess:"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(Host.script().contains("nativeShareSuccess:"));
    }

    @Test
    public void statusBarFlagsAreSetAndCleared() {
        int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        Utils.addWindowFlags();
        // Masking with both flags ignores any other window flags that are set.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        Utils.clearWindowFlags();
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);
    }

    @Test
    public void vibrationFollowsTheCount() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        Utils.startVibrate(1);
        // Count 1 uses the pattern: wait 200 ms, then 1000 ms on, 1000 ms off, 1000 ms on. Counts
        // 2 and 5 use single pulses of 15 ms and 50 ms.
        assertArrayEquals(new long[]{200, 1000, 1000, 1000}, shadowOf(vibrator).getPattern());
        Utils.startVibrate(2);
        assertEquals(15, shadowOf(vibrator).getMilliseconds());
        Utils.startVibrate(5);
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void musicStartsWhereItEndsAfterTheGivenSecondsAndRepeats() {
        // Every source reports a 30 000 ms track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Utils.playLoopMusic("focus.wav", 70);
        Host.idle(0);
        ShadowMediaPlayer player = players.get(0);
        // 70 s from a 30 s track: start at 20 s, then two full repeats.
        assertEquals(20_000, player.getCurrentPositionRaw());
        // At 69 s the player is still playing; at 70 s it has ended, so playback stops when the
        // requested 70 s are up.
        Host.idle(69);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        Host.idle(1);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        // Ten seconds from the same track also starts at 20 s, leaving no repeat; stopLoopMusic
        // ends it at once.
        Utils.playLoopMusic("focus.wav", 10);
        Host.idle(0);
        assertEquals(20_000, players.get(1).getCurrentPositionRaw());
        Utils.stopLoopMusic();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void lastExitTimeIsKeptAndZeroAfterAPopupFailure() {
        // Nothing saved reads as "0".
        assertEquals("0", Utils.getOnDestroyLocal());
        Utils.saveOnDestroyLocal("1765000000000");
        assertEquals("1765000000000", Utils.getOnDestroyLocal());
        // After a popup failure, the saved value is "0" whatever is passed.
        Utils.popupWindowAlreadyFail = true;
        Utils.saveOnDestroyLocal("1765000100000");
        assertEquals("0", Utils.getOnDestroyLocal());
    }
}
