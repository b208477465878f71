/*
 * Tests the scan popup, the setting wheel dialog and three fragments, each hosted in a bare
 * FragmentActivity that is rebuilt before every test. `open()` adds a fragment into the activity's
 * content container, drains the looper and requires it to be resumed before returning its view.
 * The helpers read and click views inside that view. Native graphics mode makes bitmaps hold real
 * pixels, which the recolour check and the dialog drawing rely on.
 */
package com.obnolin.electricitymeternfc;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnolin.electricitymeternfc.fragment.DeviceDataFragment;
import com.obnolin.electricitymeternfc.fragment.DevicePassWordFragment;
import com.obnolin.electricitymeternfc.fragment.DeviceSetFragment;
import com.obnolin.electricitymeternfc.widget.ChartView;
import com.obnolin.electricitymeternfc.widget.GenderDialog;
import com.obnolin.electricitymeternfc.widget.ScanPopWindow;
import com.obnolin.electricitymeternfc.widget.wheel.AbstractWheelTextAdapter;
import com.obnolin.electricitymeternfc.widget.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The popup and the three fragments that no activity hosts, in a plain FragmentActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    private FragmentActivity host;

    @Before
    public void host() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private View open(Fragment fragment) {
        // `commitNow` adds the fragment synchronously, so its view exists before the looper is
        // drained and the resumed check runs.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(getMainLooper()).idle();
        assertTrue(fragment.isResumed());
        return fragment.requireView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static int resId(View root, int id) {
        // `getCreatedFromResId` reports which resource the drawable was built from, so selection
        // icons can be compared with `R.mipmap` ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scanPopWindowShowsRecolouredScanAtBottom() {
        // A one-element array lets the lambda count cancel clicks.
        int[] cancels = {0};
        ScanPopWindow pop = new ScanPopWindow(host, v -> cancels[0]++);
        pop.setText("准备读取", "请将手机靠近插座");
        View anchor = host.getWindow().getDecorView();
        pop.showPopupWindow(anchor);
        assertTrue(pop.isShowing());
        View root = pop.getContentView();
        assertEquals("准备读取", text(root, R.id.tv_scan));
        assertEquals("请将手机靠近插座", text(root, R.id.tv_explain));
        // The source image is decoded separately so each of its pixels can be compared with the
        // same pixel of the bitmap the popup shows. This needs the shown bitmap to be at least as
        // large as the source.
        Bitmap src = BitmapFactory.decodeResource(host.getResources(), R.mipmap.bg_scan);
        Bitmap shown = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.iv_pop_scan)).getDrawable()).getBitmap();
        int opaque = 0;
        for (int x = 0; x < src.getWidth(); x++) {
            for (int y = 0; y < src.getHeight(); y++) {
                // Only non-transparent source pixels are checked. Each must show colour 0x5191F2
                // once the shown pixel's alpha is masked off.
                if (Color.alpha(src.getPixel(x, y)) != 0) {
                    opaque++;
                    assertEquals(0x5191F2, shown.getPixel(x, y) & 0xFFFFFF);
                }
            }
        }
        // Without this check, a fully transparent source would let the loop pass without testing
        // anything.
        assertTrue(opaque > 0);
        click(root, R.id.tv_cancel);
        assertEquals(1, cancels[0]);

        // After `setDismiss(false)` the popup is shown again, and `forceDismiss` must still close
        // it.
        pop.setDismiss(false);
        pop.showPopupWindow(anchor);
        assertTrue(pop.isShowing());
        pop.forceDismiss();
        assertFalse(pop.isShowing());
    }

    @Test
    public void deviceDataFragmentOpensWithItsChart() {
        View root = open(new DeviceDataFragment());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_voltage).getVisibility());
        ChartView chart = root.findViewById(R.id.chartview);
        // The chart keeps its labels and values in private fields, so they are read by reflection.
        List<String> x = ReflectionHelpers.getField(chart, "xValue");
        Map<String, Integer> value = ReflectionHelpers.getField(chart, "value");
        List<Integer> y = ReflectionHelpers.getField(chart, "yValue");
        // 49 labels from "2" to "98" means a step of 2: 2 + 2 × 48 = 98.
        assertEquals(49, x.size());
        assertEquals("2", x.get(0));
        assertEquals("98", x.get(48));
        assertEquals(49, value.size());
        for (String label : x) {
            int v = value.get(label);
            // Each label has a value in [10000, 70000), below the top axis tick of 70000 asserted
            // below.
            assertTrue(v >= 10000 && v < 70000);
        }
        assertEquals(8, y.size());
        assertEquals(70000, (int) y.get(7));
    }

    @Test
    public void deviceSetFragmentEditsLightModeAndOverVoltage() {
        View root = open(new DeviceSetFragment());
        // Entering edit mode hides the edit controls and shows the light-mode editor together with
        // cancel and submit.
        click(root, R.id.tv_edit);
        int[] hidden = {R.id.tv_edit, R.id.tv_automatic_edit};
        int[] shown = {R.id.rl_light_edit, R.id.tv_cancel, R.id.tv_submit};
        for (int id : hidden) {
            assertEquals(View.GONE, root.findViewById(id).getVisibility());
        }
        for (int id : shown) {
            assertEquals(View.VISIBLE, root.findViewById(id).getVisibility());
        }
        int blue = host.getColor(R.color.color_tab_bg);
        int grey = host.getColor(R.color.color_text_edit);
        // The two light modes are exclusive. Selecting one gives it the select icon and the tab
        // colour, and the other gets the unselect icon and the grey edit colour.
        click(root, R.id.ll_all_light);
        assertEquals(R.mipmap.icon_select, resId(root, R.id.iv_all_light));
        assertEquals(R.mipmap.icon_unselect, resId(root, R.id.iv_automatic));
        assertEquals(blue, ((TextView) root.findViewById(R.id.tv_all_light)).getCurrentTextColor());
        assertEquals(grey, ((TextView) root.findViewById(R.id.tv_automatic)).getCurrentTextColor());
        click(root, R.id.ll_automatic);
        assertEquals(R.mipmap.icon_unselect, resId(root, R.id.iv_all_light));
        assertEquals(R.mipmap.icon_select, resId(root, R.id.iv_automatic));
        assertEquals(grey, ((TextView) root.findViewById(R.id.tv_all_light)).getCurrentTextColor());
        assertEquals(blue, ((TextView) root.findViewById(R.id.tv_automatic)).getCurrentTextColor());

        click(root, R.id.rl_over_ele);
        // The row click must open a `GenderDialog`; any other latest dialog fails the cast.
        GenderDialog dialog = (GenderDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the wheel reuses one measured row view for every value it draws
        View decor = dialog.getWindow().getDecorView();
        // The shown dialog has been laid out, so its decor has a size. Drawing it runs the wheel's
        // row drawing before the adapter is queried.
        Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(drawn));
        assertEquals("过电电压", ((TextView) dialog.findViewById(R.id.tv_area)).getText().toString());
        WheelView wheel = dialog.findViewById(R.id.wheelView_year);
        // The dialog opens on item 3 of 7, whose row reads "200".
        assertEquals(3, wheel.getCurrentItem());
        // the wheel's adapter draws the rows; nothing public hands it out
        AbstractWheelTextAdapter adapter = ReflectionHelpers.getField(wheel, "adapter");
        assertEquals(7, adapter.getItemsCount());
        assertEquals("200", ((TextView) adapter.getItem(3, null, null)).getText().toString());
        // OK dismisses the dialog synchronously, so no looper drain is needed before the check.
        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
        // The wheel was not moved, so the selected index stays at the preselected 3.
        assertEquals(3, dialog.getSelectedIndex());
    }

    @Test
    public void devicePassWordFragmentOpensAndKeepsItsView() {
        DevicePassWordFragment fragment = new DevicePassWordFragment();
        View root = open(fragment);
        assertTrue(root.isAttachedToWindow());
        // A detach usually destroys a fragment's view and an attach recreates it. The checks below
        // require that this fragment hands back the very same root, attached to the window again.
        host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertSame(root, fragment.requireView());
        assertTrue(root.isAttachedToWindow());
    }
}
