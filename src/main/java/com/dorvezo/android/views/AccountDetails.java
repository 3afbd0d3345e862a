/*
 * Shows the user's profile data held in VariableModule in a read-only layout and lets the user
 * switch to an edit layout, validate the entries and send them to the server. onResume looks up
 * the views and fills both layouts. The toolbar edit item calls edit_mode, while the submit item
 * or a bound click calls submit, which copies the inputs into fields, checks them with
 * clientSideValidate and validateBirthdate, and sends updateUserProfile through HttpRequests. The
 * server reply arrives in handleResponse, which stores the returned profile, refreshes the read
 * views and returns to read mode. The menu items must exist before either mode switch runs.
 */
package com.dorvezo.android.views;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvezo.android.BaseActivity;
import com.dorvezo.android.HttpRequests;
import com.dorvezo.android.R;
import com.dorvezo.android.VariableModule;
import com.lib.logthisannotations.annotation.LogThis;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountDetails extends BaseActivity implements HttpRequests.ResponseHandler {
	/**
	 * Any of these characters in a year, month or day part makes the birthdate invalid;
	 * validateBirthdate checks each split part against them with containsAny.
	 */
	public static final String ALL_CHARS_INVALID_IN_DATES = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~!@#$%^&*()_+={}[]|<>,.~`?;:\"'";
	public static final int MAX_DAYS_IN_A_MONTH = 31;
	public static final int LENGTH_OF_FEBRUARY_ON_COMMON_YEAR = 28;
	public static final int LENGTH_OF_FEBRUARY_ON_LEAP_YEAR = 29;
	/**
	 * Birth years are accepted only from the current year minus MAXIMUM_ALLOWED_AGE up to the
	 * current year minus MINIMUM_ALLOWED_AGE, both ends inclusive.
	 */
	public static final int MINIMUM_ALLOWED_AGE = 2;
	public static final int MAXIMUM_ALLOWED_AGE = 200;
	public static final int LENGTH_OF_JANUARY = 31;
	public static final int LENGTH_OF_MARCH = 31;
	public static final int LENGTH_OF_APRIL = 30;
	public static final int LENGTH_OF_MAY = 31;
	public static final int LENGTH_OF_JUNE = 30;
	public static final int LENGTH_OF_JULY = 31;
	public static final int LENGTH_OF_AUGUST = 31;
	public static final int LENGTH_OF_SEPTEMBER = 30;
	public static final int LENGTH_OF_OCTOBER = 31;
	public static final int LENGTH_OF_NOVEMBER = 30;
	public static final int LENGTH_OF_DECEMBER = 31;
	/**
	 * Only 10- or 11-digit cellphone numbers, or an empty one, pass validation and can be
	 * formatted by prepCellNumberForSubmit and cellphoneNumberDecorator.
	 */
	public static final int VALID_PHONE_NUMBER_SIZE_11 = 11;
	public static final int VALID_PHONE_NUMBER_SIZE_10 = 10;
	public static final int MONTHS_IN_A_YEAR = 12;
	public static final int MONTHS_IN_A_YEAR_MINUS_ONE = 11;
	private EditText first_name_input;
	private EditText last_name_input;
	private EditText cellphone_number_input;
	private EditText birthdate_input;
	private CheckBox may_contact_by_email_checkbox;
	private MenuItem submit;
	private MenuItem edit;
	/**
	 * Trimmed copies of the inputs, filled by getUserDataFromUI before validation;
	 * validateBirthdate may replace birthdate with a zero-padded form, which is what submit sends.
	 */
	private String first_name = "";
	private String last_name = "";
	private String birthdate = "";
	private String cellphone_number = "";
	/**
	 * Set by edit_mode and read_mode, and read by onBackPressed to decide whether Back cancels
	 * editing or leaves the screen.
	 */
	private boolean isEditMode = false;
	private TextView read_first_name, read_last_name, read_email, read_cellphone_number, read_birthdate;
	private CheckBox read_may_contact_by_email_checkbox;

	@Override
	@LogThis
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the entry animation for this screen.
		this.overridePendingTransition(R.anim.push_in_right2, R.anim.push_in_right1);
		setContentView(R.layout.layout_account_details);
		setupToolBar();
	}

	@Override
	@LogThis
	public void onResume() {
		super.onResume();
		// View lookups must come first because both populate methods write into the fields that
		// grabDataFields assigns.
		grabDataFields();
		populateReadFields();
		populateInputFields();
	}

	@Override
	@LogThis
	public void onBackPressed() {
		// While editing, Back returns to read mode and hides the keyboard instead of closing the
		// screen.
		if (isEditMode) {
			cancelAccountEdit();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	@LogThis
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.edit_icon:
				edit_mode();
				break;
			case R.id.submit_icon:
				submit();
				break;
		}
		// The parent handler still runs for every item, including the two handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	@LogThis
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.account_details_menu, menu);
		// read_mode and edit_mode use these two items, so neither mode switch may run before the
		// menu has been created.
		this.submit = menu.findItem(R.id.submit_icon);
		this.edit = menu.findItem(R.id.edit_icon);
		return true;
	}

	@LogThis
	public void read_mode() {
		// The flag changes at once, while the layout and menu changes are posted to the UI thread.
		isEditMode = false;
		runOnUiThread(() -> {
			RelativeLayout edit_layout = findViewById(R.id.edit_layout);
			RelativeLayout read_layout = findViewById(R.id.read_layout);
			edit_layout.setVisibility(View.GONE);
			read_layout.setVisibility(View.VISIBLE);
			edit.setVisible(true);
			edit.setEnabled(true);
			submit.setVisible(false);
			submit.setVisible(false);
		});
	}

	@LogThis
	public void edit_mode() {
		// Edit mode opens only when the inherited connectivity check passes; otherwise the screen
		// stays in read mode.
		if (checkInternetConnectivity(true)) {
			isEditMode = true;
			runOnUiThread(() -> {
				RelativeLayout edit_layout = findViewById(R.id.edit_layout);
				RelativeLayout read_layout = findViewById(R.id.read_layout);
				edit_layout.setVisibility(View.VISIBLE);
				read_layout.setVisibility(View.GONE);
				edit.setVisible(false);
				edit.setEnabled(false);
				submit.setVisible(true);
				submit.setEnabled(true);
			});
		}
	}

	@LogThis
	private void grabDataFields() {
		first_name_input = findViewById(R.id.first_name);
		last_name_input = findViewById(R.id.last_name);
		cellphone_number_input = findViewById(R.id.cellphone_number);
		birthdate_input = findViewById(R.id.birthdate);
		may_contact_by_email_checkbox = findViewById(R.id.may_contact_by_email_checkbox);
		read_first_name = findViewById(R.id.read_first_name);
		read_last_name = findViewById(R.id.read_last_name);
		read_email = findViewById(R.id.read_email);
		read_cellphone_number = findViewById(R.id.read_cellphone_number);
		read_birthdate = findViewById(R.id.read_birthdate);
		read_may_contact_by_email_checkbox = findViewById(R.id.read_may_contact_by_email_checkbox);
	}

	@LogThis
	private void populateReadFields() {
		// The literal string "null" is treated like a missing value, so such fields show the
		// no-info placeholder.
		VariableModule mod = VariableModule.getInstance(this);
		this.runOnUiThread(() -> {
			read_email.setText(mod.login_email);
			read_first_name.setText((mod.first_name != null && !StringUtils.equals(mod.first_name, "null")) ? mod.first_name : "");
			read_last_name.setText((mod.last_name != null && !StringUtils.equals(mod.last_name, "null")) ? mod.last_name : "");
			read_birthdate.setText((mod.birthdate != null && !StringUtils.equals(mod.birthdate, "null")) ? mod.birthdate : "");
			// A number that is not 10 or 11 characters long is decorated to "", which then gets
			// the placeholder below.
			read_cellphone_number.setText(cellphoneNumberDecorator(mod.cellphone_number));
			if (StringUtils.isEmpty(read_first_name.getText())) read_first_name.setText(R.string.account_details_no_info_entered);
			if (StringUtils.isEmpty(read_last_name.getText())) read_last_name.setText(R.string.account_details_no_info_entered);
			if (StringUtils.isEmpty(read_birthdate.getText())) read_birthdate.setText(R.string.account_details_no_info_entered);
			if (StringUtils.isEmpty(read_cellphone_number.getText())) read_cellphone_number.setText(R.string.account_details_no_info_entered);
			read_may_contact_by_email_checkbox.setChecked(mod.contactable);
		});
	}

	@LogThis
	private void populateInputFields() {
		// Fills the edit inputs with the stored values so an edit starts from the current profile,
		// with "null" or missing values shown as empty.
		VariableModule mod = VariableModule.getInstance(this);
		this.runOnUiThread(() -> {
			may_contact_by_email_checkbox.setChecked(mod.contactable);
			first_name_input.setText((mod.first_name != null && !StringUtils.equals(mod.first_name, "null")) ? mod.first_name : "");
			last_name_input.setText((mod.last_name != null && !StringUtils.equals(mod.last_name, "null")) ? mod.last_name : "");
			birthdate_input.setText((mod.birthdate != null && !StringUtils.equals(mod.birthdate, "null")) ? mod.birthdate : "");
			cellphone_number_input.setText(isNullString(mod.cellphone_number) ? "" : mod.cellphone_number);
		});
	}

	@LogThis
	private boolean isNullString(String value) {
		// True for null, "" and the literal text "null".
		return value == null || StringUtils.isEmpty(value) || StringUtils.equals(value, "null");
	}

	/**
	 * Public overload taking a View so a layout click handler can trigger the same submit path as
	 * the menu item.
	 */
	@LogThis
	public void submit(View v) {
		submit();
	}

	@LogThis
	private void submit() {
		VariableModule mod = VariableModule.getInstance(this);
		// Copies the inputs into fields first; validation works on those fields, not on the views.
		getUserDataFromUI();
		String err_msg = clientSideValidate();
		if (!StringUtils.isEmpty(err_msg)) {
			// Any validation message blocks the request, and the user stays in edit mode.
			displayDialog(err_msg);
		} else {
			try {
				// Runs only after validation, so the number has 0, 10 or 11 characters; for
				// example "5551234567" becomes "555-123-4567".
				String submittable_phone_number = prepCellNumberForSubmit(cellphone_number);
				String submittable_first_name = (first_name != null && !StringUtils.equals(first_name, "null")) ? first_name : "";
				String submittable_last_name = (last_name != null && !StringUtils.equals(last_name, "null")) ? last_name : "";
				String submittable_birthdate = (birthdate != null && !StringUtils.equals(birthdate, "null")) ? birthdate : "";
				// The response comes back through handleResponse because this activity is passed
				// as the response handler; the contact flag is sent as 1 or 0.
				new HttpRequests(this, this)
					.updateUserProfile(submittable_first_name, submittable_last_name,
						mod.cardnumber(), submittable_birthdate, submittable_phone_number,
						may_contact_by_email_checkbox.isChecked() ? 1 : 0);
			} catch (Error e) {
				// Catches the Error that prepCellNumberForSubmit throws for an unexpected length,
				// so no request is sent in that case.
				e.printStackTrace();
			}
		}
	}

	@NonNull
	@LogThis
	private String clientSideValidate() {
		String err_msg = "";
		// Rejects lengths other than 0, 10 or 11, and a 10-digit number starting with "1"; an
		// empty number is allowed.
		if ((cellphone_number.length() != 0 && cellphone_number.length() != VALID_PHONE_NUMBER_SIZE_10 && cellphone_number.length() != VALID_PHONE_NUMBER_SIZE_11)
			|| (cellphone_number.length() == VALID_PHONE_NUMBER_SIZE_10 && StringUtils.equals(cellphone_number.substring(0, 1), "1"))) {
			err_msg = getString(R.string.err_cellphone_number_invalid) + "\n";
		}
		// Both names are required; an empty value in either adds the message once.
		if ((StringUtils.isEmpty(first_name) || (StringUtils.isEmpty(last_name)))) {
			err_msg += getString(R.string.err_must_provide_first_and_last_name) + "\n";
		}
		err_msg = validateBirthdate(err_msg, birthdate);
		// Messages are joined with newlines; chomp drops the trailing one, so two failures show as
		// two lines and no failures give "".
		err_msg = StringUtils.chomp(err_msg);
		return err_msg;
	}

	@LogThis
	@NonNull
	private String validateBirthdate(@NonNull String err_msg, String bday) {
		// Only 8 to 10 characters are accepted, so an empty birthdate is an error; "19900105" and
		// "1990/1/5" are 8 characters, "1990-12-05" is 10.
		if (bday.length() > 10 || bday.length() < 8) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
			return err_msg;
		}
		// A 9- or 10-character value must contain a separator; if stripping separators leaves the
		// length unchanged, such as "1990120500", it is rejected.
		if (bday.length() == 9 || bday.length() == 10) {
			String birthdate_cleaned = remove_birthdate_separators(bday);
			if (birthdate_cleaned.length() == bday.length()) {
				err_msg += getString(R.string.err_must_provide_valid_birthdate);
				return err_msg;
			}
		}
		boolean hasSeparators = StringUtils.containsAny(bday, ",", "-", "+", ",", "/", "\\", "|", ".");
		// Default reading for separator-free input splits at fixed positions, for example
		// "19900105" into 1990, 01 and 05; the length check above keeps these substrings in range.
		String[] bday_split = new String[]{bday.substring(0, 4), bday.substring(4, 6), bday.substring(6, 8)};
		if (hasSeparators) {
			// Splits only on ".", "-", "," and "/"; a value using "+", "\\" or "|" stays in one
			// piece and fails the three-part check below.
			bday_split = bday.split("\\.|-|,|/");
		}
		if (bday_split.length != 3) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
			return err_msg;
		}
		boolean hasError = false;
		for (String bday_part : bday_split) {
			// Ors the result over all three parts, so one bad part is enough to reject the date.
			hasError |= StringUtils.containsAny(bday_part, ALL_CHARS_INVALID_IN_DATES);
		}
		if (hasError) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
			return err_msg;
		}
		if (bday_split[0].length() != 4) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
			return err_msg;
		}
		if (bday_split[1].length() != 1 && bday_split[1].length() != 2) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
			return err_msg;
		}
		if (bday_split[2].length() != 1 && bday_split[2].length() != 2) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
			return err_msg;
		}
		// NumberUtils.toInt returns 0 for text it cannot parse, so this also rejects parts with
		// characters outside the invalid list, such as spaces.
		if (NumberUtils.toInt(bday_split[0]) == 0 || NumberUtils.toInt(bday_split[1]) == 0 || NumberUtils.toInt(bday_split[2]) == 0) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
			return err_msg;
		}
		if (NumberUtils.toInt(bday_split[1]) > MONTHS_IN_A_YEAR) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
			return err_msg;
		}
		if (NumberUtils.toInt(bday_split[1]) > MAX_DAYS_IN_A_MONTH) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
			return err_msg;
		}
		int year = NumberUtils.toInt(bday_split[0]);
		int month = NumberUtils.toInt(bday_split[1]);
		int date = NumberUtils.toInt(bday_split[2]);
		// February is checked against 29 or 28 days; other months use the chain below, and
		// February dates that pass fall through to its final branch.
		boolean is_leap_year = detect_leap_year(year);
		if (month == 2) {
			if (is_leap_year && date > LENGTH_OF_FEBRUARY_ON_LEAP_YEAR) {
				err_msg += getString(R.string.err_must_provide_valid_birthdate);
				return err_msg;
			}
			if (!is_leap_year && date > LENGTH_OF_FEBRUARY_ON_COMMON_YEAR) {
				err_msg += getString(R.string.err_must_provide_valid_birthdate);
				return err_msg;
			}
		}
		if (month == 1 && date > LENGTH_OF_JANUARY) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
		} else if (month == 3 && date > LENGTH_OF_MARCH) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
		} else if (month == 4 && date > LENGTH_OF_APRIL) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
		} else if (month == 5 && date > LENGTH_OF_MAY) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
		} else if (month == 6 && date > LENGTH_OF_JUNE) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
		} else if (month == 7 && date > LENGTH_OF_JULY) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
		} else if (month == 8 && date > LENGTH_OF_AUGUST) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
		} else if (month == 9 && date > LENGTH_OF_SEPTEMBER) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
		} else if (month == 10 && date > LENGTH_OF_OCTOBER) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
		} else if (month == 11 && date > LENGTH_OF_NOVEMBER) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
		} else if (month == 12 && date > LENGTH_OF_DECEMBER) {
			err_msg += getString(R.string.err_must_provide_valid_birthdate);
		} else { // valid condition that completes the previous if statement
			// Single-digit days and months are zero-padded so the stored form has no separators,
			// e.g. "1990-12-5" becomes "19901205" and "1990-1-5" becomes "19900105".
			if (bday_split[2].length() == 1) bday = bday_split[0] + bday_split[1] + "0" + bday_split[2];
			// When the month has one digit, the value is rebuilt with both month and day padded,
			// overwriting the line above; "1990/1/5" becomes "19900105".
			if (bday_split[1].length() == 1) bday = bday_split[0] + "0" + bday_split[1] + StringUtils.leftPad(bday_split[2], 2, '0');
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			// The year must lie between the current year minus 200 and minus 2; only then is the
			// padded value stored in the field that submit sends.
			if (NumberUtils.toInt(bday_split[0]) < (currentYear - MAXIMUM_ALLOWED_AGE) ||
				NumberUtils.toInt(bday_split[0]) > (currentYear - MINIMUM_ALLOWED_AGE)) {
				err_msg += getString(R.string.err_must_provide_valid_birthdate);
			} else {
				this.birthdate = bday;
			}
		}
		return err_msg;
	}

	@LogThis
	private boolean detect_leap_year(int year) {
//		an extra day is added to the calendar almost every four years as February 29, and the \
//		year with this extra day is called a leap year.
//		Every year that is exactly divisible by four is a leap year, except for years that are exactly \
//		divisible by 100, but these centurial years are leap years if they are exactly divisible by 400
		boolean is_leap_year;
		// Worked cases: 1996 is a leap year, 1900 is not because it divides by 100 but not 400,
		// and 2000 is one because it divides by 400.
		if (year % 4 == 0) {
			is_leap_year = true;
			if (year % 100 == 0) {
				is_leap_year = false;
				if (year % 400 == 0) {
					is_leap_year = true;
				} else {
					is_leap_year = false;
				}
			}
		} else {
			is_leap_year = false;
		}
		return is_leap_year;
	}

	@LogThis
	private String remove_birthdate_separators(@NonNull String bday) {
		// Strips each of the seven separator characters in turn; the caller only compares lengths
		// to learn whether any separator was present.
		return StringUtils.remove(StringUtils.remove(StringUtils.remove(StringUtils.remove(StringUtils.remove(StringUtils.remove(StringUtils.remove(bday, "/"), "\\"), "."), "-"), "|"), "+"), ",");
	}

	@LogThis
	private void getUserDataFromUI() {
		this.first_name = String.valueOf(first_name_input.getText()).trim();
		this.last_name = String.valueOf(last_name_input.getText()).trim();
		this.birthdate = String.valueOf(birthdate_input.getText()).trim();
		this.cellphone_number = String.valueOf(cellphone_number_input.getText()).trim();
		this.birthdate = (birthdate != null && !StringUtils.equals(birthdate, "null")) ? birthdate : "";
		this.last_name = (last_name != null && !StringUtils.equals(last_name, "null")) ? last_name : "";
		this.first_name = (first_name != null && !StringUtils.equals(first_name, "null")) ? first_name : "";
	}

	@LogThis
	private String prepCellNumberForSubmit(String cellphone_number) {
		String number;
		// Ten digits become "555-123-4567"; eleven digits such as "15551234567" become
		// "1-555-123-4567".
		if (cellphone_number.length() == VALID_PHONE_NUMBER_SIZE_10) {
			number = cellphone_number.substring(0, 3) + "-" + cellphone_number.substring(3, 6) + "-" +
				cellphone_number.substring(6, 10);
		} else if (cellphone_number.length() == VALID_PHONE_NUMBER_SIZE_11) {
			number = cellphone_number.substring(0, 1) + "-" + cellphone_number.substring(1, 4) + "-" +
				cellphone_number.substring(4, 7) + "-" +
				cellphone_number.substring(7, 11);
		} else if (cellphone_number.length() == 0) { // no phone number entered
			number = "";
		} else { // this should never happen since method should not be called if validation fails
			// The caller catches this Error; validation normally allows only 0, 10 or 11
			// characters here.
			throw new Error("invalid phone number provided - method should not have been called");
		}
		if (number == null || StringUtils.equals(number, "null")) {
			number = "";
		}
		return number;
	}

	@LogThis
	private String cellphoneNumberDecorator(String rawCellNumber) {
		// Same formatting as prepCellNumberForSubmit, but any other length gives "" instead of
		// throwing.
		return (rawCellNumber.length() == VALID_PHONE_NUMBER_SIZE_10) ? rawCellNumber.substring(0, 3) + "-" + rawCellNumber.substring(3, 6) + "-" + rawCellNumber.substring(6, 10) :
			(rawCellNumber.length() == VALID_PHONE_NUMBER_SIZE_11) ? rawCellNumber.substring(0, 1) + "-" + rawCellNumber.substring(1, 4) + "-" + rawCellNumber.substring(4, 7) + "-" + rawCellNumber.substring(7, 11) : "";
	}

	@LogThis
	private void cancelAccountEdit() {
		// Switches layouts first, then hides the keyboard for each of the four inputs, whichever
		// of them had focus.
		this.read_mode();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(first_name_input.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(last_name_input.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(birthdate_input.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(cellphone_number_input.getWindowToken(), 0);
	}

	@Override
	@LogThis
	public void handleResponse(String response) {
		try {
			// If the reply is not valid JSON, the stack trace is printed and the screen stays in
			// edit mode without a dialog.
			JSONObject jsonResponse = new JSONObject(response);
			extractUserInfoFromUpdateProfileRes(jsonResponse);
			displayDialog(R.string.successfully_updated_profile);
			// Runs after the profile is stored so the read views show the values the server
			// returned, not the local inputs.
			populateReadFields();
			cancelAccountEdit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@LogThis
	private void extractUserInfoFromUpdateProfileRes(JSONObject jsonResponse) {
		VariableModule mod = VariableModule.getInstance(this);
		// optString gives "" for a missing key and optBoolean gives false, so a partial reply
		// stores empty fields rather than failing.
		String first_name = jsonResponse.optString("firstname"),
			last_name = jsonResponse.optString("lastname"),
			cellphone_number = jsonResponse.optString("cellphone"),
			birthdate = jsonResponse.optString("birthdate");
		boolean contactable = jsonResponse.optBoolean("contactable");
		// The email is taken from the stored module, not the reply, because the update request
		// does not send one.
		VariableModule.storeProfile(this, first_name, last_name, mod.email, cellphone_number, birthdate, contactable);
	}
}
