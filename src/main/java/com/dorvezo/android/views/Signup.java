/*
 * Collects card number, Dorvezo ID, email and password, checks them locally and sends the signup
 * request only when every check passes. AddCard's card number watcher drives the ID field's
 * visibility, and submit reads that visibility to decide whether the ID is required. The success
 * answer shows a dialog that closes the screen. Server errors go to the base class's handleError
 * and leave the screen open.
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

/* This class signs up a new user with a card they hold, an email and a password */
public class Signup extends BaseActivity implements HttpRequests.ResponseHandler {
    /**
     * Looked up once in onCreate, which must run before submit reads them.
     */
    private EditText cardnumber_input, dorvezo_id_input, email_input, password_input, confirm_password_input;

    @Override
    @LogThis
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.push_in_right2, R.anim.push_in_right1);
        setContentView(R.layout.layout_signup);
        setupToolBar();

        cardnumber_input = findViewById(R.id.cardnumber);
        dorvezo_id_input = findViewById(R.id.dorvezo_id);
        email_input = findViewById(R.id.email);
        password_input = findViewById(R.id.password);
        confirm_password_input = findViewById(R.id.confirm_password);

        // The Dorvezo ID field is shown, and then required, for the same card prefixes as AddCard.
        cardnumber_input.addTextChangedListener(AddCard.cardnumberTextWatcher(dorvezo_id_input));
    }

    @LogThis
    public void submit(View view) {
        // Passing true makes the check show the connection dialog itself, so an offline submit
        // reports nothing else.
        if (checkInternetConnectivity(true)) {
            String cardnumber = String.valueOf(cardnumber_input.getText()).trim();
            // The ID is trimmed and formatted by AddCard before the empty check, so the check sees
            // the formatted text.
            String dorvezo_id = AddCard.dorvezoIdFormat(String.valueOf(dorvezo_id_input.getText()).trim());
            String email = String.valueOf(email_input.getText()).trim();
            // The password is not trimmed: surrounding spaces are part of it and must also be in
            // the confirmation.
            String password = String.valueOf(password_input.getText());
            String error_msg = "";

            // Every invalid field is named in one dialog, as in Login.
            if (StringUtils.isEmpty(cardnumber))
                error_msg += getString(R.string.err_cardnumber_required) + "\n";
            // A hidden ID field is not required, yet its formatted text is still sent.
            if (dorvezo_id_input.getVisibility() == View.VISIBLE && StringUtils.isEmpty(dorvezo_id))
                error_msg += getString(R.string.err_dorvezo_id_required) + "\n";
            if (StringUtils.isEmpty(email))
                error_msg += getString(R.string.err_email_required) + "\n";
            // The confirmation is compared only for a non-empty password, so an empty one reports
            // only the required message.
            if (StringUtils.isEmpty(password))
                error_msg += getString(R.string.err_password_required) + "\n";
            else if (!StringUtils.equals(password, String.valueOf(confirm_password_input.getText())))
                error_msg += getString(R.string.err_passwords_dont_match) + "\n";

            // chomp drops the newline after the last message, so two errors give "A\nB" rather
            // than "A\nB\n".
            if (!StringUtils.isEmpty(error_msg))
                displayDialog(StringUtils.chomp(error_msg));
            else
                new HttpRequests(this, this).registerUser(cardnumber, dorvezo_id, email, password);
        }
    }

    /**
     * Any 2xx body counts as success; its content is not read.
     */
    @Override
    @LogThis
    public void handleResponse(String response) {
        // Back to Login, where the new email and password log in.
        displayDialogAndFinish(R.string.signup_successful);
    }
}
