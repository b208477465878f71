/*
 * Tests SettingActivity, opened with the same kind of intent extras DeviceDetailsActivity passes
 * after a read. `setting()` opens the screen, and `enter()` opens a row's input dialog, types a
 * value and submits it. `assertRejected` and `assertAccepted` run `enter()` on a fresh screen and
 * check the shown value and the toast. The write and clear tests press a button, tap the socket,
 * then inspect the request it received and its changed state. The write test also reads the socket
 * back through DeviceDetailsActivity.
 */
package com.obnolin.electricitymeternfc;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import com.obnolin.electricitymeternfc.activity.DeviceDetailsActivity;
import com.obnolin.electricitymeternfc.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import socket.MeterSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SettingActivity: editing, writing and clearing the settings. */
public class SettingTest extends NfcTest {

    /** What DeviceDetailsActivity hands on after a cmd 8 read. */
    private SettingActivity setting(int type, String over, String start, String cents, String set) {
        // The setting values travel as strings. "moneyUnit" is in cents, and "cc" is always "0"
        // here.
        Intent intent = new Intent(app, SettingActivity.class).putExtra("type", type).putExtra("overRate", over)
                .putExtra("startRate", start).putExtra("moneyUnit", cents).putExtra("cc", "0").putExtra("set", set);
        return open(SettingActivity.class, intent);
    }

    private void enter(SettingActivity setting, int row, String input) {
        click(setting, row);
        // The row click has just opened this dialog, so it is the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(input);
        dialog.findViewById(R.id.tv_submit).performClick();
        // Even out-of-range input closes the dialog; only text that is no number keeps it open
        // (see `dialogsKeepTextThatIsNoNumber`).
        assertFalse(dialog.isShowing());
    }

    /** Enters input in a fresh SettingActivity's dialog and returns the value shown afterwards. */
    private String edit(int type, int row, String input, int value) {
        // Toasts are cleared so that a toast from an earlier call cannot satisfy the checks that
        // follow.
        ShadowToast.reset();
        SettingActivity setting = setting(type, "2000", "5", "60", "000000");
        enter(setting, row, input);
        return text(setting, value);
    }

    private void assertRejected(int type, int row, String input, int value, String kept) {
        assertEquals(kept, edit(type, row, input, value));
        // A rejection leaves the shown value as it was, and the latest toast's text reads as
        // empty. An acceptance raises no toast at all.
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }

    private void assertAccepted(int type, int row, String input, int value, String shown) {
        assertEquals(shown, edit(type, row, input, value));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void dialogsKeepTheirBounds() {
        // The over-voltage bound is 2500 for type 0 but 4000 for type 2. The start value allows up
        // to 1000.
        assertRejected(0, R.id.rl_over_ele, "2501", R.id.tv_over_num, "2000");
        assertAccepted(0, R.id.rl_over_ele, "2500", R.id.tv_over_num, "2500");
        assertRejected(2, R.id.rl_over_ele, "4001", R.id.tv_over_num, "2000");
        assertAccepted(2, R.id.rl_over_ele, "4000", R.id.tv_over_num, "4000");
        assertRejected(1, R.id.rl_start_ele, "1001", R.id.tv_start_num, "5");
        assertAccepted(1, R.id.rl_start_ele, "1000", R.id.tv_start_num, "1000");
        // The price must stay below 100 with two decimals: 60 cents shows as "0.60", and "99.99"
        // is the largest value taken.
        assertRejected(0, R.id.rl_moy_ele, "100", R.id.tv_money_unit, "0.60");
        assertAccepted(0, R.id.rl_moy_ele, "99.99", R.id.tv_money_unit, "99.99");
    }

    /** Text that a dialog can't read as its number is not taken: the dialog stays open, the value is kept. */
    @Test
    public void dialogsKeepTextThatIsNoNumber() {
        int[][] rows = {{0, R.id.rl_over_ele, R.id.tv_over_num}, {2, R.id.rl_over_ele, R.id.tv_over_num},
                {1, R.id.rl_start_ele, R.id.tv_start_num}, {0, R.id.rl_moy_ele, R.id.tv_money_unit}};
        String[] kept = {"2000", "2000", "5", "0.60"};
        for (int i = 0; i < rows.length; i++) {
            SettingActivity setting = setting(rows[i][0], "2000", "5", "60", "000000");
            click(setting, rows[i][1]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.et_input)).setText(i < 3 ? "99999999999" : ".");
            dialog.findViewById(R.id.tv_submit).performClick();
            assertTrue(dialog.isShowing());
            assertEquals(kept[i], text(setting, rows[i][2]));
        }
    }

