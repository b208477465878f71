package com.obnolin.electricitymeternfc;

import android.app.Dialog;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.obnolin.electricitymeternfc.activity.MainActivity;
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

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private Fragment shown(MainActivity activity) {
        Fragment visible = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertEquals("one tab at a time", null, visible);
                visible = f;
            }
        }
        return visible;
    }

    @Test
    public void firstStartShowsAgreementUntilAgreed() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog && dialog.isShowing());
        dialog.findViewById(R.id.tv_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("NFC_data", Context.MODE_PRIVATE)
                .getBoolean("FIRST_RULE", false));

        ShadowDialog.reset();
        start();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void disagreeClosesTheApp() {
        MainActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_disagree).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsSwitchContent() {
        MainActivity activity = start();
        assertTrue(shown(activity) instanceof HomeFragment);
        activity.findViewById(R.id.rb_save_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(activity) instanceof SavedFragment);
        activity.findViewById(R.id.rb_mine_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(activity) instanceof MineFragment);
        activity.findViewById(R.id.rb_home_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(activity) instanceof HomeFragment);
    }
}
