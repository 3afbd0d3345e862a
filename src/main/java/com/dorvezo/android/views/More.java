/*
 * Backs the "more" tab, wiring the how-it-works, terms and support buttons to one click handler
 * and showing a version label on each resume. Support opens either an email draft or a web page,
 * depending on whether the support_url resource begins with "mailto:".
 */
package com.dorvezo.android.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvezo.android.R;
import com.lib.logthisannotations.annotation.LogThis;

public class More extends Fragment implements View.OnClickListener {

	/**
	 * Bound in setup during onCreateView, so onResume can fill it without another lookup.
	 */
	TextView version_number;

	@LogThis
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_more, container, false);
		setup(view);
		return view;
	}

	@LogThis
	@Override
	public void onResume() {
		super.onResume();
		displayVersionNumber();
	}

	@LogThis
	private void setup(View view) {
		ImageButton how_it_works_button = view.findViewById(R.id.how_it_works_button);
		how_it_works_button.setOnClickListener(this);

		ImageButton terms_and_conditions_button = view.findViewById(R.id.terms_and_conditions_button);
		terms_and_conditions_button.setOnClickListener(this);

		ImageButton support_button = view.findViewById(R.id.support_button);
		support_button.setOnClickListener(this);

		version_number = view.findViewById(R.id.version_number);
	}

	@LogThis
	private void displayVersionNumber() {
		// The version text is the localized label followed by the fixed string " 1.0.0".
		String version_number_string = getString(R.string.version) + " 1.0.0";
		version_number.setText(version_number_string);
	}

	@Override
	public void onClick(View view) {
		// Clicks from views with any other id fall through and do nothing.
		switch(view.getId()){
			case R.id.how_it_works_button:
				howItWorks();
				break;
			case R.id.terms_and_conditions_button:
				termsAndConditions();
				break;
			case R.id.support_button:
				support();
				break;
		}
	}

	@LogThis
	public void howItWorks() {
		startActivity(new Intent(getContext(), HowItWorks.class));
	}

	@LogThis
	public void termsAndConditions() {
		startActivity(new Intent(getContext(), TermsAndConditions.class));
	}

	@LogThis
	public void support() {
		// The same resource serves both cases. A "mailto:" value goes to the email path, and any
		// other value is opened as a URI with ACTION_VIEW.
		if(getString(R.string.support_url).startsWith("mailto:")) {
			openSupportEmail();
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url))));
		}
	}

	@LogThis
	private void openSupportEmail() {
		Intent email_intent = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a bare mailto URI limits the chooser to email apps. The address
		// itself travels in EXTRA_EMAIL.
		email_intent.setData(Uri.parse("mailto:"));

		// Strip the "mailto:" prefix to get the address
		String[] recipient = {getString(R.string.support_url).substring(7)};

		email_intent.putExtra(Intent.EXTRA_EMAIL, recipient);
		email_intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
		// Starts the intent only if some app can handle it. With no email app installed, the tap
		// silently does nothing instead of throwing ActivityNotFoundException.
		if (email_intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(email_intent);
		}
	}
}
