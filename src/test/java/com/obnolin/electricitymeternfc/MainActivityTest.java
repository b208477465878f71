/*
 * Covers MainActivity apart from NFC reads: the first-start agreement dialog, the bottom tabs, the
 * carousel, the device grid with NFC missing or off, the saved list, the Mine page and
 * WebViewActivity. start builds the activity and idles the main looper so posted work has run;
 * agreed first stores FIRST_RULE so the dialog is skipped. Each link is checked through the next
 * started intent, and in-app pages through assertWeb with their url and title extras.
 */
package com.obnolin.electricitymeternfc;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.obnolin.electricitymeternfc.activity.AboutActivity;
import com.obnolin.electricitymeternfc.activity.DeviceDetailsActivity;
import com.obnolin.electricitymeternfc.activity.MainActivity;
import com.obnolin.electricitymeternfc.activity.WebViewActivity;
import com.obnolin.electricitymeternfc.bean.MeterDataInfo;
import com.obnolin.electricitymeternfc.fragment.HomeFragment;
import com.obnolin.electricitymeternfc.fragment.MineFragment;
import com.obnolin.electricitymeternfc.fragment.SavedFragment;
import com.obnolin.electricitymeternfc.widget.AgreementDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.obnolin.electricitymeternfc.NfcTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity, its tabs and what they open. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs posted messages, so dialogs and fragments shown after setup exist before any
        // assertion.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private MainActivity agreed() {
        // FIRST_RULE true in NFC_data is what the agree button stores, so start opens straight to
        // the tabs.
        app.getSharedPreferences("NFC_data", Context.MODE_PRIVATE).edit().putBoolean("FIRST_RULE", true).commit();
        return start();
    }

    /**
     * Returns the one visible fragment, or null when none is; a second visible fragment fails the
     * assertion.
     */
    private static Fragment shown(MainActivity activity) {
        Fragment visible = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertNull("one tab at a time", visible);
                visible = f;
            }
        }
        return visible;
    }

    private static void assertWeb(Intent intent, String url, String title) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(title, intent.getStringExtra("title"));
    }

    @Test
    public void firstStartShowsAgreementWithItsPagesUntilAgreed() throws Exception {
        MainActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog && dialog.isShowing());
        dialog.findViewById(R.id.tv_agreement).performClick();
        // Each link starts WebViewActivity with url and title extras while the dialog stays open.
        assertWeb(shadowOf(activity).getNextStartedActivity(), "file:///android_asset/yonghuxieyi.html", "用户协议");
        dialog.findViewById(R.id.tv_rule).performClick();
        assertWeb(shadowOf(activity).getNextStartedActivity(), "file:///android_asset/yinsixieyinfc.html", "隐私协议");
        // AssetManager.open throws if a file is absent, so these two calls prove the pages the
        // links name are packaged.
        app.getAssets().open("yonghuxieyi.html").close();
        app.getAssets().open("yinsixieyinfc.html").close();

        dialog.findViewById(R.id.tv_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(app.getSharedPreferences("NFC_data", Context.MODE_PRIVATE).getBoolean("FIRST_RULE", false));
        // Clearing the recorded dialog means null after the second start proves no dialog was
        // shown.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void disagreeClosesTheApp() {
        MainActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_disagree).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsSwitchContent() {
        MainActivity activity = agreed();
        assertTrue(shown(activity) instanceof HomeFragment);
        click(activity, R.id.rb_save_btn);
        assertTrue(shown(activity) instanceof SavedFragment);
        click(activity, R.id.rb_mine_btn);
        assertTrue(shown(activity) instanceof MineFragment);
        click(activity, R.id.rb_home_btn);
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    /**
     * Pager children are not ordered by item, so the page on screen is the child whose left edge
     * equals the pager's scroll offset; with none, the test fails.
     */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    @Test
    public void carouselPagesOpenShopOrSite() {
        MainActivity activity = agreed();
        ViewGroup carousel = (ViewGroup) shown(activity).getChildFragmentManager().findFragmentById(R.id.fragment_ad).getView();
        ViewPager pager = (ViewPager) carousel.getChildAt(0);
        ViewGroup dots = (ViewGroup) carousel.getChildAt(1);
        // Six adapter pages against four dots: item 2 selects dot 1, so a dot index is not an item
        // index.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());
        currentPage(pager).performClick();
        assertWeb(shadowOf(activity).getNextStartedActivity(), "https://shop.company.example/", "公司商城");

        pager.setCurrentItem(2, false);
        // Idling lets the page change reach the dots before they are checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());
        currentPage(pager).performClick();
        assertWeb(shadowOf(activity).getNextStartedActivity(), "http://www.company.example/", "公司官网");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_more_device).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_ad).getVisibility());
    }

    @Test
    public void gridWithoutNfcShowsAToast() {
        MainActivity activity = agreed();
        GridView grid = activity.findViewById(R.id.gv_device);
        // Three models are shown; the third has its own model label.
        assertEquals(3, grid.getChildCount());
        assertEquals("P26A-16N", ((TextView) grid.getChildAt(2).findViewById(R.id.tv_meter_type)).getText().toString());
        // Reset so the toast checked is the one from this click.
        ShadowToast.reset();
        grid.getChildAt(0).performClick();
        assertEquals("手机不支持NFC功能", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void gridWithNfcOffOpensSettingsThenTheScanSheet() {
        // NFC hardware and the feature are present, but the adapter is off, so the click toasts
        // and opens the NFC settings screen instead of the sheet.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity activity = agreed();
        GridView grid = activity.findViewById(R.id.gv_device);
        grid.getChildAt(1).performClick();
        assertEquals("请在系统设置中先启用NFC功能", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the adapter is on, the same click opens the scan sheet, and cancel closes it.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        grid.getChildAt(1).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.tv_cancel).performClick();
        assertFalse(sheet.isShowing());
    }

    /**
     * Writes only the NFC_BEAN record, which is what the saved list counts.
     */
    private void save(String id, int type, String name) {
        MeterDataInfo info = new MeterDataInfo();
        info.setDeviceId(id);
        info.setDeviceType(type);
        info.setDeviceName(name);
        app.getSharedPreferences("NFC_BEAN", Context.MODE_PRIVATE).edit()
                .putString("DEVICE_INFO" + id, new Gson().toJson(info)).commit();
    }

    @Test
    public void savedListsEverySocketAndOpensItsDetails() {
        MainActivity activity = agreed();
        click(activity, R.id.rb_save_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_no_data).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lv_device_list).getVisibility());

        save("AABBCCDD", 2, null);
        save("11223344", 0, "客厅");
        // Switching away and back makes the list show again after the two records were written.
        click(activity, R.id.rb_home_btn);
        click(activity, R.id.rb_save_btn);
        ListView list = activity.findViewById(R.id.lv_device_list);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_no_data).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Row order is not fixed, so each row is matched by its name: the unnamed one shows the
        // placeholder and the type 2 model, the named one the type 0 model.
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString();
            String model = ((TextView) row.findViewById(R.id.tv_device_details)).getText().toString();
            assertTrue(name + model, name.equals("设备未命名") ? model.equals("计量插座(P26A-16N)")
                    : name.equals("客厅") && model.equals("计量插座(P26A-10N)"));
            // An item click starts the details screen with that record's id and its type as pos.
            list.performItemClick(row, i, i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(DeviceDetailsActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(name.equals("客厅") ? "11223344" : "AABBCCDD", intent.getStringExtra("deviceId"));
            assertEquals(name.equals("客厅") ? 0 : 2, intent.getIntExtra("pos", -1));
        }
    }

    @Test
    public void mineOpensAboutCallShopAndPrivacy() {
        MainActivity activity = agreed();
        click(activity, R.id.rb_mine_btn);
        click(activity, R.id.rl_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(shadowOf(page.getWindow().getDecorView()).innerText().contains(app.getString(R.string.app_name)));
        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());

        // Without permission the first click only requests CALL_PHONE; after the grant the second
        // click starts ACTION_CALL with the number.
        click(activity, R.id.tv_call_me);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).grantPermissions(Manifest.permission.CALL_PHONE);
        click(activity, R.id.tv_call_me);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:000-00000000"), call.getData());

        // The shop opens through ACTION_VIEW in an outside app rather than in WebViewActivity.
        click(activity, R.id.rl_shop);
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(Uri.parse("https://shop.company.example/"), shop.getData());

        click(activity, R.id.rl_ys);
        assertWeb(shadowOf(activity).getNextStartedActivity(), "file:///android_asset/yinsixieyinfc.html", "隐私协议");
    }

    @Test
    public void webViewShowsUrlUnderTitleWithBack() {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", "file:///android_asset/yonghuxieyi.html")
                .putExtra("title", "用户协议");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        // The page loads the url extra under the title extra, and back finishes the activity.
        assertEquals("file:///android_asset/yonghuxieyi.html", shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        web.findViewById(R.id.iv_back).performClick();
        assertTrue(web.isFinishing());
    }
}
