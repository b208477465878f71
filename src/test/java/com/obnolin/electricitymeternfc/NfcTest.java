/*
 * Base class for Robolectric tests that drive the app's NFC screens. Before each test it switches
 * NFC on at every layer Android checks and stores the flag that the screens read on start.
 * Subclasses build a socket with `socket()` and start a screen with `open()`. They then press
 * buttons with `click()` and call `tap()`, which delivers the socket's tag to the reader callback
 * and runs what that callback posts. The tap must come after `open()` has waited past the read
 * delay, and a second button press needs `waitTapGuard()` in between.
 */
package com.obnolin.electricitymeternfc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

import socket.MeterSocket;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * NFC on, agreement accepted; a socket of model 0 with known readings; taps go to the reader
 * callback that the resumed activity enabled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NfcTest {

    protected Context app;

    @Before
    public void nfcOn() {
        app = RuntimeEnvironment.getApplication();
        // The hardware flag and the NFC system feature are set before `getDefaultAdapter` is
        // called on the next line, so that it yields an adapter to enable.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // `commit()` writes synchronously, so the flag is stored before any activity in the test
        // starts and reads it.
        app.getSharedPreferences("NFC_data", Context.MODE_PRIVATE).edit().putBoolean("FIRST_RULE", true).commit();
    }

    protected static MeterSocket socket(int model) {
        // Every test gets the same fixed readings, so assertions can compare exact numbers; fields
        // not set here keep what the constructor gives them.
        MeterSocket s = new MeterSocket(new byte[]{0x12, 0x34, 0x56, 0x78}, model, 2000, 5, 60, 0x40);
        s.deciVolts = 2205;
        s.milliAmps = 1234;
        s.activeMilliW = 250500;
        s.reactiveMilliW = 1500;
        s.rateX100 = 5000;
        s.factorX100 = -95;
        s.kWhX1000 = 98765;
        s.moneyX100 = 5926;
        s.seconds = 90000;
        s.n24 = 1200;
        s.n7 = 8400;
        s.n15 = 18000;
        s.n30 = 36000;
        return s;
    }

    protected void tap(MeterSocket socket) {
        // The tag goes to whichever reader callback is enabled at this moment, and `idle()` runs
        // the UI work that callback posts to the main thread.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(socket.tap());
        shadowOf(getMainLooper()).idle();
    }

    /** Starts the activity and waits past the 1 s after which DeviceDetailsActivity reads tags. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // `setup()` runs create, start, resume and the first layout, so the activity is resumed
        // and able to enable reader mode.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // This advances the looper clock by 1100 ms, 100 ms past the delay, so a following `tap()`
        // is read and not dropped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        return activity;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean sheetOpen() {
        // This is null when no dialog has been shown; a dismissed dialog still counts as the
        // latest, hence the `isShowing` check.
        Dialog sheet = ShadowDialog.getLatestDialog();
        return sheet != null && sheet.isShowing();
    }

    /** The activities ignore a second tap on their buttons within 1.5 s of wall-clock time. */
    protected static void waitTapGuard() throws InterruptedException {
        // The guard measures wall-clock time, which `idleFor` does not advance, so the thread
        // really sleeps: 1600 ms is 100 ms past the 1.5 s guard.
        Thread.sleep(1600);
    }
}
