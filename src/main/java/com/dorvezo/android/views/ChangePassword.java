/*
 * Lets a logged-in user change their password. The three fields are checked locally, then the
 * current and new passwords are sent to the server along with the selected card number. A success
 * reply shows a toast and navigates up.
 */
package com.dorvezo.android.views;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.EditText;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.HttpRequests;
import com.dorvezo.android.R;
import com.dorvezo.android.VariableModule;
import com.lib.logthisannotations.annotation.LogThis;

import org.apache.commons.lang3.StringUtils;

/* This class handles user's request to change their Dorvezo password
 */
public class ChangePassword extends BaseActivity implements HttpRequests.ResponseHandler {
    EditText current_password_input, new_password_input, confirm_new_password_input;
    /**
     * Start empty and are replaced with the field text on each submit.
     */
    String current_password = "", new_password = "", confirm_new_password = "";

    @Override
    @LogThis
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.push_in_right2, R.anim.push_in_right1);
        setContentView(R.layout.layout_change_password);

        setupToolBar();
        current_password_input = findViewById(R.id.current_password);
        new_password_input = findViewById(R.id.new_password);
        confirm_new_password_input = findViewById(R.id.confirm_new_password);
    }

    @Override
    @LogThis
    public void onResume() {
        super.onResume();

        // Checked on every resume, not only on creation, so returning to the screen without a
        // connection also shows the error.
        if (!checkInternetConnectivity(false))
            displayDialogAndFinish(R.string.err_connect_internet);
    }

    @LogThis
    public void submit(View view) {
        VariableModule mod = VariableModule.getInstance(this);
        // Passwords are taken exactly as typed, with no trimming, so surrounding spaces count.
        current_password = String.valueOf(current_password_input.getText());
        new_password = String.valueOf(new_password_input.getText());
        confirm_new_password = String.valueOf(confirm_new_password_input.getText());

        // Empty fields are reported before a mismatch; the request is sent only when all three are
        // filled and the two new entries are equal.
        if (StringUtils.isEmpty(current_password) || StringUtils.isEmpty(new_password) ||
                StringUtils.isEmpty(confirm_new_password))
            displayDialog(R.string.err_missing_fields);
        else if (!StringUtils.equals(new_password, confirm_new_password))
            displayDialog(R.string.err_passwords_dont_match);
        else
            new HttpRequests(this, this).changePassword(current_password, new_password,
                    mod.cardnumber());
    }

    @Override
    @LogThis
    public void handleResponse(String response) {
        displayToast(R.string.successfully_updated_password);
        NavUtils.navigateUpFromSameTask(this);
    }
}
