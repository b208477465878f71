/*
 * Drives DeviceDetailsActivity through the NfcTest helpers: details seeds both SharedPreferences
 * stores as if a socket had been read before and opens the activity on that id, then tests click,
 * tap a MeterSocket and check the views, the saved JSON and the socket's last request frame. Chart
 * tests fill one of the socket's history arrays, read ChartView's private fields by reflection and
 * match every x label to its scaled history value. Two chart tests change the JVM-wide default
 * time zone to pin the calendar date and must restore it in finally.
 */
package com.obnolin.electricitymeternfc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obnolin.electricitymeternfc.activity.DeviceDetailsActivity;
import com.obnolin.electricitymeternfc.activity.SettingActivity;
import com.obnolin.electricitymeternfc.bean.MeterDataInfo;
import com.obnolin.electricitymeternfc.widget.ChartView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import socket.MeterSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DeviceDetailsActivity: readings, charts, explanations, rename and the settings read. */
public class DetailsTest extends NfcTest {

    /**
     * Suffix of both preference keys; the rename test also uses a second id that has no saved
     * record.
     */
    private static final String ID = "12345678";

    /** A socket read before: its readings and name are saved. */
    private DeviceDetailsActivity details(int type) {
        // The activity reads the JSON under "DEVICE_INFO"+ID in NFC_BEAN and the name under
        // "DEVICE_NAME"+ID in label_data; commit writes synchronously, so both are in place before
        // the activity opens.
        MeterDataInfo saved = new MeterDataInfo();
        saved.setDeviceId(ID);
        saved.setDeviceType(type);
        saved.setVol("230.0");
        saved.setAlt("7200");
        saved.setDeviceName("客厅");
        app.getSharedPreferences("NFC_BEAN", Context.MODE_PRIVATE).edit()
                .putString("DEVICE_INFO" + ID, new Gson().toJson(saved)).commit();
        app.getSharedPreferences("label_data", Context.MODE_PRIVATE).edit()
                .putString("DEVICE_NAME" + ID, "客厅").commit();
        // pos carries the same type that was saved, so the model on screen and the stored record
        // agree.
        Intent intent = new Intent(app, DeviceDetailsActivity.class).putExtra("pos", type).putExtra("deviceId", ID);
        return open(DeviceDetailsActivity.class, intent);
    }

    /**
     * Returns the stored JSON, or an empty string when nothing was saved under ID.
     */
    private String saved() {
        return app.getSharedPreferences("NFC_BEAN", Context.MODE_PRIVATE).getString("DEVICE_INFO" + ID, "");
    }

    @Test
    public void showsSavedReadingsAndRefreshesThem() {
        DeviceDetailsActivity details = details(0);
        assertEquals(View.VISIBLE, details.findViewById(R.id.ll_device_info).getVisibility());
        assertEquals("230.0", text(details, R.id.tv_voltage));
        // The saved alt of "7200" is shown as "2", so this view is derived rather than copied from
        // the record.
        assertEquals("2", text(details, R.id.tv_all_time));
        assertEquals("客厅", text(details, R.id.tv_title));

        // Tapping the info row opens the scan sheet; the tap is answered with command 9 (byte 3 of
        // the request) and the new reading replaces the saved one.
        click(details, R.id.ll_device_info);
        assertTrue(sheetOpen());
        MeterSocket socket = socket(0);
        tap(socket);
        assertEquals(9, socket.lastRequest[3]);
        assertFalse(sheetOpen());
        assertEquals("220.5", text(details, R.id.tv_voltage));
        assertEquals("-0.95", text(details, R.id.tv_ys));
        assertEquals("8.400", text(details, R.id.tv_near_7));
        assertEquals("18.000", text(details, R.id.tv_near_15));
        // The refreshed reading is written back, and the name from the earlier record survives the
        // overwrite.
        MeterDataInfo info = new Gson().fromJson(saved(), MeterDataInfo.class);
        assertEquals("59.26", info.getAlm());
        assertEquals("客厅", info.getDeviceName());
    }

