/*
 * Shows the static terms layout with the same slide-in transition and toolbar as the other
 * screens. It makes no server calls and adds no behaviour to the base activity.
 */
package com.dorvezo.android.views;

import android.os.Bundle;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.R;
import com.lib.logthisannotations.annotation.LogThis;

/* This class displays the terms and conditions
 */
public class TermsAndConditions extends BaseActivity {
    @Override
    @LogThis
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.push_in_right2, R.anim.push_in_right1);
        setContentView(R.layout.layout_terms_and_conditions);
        setupToolBar();
    }
}
