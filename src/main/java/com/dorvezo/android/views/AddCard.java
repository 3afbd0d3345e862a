/*
 * Collects a card number and, for cards in the two Dorvezo ranges, a Dorvezo ID, then registers
 * them with the server under the logged-in email. onCreate first checks connectivity and the
 * stored login email. It then wires a text watcher that shows or hides the ID field as the card
 * number is typed. submit validates the fields, keeps the values in instance fields and sends the
 * request; handleResponse later saves those same values locally and navigates up.
 */
package com.dorvezo.android.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.HttpRequests;
import com.dorvezo.android.R;
import com.dorvezo.android.VariableModule;
import com.lib.logthisannotations.annotation.LogThis;

import org.apache.commons.lang3.StringUtils;

/* This class handles adding cardnumber with the backend server */
public class AddCard extends BaseActivity implements HttpRequests.ResponseHandler {
    private EditText cardnumber_input, dorvezo_id_input;
    /**
     * Hold the last submitted values, which handleResponse reads back when the server replies.
     */
    private String cardnumber, dorvezo_id;

    /**
     * Card numbers starting with either of these six-digit prefixes also need a Dorvezo ID, so the
     * ID field is shown only for them.
     */
    private final static String DORVEZO_BIN1 = "637738", DORVEZO_BIN2 = "612571";

    @Override
    @LogThis
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.push_in_right2, R.anim.push_in_right1);
        setContentView(R.layout.layout_add_card);

        // Without connectivity the error dialog replaces the email check; the views below are
        // still set up either way.
        if (checkInternetConnectivity(false))
            checkIfEmailIsBlank();
        else
            displayDialogAndFinish(R.string.err_connect_internet);

        cardnumber_input = findViewById(R.id.cardnumber);
        dorvezo_id_input = findViewById(R.id.dorvezo_id);

        // The watcher receives the ID field so it can toggle its visibility; the field's starting
        // visibility comes from the layout.
        cardnumber_input.addTextChangedListener(cardnumberTextWatcher(dorvezo_id_input));
        setupToolBar();
    }

    @LogThis
    public void submit(View view) {
        cardnumber = String.valueOf(cardnumber_input.getText()).trim();
        dorvezo_id = dorvezoIdFormat(String.valueOf(dorvezo_id_input.getText()).trim());
        // Each failed check appends its message and a newline, so an empty card number with a
        // visible, empty ID field shows both messages in one dialog.
        String error_msg = "";

        if (StringUtils.isEmpty(cardnumber))
            error_msg += getString(R.string.err_cardnumber_required) + "\n";

        // The ID is required only while its field is visible, that is, while the card number
        // starts with one of the two prefixes.
        if (dorvezo_id_input.getVisibility() == View.VISIBLE && StringUtils.isEmpty(dorvezo_id))
            error_msg += getString(R.string.err_dorvezo_id_required) + "\n";

        if (!StringUtils.isEmpty(error_msg))
            displayDialog(error_msg);
        else {
            VariableModule mod = VariableModule.getInstance(this);
            // On success handleResponse stores cardnumber and dorvezo_id from these fields, so they
            // must hold the submitted values until the response arrives.
            new HttpRequests(this, this).registerAddCard(this.cardnumber, this.dorvezo_id, mod.login_email);
        }
    }

    @Override
    @LogThis
    public void handleResponse(String response) {
        VariableModule.storeAddedCard(this, cardnumber, dorvezo_id);
        displayToast(R.string.success_add_card);
        NavUtils.navigateUpFromSameTask(this);
    }

    @LogThis
    static TextWatcher cardnumberTextWatcher(EditText dorvezo_id_input) {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                try {
                    // Fewer than six characters makes subSequence throw, which the catch treats as
                    // no match: typing "63773" hides the field, while "6377381" shows it.
                    String input_bin = s.subSequence(0, 6).toString();
                    if (input_bin.equals(DORVEZO_BIN1) || input_bin.equals(DORVEZO_BIN2))
                        dorvezo_id_input.setVisibility(View.VISIBLE);
                    else
                        dorvezo_id_input.setVisibility(View.GONE);
                } catch (IndexOutOfBoundsException e) {
                    dorvezo_id_input.setVisibility(View.GONE);
                }
            }
        };
    }

    @LogThis
    private void checkIfEmailIsBlank() {
        VariableModule mod = VariableModule.getInstance(this);
        // An empty stored email means submit would send no login, so the user is asked either to
        // log out and sign in again or to leave the screen.
        if (mod.login_email.isEmpty())
            runOnUiThread(() -> new AlertDialog.Builder(AddCard.this)
                    .setMessage(R.string.relogin_dialog_text)
                    .setPositiveButton(R.string.logout, (dialog, which) -> logOut())
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        NavUtils.navigateUpFromSameTask(this);
                        overridePendingTransition(R.anim.push_out_right2, R.anim.push_out_right1);
                    })
                    .show());
    }

    @LogThis
    private void logOut() {
        VariableModule.wipeStoredUserData(this);
        startActivity(new Intent(this, Login.class));
        // Finishing removes this screen, so Back from the login screen does not return to it.
        finish();
    }

    @LogThis
    static String dorvezoIdFormat(String dorvezo_id) {
        // Replaces one or more white space or dashes (or combination of both) with single dash
        return dorvezo_id.replaceAll("\\b[-\\s]+\\b", "-");
    }
}