    /** Taps the chart button with the socket's history, checks each point against it and gives the x labels. */
    private List<String> chart(int button, int cmd, int[] history, int scale, boolean d15) {
        DeviceDetailsActivity details = details(0);
        MeterSocket socket = socket(0);
        // Copies into the start of the chosen array, so the reply carries exactly history.length
        // points only if the array is no longer than that.
        int[] target = cmd == 5 ? socket.hours : cmd == 6 ? socket.halfDays : socket.days;
        System.arraycopy(history, 0, target, 0, history.length);
        click(details, button);
        tap(socket);
        assertEquals(cmd, socket.lastRequest[3]);
        assertFalse(sheetOpen());
        ChartView chart = details.findViewById(R.id.chartview);
        List<String> x = ReflectionHelpers.getField(chart, "xValue");
        assertEquals(history.length, x.size());
        // Keyed by label, so each point is checked against the history value at its own position.
        Map<String, Integer> expected = new HashMap<>();
        for (int i = 0; i < x.size(); i++) {
            expected.put(x.get(i), history[i] * scale);
        }
        assertEquals(expected, ReflectionHelpers.getField(chart, "value"));
        List<Integer> y = ReflectionHelpers.getField(chart, "yValue");
        assertEquals(0, (int) y.get(0));
        assertEquals(d15, ReflectionHelpers.getField(chart, "d15"));
        return x;
    }

    /**
     * series(24, 7) gives 7, 14, up to 168; distinct values catch a point shifted to the wrong
     * label.
     */
    private static int[] series(int count, int step) {
        int[] v = new int[count];
        for (int i = 0; i < count; i++) {
            v[i] = (i + 1) * step;
        }
        return v;
    }

    @Test
    public void chart24Hours() {
        chart(R.id.tv_24h, 5, series(24, 7), 1, false);
    }

