/*
 * Shows the management screen for the current card. On each resume it reads the card number and
 * account flags from VariableModule, prints the prettified number and decides whether the transfer
 * and remove actions are usable. Transfer opens TransferFunds for a result, and a FINISH result
 * sends the user up the task. Remove asks for confirmation, then sends the remove request. A
 * success reply, or a CardNotActive error, deletes the card locally, shows a toast and navigates
 * up.
 */
package com.dorvezo.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.HttpRequests;
import com.dorvezo.android.R;
import com.dorvezo.android.VariableModule;
import com.dorvezo.android.ViewHelper;
import com.lib.logthisannotations.annotation.LogThis;

public class Manage extends BaseActivity implements HttpRequests.ResponseHandler {

	/**
	 * Tags the TransferFunds launch so onActivityResult only reacts to that screen's reply.
	 */
	private static final int REQUEST_CODE = 1;

	/**
	 * Refreshed by setup on each resume and read later by the remove request and by
	 * handleResponse, so both act on the card shown.
	 */
	private String cardnumber;

	@LogThis
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_in_right2, R.anim.push_in_right1);
		setContentView(R.layout.layout_manage);

		setupToolBar();
	}

	@LogThis
	@Override
	public void onResume() {
		super.onResume();
		setup();
	}

	@LogThis
	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		// All four checks must hold, so a cancelled transfer or a result without the FINISH extra
		// leaves the user here.
		if(data != null && data.hasExtra("FINISH") && request_code == REQUEST_CODE && result_code == Activity.RESULT_OK) {
			NavUtils.navigateUpFromSameTask(this);
		}
	}

	@LogThis
	private void setup() {
		VariableModule mod = VariableModule.getInstance(this);
		cardnumber = mod.cardnumber();

		TextView header_text = findViewById(R.id.manage_card_text);
		header_text.setText(ViewHelper.cardnumberPrettify(cardnumber));

		ImageButton transfer_funds_button = findViewById(R.id.transfer_funds_button);
		TextView transfer_funds_label = findViewById(R.id.transfer_funds_label);
		ImageButton remove_card_button = findViewById(R.id.remove_card_button);
		TextView remove_card_label = findViewById(R.id.remove_card_label);

		// Both buttons start enabled on every pass, so one greyed on an earlier pass comes back
		// once its rule no longer applies.
		transfer_funds_button.setEnabled(true);
		transfer_funds_label.setTextColor(ContextCompat.getColor(this, android.R.color.black));
		remove_card_button.setEnabled(true);
		remove_card_label.setTextColor(ContextCompat.getColor(this, android.R.color.black));

		// The four rules only ever disable. Remove stays enabled only for a non-primary card with
		// a zero balance. Transfer stays enabled only when there is more than one card and the
		// balance is not zero. For example, a second card holding funds can transfer but not be
		// removed.
		if(mod.isSingleCard()) {
			transfer_funds_button.setEnabled(false);
			transfer_funds_label.setTextColor(ContextCompat.getColor(this, R.color.grey));
		}

		if(mod.isPrimaryCard()) {
			remove_card_button.setEnabled(false);
			remove_card_label.setTextColor(ContextCompat.getColor(this, R.color.grey));
		}

		if(mod.isBalanceZero()) {
			transfer_funds_button.setEnabled(false);
			transfer_funds_label.setTextColor(ContextCompat.getColor(this, R.color.grey));
		}

		if(!mod.isBalanceZero()) {
			remove_card_button.setEnabled(false);
			remove_card_label.setTextColor(ContextCompat.getColor(this, R.color.grey));
		}
	}

	@LogThis
	public void transferFunds(View view) {
		Intent transfer_intent = new Intent(this, TransferFunds.class);
		startActivityForResult(transfer_intent, REQUEST_CODE);
	}

	@LogThis
	public void removeCard(View view) {
		// Without connectivity no dialog is shown and nothing is sent.
		if (checkInternetConnectivity(true)) {
			runOnUiThread(() -> new AlertDialog.Builder(this)
					.setMessage(R.string.are_you_sure_remove)
					.setPositiveButton(R.string.remove_card, (dialog, which) -> new HttpRequests(this, this).removeCard(cardnumber))
					.setNegativeButton(R.string.cancel, (dialog, which) -> { })
					.show());
		}
	}

	@LogThis
	@Override
	public void handleResponse(String response) {
		// Clears the card stored on the device before leaving, so the parent screen no longer
		// lists it.
		VariableModule.removeCard(this, cardnumber);
		displayToast(R.string.success_remove_card);
		NavUtils.navigateUpFromSameTask(this);
	}

	@LogThis
	@Override
	public void handleError(String error) {
		// The server reporting the card as not active is handled the same as a successful removal.
		// The null response is never read by handleResponse.
		if ("CardNotActive".equals(error)) {
			handleResponse(null);
		} else {
			super.handleError(error);
		}
	}
}
