/*
 * Covers the read started from Home: pickModel opens MainActivity, clicks a model in the grid and
 * checks that the scan sheet opened. A tapped MeterSocket then either starts DeviceDetailsActivity
 * with its id and grid position, or, on a bad reply, leaves a closed sheet with nothing started,
 * no toast text and nothing saved. The last test checks that the tap feedback follows the ringer
 * mode.
 */
package com.obnolin.electricitymeternfc;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.widget.GridView;

import com.obnolin.electricitymeternfc.activity.DeviceDetailsActivity;
import com.obnolin.electricitymeternfc.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import socket.MeterSocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a socket from the Home grid, its error paths and the feedback. */
public class HomeReadTest extends NfcTest {

    /**
     * The grid position picked here is what reaches the details screen as the pos extra.
     */
    private MainActivity pickModel(int position) {
        MainActivity main = open(MainActivity.class, null);
        ((GridView) main.findViewById(R.id.gv_device)).getChildAt(position).performClick();
        assertTrue(sheetOpen());
        return main;
    }

    @Test
    public void readsSocketAndOpensItsDetails() {
        MainActivity main = pickModel(0);
        MeterSocket socket = socket(0);
        tap(socket);
        // The whole request frame is compared, so a change to any header, command or trailing byte
        // fails; byte 3 is command 9, as in the details refresh.
        assertArrayEquals(new byte[]{(byte) 0xEB, (byte) 0x90, (byte) 0xF0, 9, 8, 0, 1, 0x7D}, socket.lastRequest);
        assertFalse(sheetOpen());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("12345678", next.getStringExtra("deviceId"));
        assertEquals(0, next.getIntExtra("pos", -1));

        // Opening the started intent shows this read's figures, with three decimals for energy and
        // two for money.
        DeviceDetailsActivity details = open(DeviceDetailsActivity.class, next);
        assertEquals("220.5", text(details, R.id.tv_voltage));
        assertEquals("1.234", text(details, R.id.tv_current));
        assertEquals("250.500", text(details, R.id.tv_nW));
        assertEquals("1.500", text(details, R.id.tv_mW));
        assertEquals("50.00", text(details, R.id.tv_rate));
        assertEquals("-0.95", text(details, R.id.tv_ys));
        assertEquals("98.765", text(details, R.id.tv_all_ele));
        assertEquals("59.26", text(details, R.id.tv_all_money));
        // "1" here, against "2" for a saved alt of 7200, shows the value comes from this read.
        assertEquals("1", text(details, R.id.tv_all_time));
        assertEquals("1.200", text(details, R.id.tv_near_24));
        assertEquals("36.000", text(details, R.id.tv_near_30));
    }

    /**
     * A refused reply must close the sheet, start nothing, leave an empty latest toast text and
     * save no record in NFC_BEAN.
     */
    private void assertRejected(MainActivity main) {
        assertFalse(sheetOpen());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", ShadowToast.getTextOfLatestToast());
        assertTrue(app.getSharedPreferences("NFC_BEAN", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void wrongHeadClosesTheSheet() {
        MainActivity main = pickModel(0);
        MeterSocket other = socket(0);
        // Only the reply head changes; the rest of the reply is as usual.
        other.replyHead = new byte[]{0x55, 0x66, (byte) 0xF0};
        tap(other);
        assertRejected(main);
    }

    @Test
    public void nonZeroStatusClosesTheSheet() {
        MainActivity main = pickModel(0);
        // The socket for grid position 2 answers while model 0 is picked, and the read refuses its
        // reply.
        tap(socket(2));
        assertRejected(main);
    }

    @Test
    public void silentRingerVibratesInsteadOfSound() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // With the ringer silent the tap vibrates and the beep is not played; the SoundPool is
        // taken from the private field mSoundPool.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        MainActivity main = pickModel(1);
        SoundPool sounds = ReflectionHelpers.getField(main, "mSoundPool");
        tap(socket(1));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.beep));

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ((GridView) main.findViewById(R.id.gv_device)).getChildAt(1).performClick();
        tap(socket(1));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.beep));
    }
}
