/*
 * Backs the profile tab. On each resume it shows the user's trimmed first and last name from
 * VariableModule, and it routes the account details, change password and logout buttons through
 * one click handler. Logout wipes stored user data, opens Login and finishes the host activity.
 */
package com.dorvezo.android.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvezo.android.R;
import com.dorvezo.android.VariableModule;
import com.lib.logthisannotations.annotation.LogThis;

import org.apache.commons.lang3.StringUtils;

public class Profile extends Fragment implements View.OnClickListener {

	/**
	 * Bound in setup so onResume can refresh it.
	 */
	TextView name;

	@LogThis
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_profile, container, false);
		setup(view);
		return view;
	}

	@LogThis
	@Override
	public void onResume() {
		super.onResume();
		// Reading the name on every resume rather than once in onCreateView means changes stored
		// in VariableModule while another screen was open show up on return.
		displayName();
	}

	@LogThis
	private void setup(View view) {

		ImageButton account_details_button = view.findViewById(R.id.account_details_button);
		account_details_button.setOnClickListener(this);

		ImageButton change_password_button = view.findViewById(R.id.change_password_button);
		change_password_button.setOnClickListener(this);

		Button logout_button = view.findViewById(R.id.logout_button);
		logout_button.setOnClickListener(this);

		name = view.findViewById(R.id.name);
	}

	@LogThis
	private void displayName() {
		VariableModule mod = VariableModule.getInstance(getActivity());
		// Each part is trimmed separately and joined with one space. For example, " Ana " and "Lee
		// " display as "Ana Lee".
		name.setText(StringUtils.trim(mod.first_name) +" "+ StringUtils.trim(mod.last_name));
	}

	@LogThis
	@Override
	public void onClick(View view) {
		// Any id other than the three wired in setup is ignored.
		switch(view.getId()){
			case R.id.account_details_button:
				accountDetails();
				break;
			case R.id.change_password_button:
				changePassword();
				break;
			case R.id.logout_button:
				logOut();
				break;
		}
	}

	@LogThis
	public void accountDetails() {
		startActivity(new Intent(getContext(), AccountDetails.class));
	}

	@LogThis
	public void changePassword() {
		startActivity(new Intent(getContext(), ChangePassword.class));
	}

	@LogThis
	private void logOut() {
		// Stored data is wiped before Login starts.
		VariableModule.wipeStoredUserData(getActivity());
		startActivity(new Intent(getContext(), Login.class));
		// Finishing the host activity keeps the back button from returning to the profile of the
		// user who just logged out.
		getActivity().finish();
	}
}