    @Test
    public void writesSettingsThenReadsThemBack() throws Exception {
        MeterSocket socket = socket(0);
        SettingActivity setting = setting(0, "2000", "7", "29", "400000");
        enter(setting, R.id.rl_over_ele, "2200");
        ((Switch) setting.findViewById(R.id.sw_bg_light)).setChecked(false);
        ((Switch) setting.findViewById(R.id.sw_mc)).setChecked(true);
        // The row click inside `enter()` started the 1.5 s guard, so without this wait the edit
        // click would be ignored.
        waitTapGuard();
        click(setting, R.id.tv_edit);
        tap(socket);
        // A write request is 27 bytes with 10 at index 3, while a clear request is 12 bytes with
        // 11 there.
        assertEquals(27, socket.lastRequest.length);
        assertEquals(10, socket.lastRequest[3]);
        // The scan sheet closes once the socket has answered.
        assertFalse(sheetOpen());
        assertEquals(2200, socket.overLoadW);
        assertEquals(7, socket.startW);
        assertEquals(29, socket.priceCents);
        // This is the socket's bit value for the switch states chosen above, backlight off and the
        // `sw_mc` switch on.
        assertEquals(0x80, socket.setBits);

        Intent intent = new Intent(app, DeviceDetailsActivity.class).putExtra("pos", 0).putExtra("deviceId", "12345678");
        DeviceDetailsActivity details = open(DeviceDetailsActivity.class, intent);
        // The edit button plus a tap reads the socket. DeviceDetailsActivity then starts
        // SettingActivity, and that intent is opened here to check what came back.
        click(details, R.id.iv_edit);
        tap(socket);
        SettingActivity again = open(SettingActivity.class, shadowOf(details).getNextStartedActivity());
        assertEquals("2200", text(again, R.id.tv_over_num));
        assertEquals("7", text(again, R.id.tv_start_num));
        // The 29 cents written show again as "0.29".
        assertEquals("0.29", text(again, R.id.tv_money_unit));
        assertFalse(((Switch) again.findViewById(R.id.sw_bg_light)).isChecked());
        assertEquals(true, ((Switch) again.findViewById(R.id.sw_mc)).isChecked());
    }

    @Test
    public void clearZeroesTotalsAndHistories() {
        MeterSocket socket = socket(1);
        // Non-zero history entries and a non-default over-load value make the clear's effect
        // visible.
        socket.hours[23] = 50;
        socket.days[0] = 9;
        socket.overLoadW = 1500;
        SettingActivity setting = setting(1, "1500", "5", "60", "400000");
        click(setting, R.id.tv_clear);
        tap(socket);
        assertEquals(12, socket.lastRequest.length);
        assertEquals(11, socket.lastRequest[3]);
        assertFalse(sheetOpen());
        assertEquals(0, socket.kWhX1000 + socket.moneyX100 + socket.seconds + socket.n24 + socket.n30);
        assertEquals(0, socket.hours[23] + socket.days[0]);
        // The clear sets the over-load value back to 2000, the value the socket was built with
        // before this test changed it to 1500.
        assertEquals(2000, socket.overLoadW);
    }
}
