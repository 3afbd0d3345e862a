/*
 * Shows a static explanation screen: it plays the slide-in transition, loads the how-it-works
 * layout and sets up the toolbar, with no other behaviour.
 */
package com.dorvezo.android.views;

import android.os.Bundle;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.R;
import com.lib.logthisannotations.annotation.LogThis;

/* This class displays how the app works
 */
public class HowItWorks extends BaseActivity {
    @Override
    @LogThis
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.push_in_right2, R.anim.push_in_right1);
        setContentView(R.layout.layout_how_it_works);
        setupToolBar();
    }
}
