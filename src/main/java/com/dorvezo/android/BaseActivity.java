package com.dorvezo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.lib.logthisannotations.annotation.LogThis;

/**
 * Base of the pager and of every screen: the toolbar, the connectivity check, and the dialog, toast
 * and server error helpers. Server callbacks may arrive off the UI thread, so the helpers post what
 * they show to it.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Call after setContentView, since the toolbar is looked up in the layout now showing.
     */
    @LogThis
    public void setupToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Screens with a parent in the manifest show the Up arrow; AppCompat then navigates to it.
        if (NavUtils.getParentActivityName(this) != null) {
            // Only screens that name a parent get the Up arrow; the pager and other top screens
            // get none.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Whether a network is connected. When it is not and show_error is true, err_connect_internet
     * is shown.
     */
    @LogThis
    public boolean checkInternetConnectivity(boolean show_error) {
        ConnectivityManager connectivity_manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, and that counts as not
        // connected.
        NetworkInfo network_info = connectivity_manager.getActiveNetworkInfo();
        boolean connected = network_info != null && network_info.isConnected();
        if (!connected && show_error) {
            displayDialog(R.string.err_connect_internet);
        }
        return connected;
    }

    @LogThis
    public void displayDialog(String message) {
        // Each call builds and shows its own dialog, so two calls in a row stack two dialogs.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    @LogThis
    public void displayDialog(int message_id) {
        displayDialog(getString(message_id));
    }

    /**
     * The screen closes once the user dismisses the dialog.
     */
    @LogThis
    public void displayDialogAndFinish(int message_id) {
        // The listener fires on any dismissal, so back or a touch outside also finishes the
        // screen.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setMessage(message_id)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> finish())
                .show());
    }

    @LogThis
    public void displayToast(int message_id) {
        runOnUiThread(() -> Toast.makeText(this, message_id, Toast.LENGTH_SHORT).show());
    }

    /**
     * Shows the message for a server error code; an empty code (no answer) gives the generic one.
     */
    @LogThis
    public void handleError(String error) {
        // HttpRequests calls this on the UI thread already, so runOnUiThread shows the dialog at
        // once rather than posting it.
        displayDialog(ViewHelper.getAPIErrorMessage(error));
    }
}
