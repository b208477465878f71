/*
 * Shows the about screen from a fixed layout; its only behaviour is the back icon, which finishes
 * the activity and returns to the screen that started it.
 */
package com.obnolin.electricitymeternfc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.obnolin.electricitymeternfc.R;

/**
 * 关于我们
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
