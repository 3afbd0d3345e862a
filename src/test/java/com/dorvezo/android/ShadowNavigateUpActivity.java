package com.dorvezo.android;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android finishes a screen that navigates up and brings up its parent; Robolectric's
 * navigateUpTo does nothing, so the tests do what Android does.
 */
@Implements(Activity.class)
public class ShadowNavigateUpActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean navigateUpTo(Intent up_intent) {
        // The parent is started before finishing, so getNextStartedActivity reports it; returning
        // true says navigation happened.
        activity.startActivity(up_intent);
        activity.finish();
        return true;
    }
}
