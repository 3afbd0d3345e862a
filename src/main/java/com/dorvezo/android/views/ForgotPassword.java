/*
 * Asks the server to start a password reset for an entered email; on success it shows a dialog
 * telling the user to check their email and then finishes.
 */
package com.dorvezo.android.views;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.HttpRequests;
import com.dorvezo.android.R;
import com.lib.logthisannotations.annotation.LogThis;

import org.apache.commons.lang3.StringUtils;

/* This class handles a user forgetting their Dorvezo password
 */
public class ForgotPassword extends BaseActivity implements HttpRequests.ResponseHandler {
    EditText email;
    String email_input, error_msg;

    @Override
    @LogThis
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.push_in_right2, R.anim.push_in_right1);
        setContentView(R.layout.layout_forgot_password);

        setupToolBar();
        email = findViewById(R.id.email);
    }

    @LogThis
    public void submit(View view) {
        // When the connectivity check fails, submit does nothing further here.
        if (checkInternetConnectivity(true)) {
            // The email is sent untrimmed, so a field holding only spaces passes the empty check.
            email_input = email.getText().toString();
            // Reset on each submit so earlier messages do not accumulate.
            error_msg = "";

            if (StringUtils.isEmpty(email_input))
                error_msg += getString(R.string.err_email_required) + "\n";

            if (!StringUtils.isEmpty(error_msg))
                displayDialog(error_msg);
            else
                new HttpRequests(this, this).forgotPassword(email_input);
        }
    }

    @Override
    @LogThis
    public void handleResponse(String response) {
        displayDialogAndFinish(R.string.check_email_for_instructions);
    }
}