    @Test
    public void chart15Days() {
        // The 15-day chart has 30 points, two per day, with values times 10 and the d15 flag set.
        chart(R.id.tv_15d, 6, series(30, 3), 10, true);
        // on the 15th and the 10th at 06:30 the 30 half-days start in the previous month
        TimeZone zone = TimeZone.getDefault();
        try {
            for (int day : new int[]{15, 10}) {
                // Sets a UTC calendar to this month's day 15 or 10 at 06:30 and uses its distance
                // from now as a zone offset, so the local clock reads that day and time.
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long now = utc.getTimeInMillis();
                utc.set(Calendar.DATE, day);
                utc.set(Calendar.HOUR_OF_DAY, 6);
                utc.set(Calendar.MINUTE, 30);
                // a zone whose clock shows that day and time now
                TimeZone.setDefault(new SimpleTimeZone((int) (utc.getTimeInMillis() - now), "shifted"));
                // Steps back one month to get its last day; February always counts as 28.
                utc.add(Calendar.MONTH, -1);
                int last = utc.get(Calendar.MONTH) == Calendar.FEBRUARY ? 28 : utc.getActualMaximum(Calendar.DATE);
                // For day 15 after a 31-day month, first is 31 and the labels run from the 31st to
                // the 15th; for day 10 after a 30-day month, first is 25.
                int first = last - 15 + day;
                List<String> x = chart(R.id.tv_15d, 6, series(30, 3), 10, true);
                // A label joins start day, start hour, end day and end hour, e.g. "3163118" for
                // the 31st from 06 to 18.
                assertEquals(first + "6" + first + "18", x.get(0));
                // The night crossing out of the previous month's last day sits at index 1 for day
                // 15 and index 11 for day 10.
                assertEquals(last + "186", x.get(2 * (15 - day) + 1));
                assertEquals((day - 1) + "18" + day + "6", x.get(29));
            }
        } finally {
            // Puts the zone back so later tests see the real clock.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void chart30DaysEndsTodayAfterThePreviousMonth() {
        TimeZone zone = TimeZone.getDefault();
        // the labels count back into one month only: on 1 March the first day lies in January, so take a zone where it is another day
        for (String id : new String[]{"Etc/GMT+12", "Etc/GMT-14"}) {
            Calendar now = Calendar.getInstance();
            if (now.get(Calendar.MONTH) != Calendar.MARCH || now.get(Calendar.DATE) != 1) {
                break;
            }
            TimeZone.setDefault(TimeZone.getTimeZone(id));
        }
        try {
            List<String> x = chart(R.id.tv_30d, 7, series(30, 5), 10, false);
            Calendar month = Calendar.getInstance();
            // The last label is today's date.
            assertEquals(String.valueOf(month.get(Calendar.DATE)), x.get(29));
            month.set(Calendar.DATE, 1);
            month.add(Calendar.MONTH, -1);
            int lastOfPrevious = month.get(Calendar.MONTH) == Calendar.FEBRUARY ? 28 : month.getActualMaximum(Calendar.DATE);
            assertFalse(x.contains("0"));
            // Each label must be the day before the next, with the previous month's last day
            // before a "1"; ending on 10 April, the labels run from 12 March with "31" before "1".
            for (int i = 1; i < x.size(); i++) {
                int day = Integer.parseInt(x.get(i));
                assertEquals(day == 1 ? lastOfPrevious : day - 1, Integer.parseInt(x.get(i - 1)));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void shortChartReplyClosesTheSheetWithAnEmptyChart() {
        DeviceDetailsActivity details = details(0);
        MeterSocket socket = socket(0);
        // An empty history makes the reply short; the sheet still closes, and the chart falls back
        // to a single "0" point with value 0.
        socket.hours = new int[0];
        click(details, R.id.tv_24h);
        tap(socket);
        assertFalse(sheetOpen());
        Map<String, Integer> zero = new HashMap<>();
        zero.put("0", 0);
        assertEquals(zero, ReflectionHelpers.getField(details.findViewById(R.id.chartview), "value"));
    }

    @Test
    public void infoRowsExplainOverADimmedWindow() throws Exception {
        DeviceDetailsActivity details = details(0);
        // Each info icon is paired with the start of its popup text; the last entry is empty, so
        // for that row only the popup showing is checked.
        int[] rows = {R.id.iv_no_power, R.id.iv_has_power, R.id.iv_power_rate, R.id.iv_ra};
        String[] starts = {"无功功率", "有功功率", "功率因数", ""};
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) {
                waitTapGuard();
            }
            click(details, rows[i]);
            PopupWindow pop = shadowOf(details.getApplication()).getLatestPopupWindow();
            assertTrue(pop.isShowing());
            assertTrue(((TextView) pop.getContentView().findViewById(R.id.tv_toast)).getText().toString().startsWith(starts[i]));
            // While the popup shows, the window is dimmed to alpha 0.8 with FLAG_DIM_BEHIND;
            // dismissing it puts alpha back to 1.
            WindowManager.LayoutParams lp = details.getWindow().getAttributes();
            assertEquals(0.8f, lp.alpha, 0.001f);
            assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
            pop.dismiss();
            assertEquals(1f, details.getWindow().getAttributes().alpha, 0.001f);
        }
    }

    @Test
    public void renameKeepsTheNameInBothStores() {
        DeviceDetailsActivity details = details(1);
        click(details, R.id.tv_title);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming without typing leaves the title as it was.
        dialog.findViewById(R.id.tv_yes).performClick();
        assertEquals("", ShadowToast.getTextOfLatestToast());
        assertEquals("客厅", text(details, R.id.tv_title));

        click(details, R.id.tv_title);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText("书房");
        dialog.findViewById(R.id.tv_yes).performClick();
        // A new name closes the dialog and goes to the title, the saved JSON and label_data.
        assertFalse(dialog.isShowing());
        assertEquals("书房", text(details, R.id.tv_title));
        assertEquals("书房", new Gson().fromJson(saved(), MeterDataInfo.class).getDeviceName());
        assertEquals("书房", app.getSharedPreferences("label_data", Context.MODE_PRIVATE).getString("DEVICE_NAME" + ID, ""));

        // a socket whose readings were never saved keeps the name for its next read
        Intent intent = new Intent(app, DeviceDetailsActivity.class).putExtra("pos", 1).putExtra("deviceId", "87654321");
        // This id has no NFC_BEAN record, so the name can only be kept in label_data.
        DeviceDetailsActivity unread = open(DeviceDetailsActivity.class, intent);
        click(unread, R.id.tv_title);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText("厨房");
        dialog.findViewById(R.id.tv_yes).performClick();
        assertEquals("厨房", text(unread, R.id.tv_title));
        assertEquals("厨房", app.getSharedPreferences("label_data", Context.MODE_PRIVATE).getString("DEVICE_NAME87654321", ""));
    }

    @Test
    public void editReadsSettingsIntoSettingActivity() {
        DeviceDetailsActivity details = details(2);
        click(details, R.id.iv_edit);
        MeterSocket socket = socket(2);
        // The socket's settings reply carries setBits 0x80; below it shows as the backlight switch
        // off and the sw_mc switch on.
        socket.setBits = 0x80;
        tap(socket);
        // The edit read uses command 8, and byte 6 of the request is checked to be 3 for this
        // device.
        assertEquals(8, socket.lastRequest[3]);
        assertEquals(3, socket.lastRequest[6]);
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        // SettingActivity is opened with the intent the details screen started, so the figures it
        // shows arrive through that intent.
        SettingActivity setting = open(SettingActivity.class, next);
        assertEquals("2000", text(setting, R.id.tv_over_num));
        assertEquals("5", text(setting, R.id.tv_start_num));
        assertEquals("0.60", text(setting, R.id.tv_money_unit));
        assertFalse(((android.widget.Switch) setting.findViewById(R.id.sw_bg_light)).isChecked());
        assertTrue(((android.widget.Switch) setting.findViewById(R.id.sw_mc)).isChecked());
    }
}
