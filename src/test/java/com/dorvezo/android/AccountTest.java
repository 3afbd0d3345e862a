/*
 * Drives the account details and change password screens against the running server, and every
 * test starts by logging in through Login. Edits go through the menu's edit and submit items. Each
 * submit ends in a dialog that the helper reads and dismisses, so the next submit starts with no
 * dialog showing. The expected values rest on the server's data for the logged-in user, such as
 * its stored phone number and last name.
 */
package com.dorvezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.dorvezo.android.views.AccountDetails;
import com.dorvezo.android.views.ChangePassword;
import com.dorvezo.android.views.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Account details with its validation, change password. */
public class AccountTest extends AppTestBase {

    private static String text(AccountDetails details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /**
     * Logs in and opens the details screen in edit mode; the first test builds its own screen
     * because it checks the read view first.
     */
    private AccountDetails openEditing() {
        logIn("alice@example.com", "Secret123");
        AccountDetails details = Robolectric.buildActivity(AccountDetails.class).setup().visible().get();
        shadowOf(details).clickMenuItem(R.id.edit_icon);
        return details;
    }

    /**
     * Types a phone and a birthdate, submits, and returns the dialog's message after dismissing
     * it. Validation errors and the server's success both come back as text.
     */
    private static String submitWith(AccountDetails details, String phone, String birthdate) {
        type(details, R.id.cellphone_number, phone);
        type(details, R.id.birthdate, birthdate);
        shadowOf(details).clickMenuItem(R.id.submit_icon);
        String message = awaitDialog();
        dismissDialog();
        return message;
    }

    @Test
    public void editedDetailsAreStoredByTheServerAndShownInTheReadView() {
        logIn("alice@example.com", "Secret123");
        AccountDetails details = Robolectric.buildActivity(AccountDetails.class).setup().visible().get();
        assertEquals("416-555-1234", text(details, R.id.read_cellphone_number));
        assertEquals(View.GONE, details.findViewById(R.id.edit_layout).getVisibility());

        shadowOf(details).clickMenuItem(R.id.edit_icon);
        assertEquals(View.VISIBLE, details.findViewById(R.id.edit_layout).getVisibility());
        type(details, R.id.first_name, "Alicia");
        // A successful submit returns to the read view with the new values. The phone 16475550000
        // is shown as 1-647-555-0000, and the birthdate 1990-1-5 is stored and shown padded as
        // 19900105.
        assertEquals(string(R.string.successfully_updated_profile), submitWith(details, "16475550000", "1990-1-5"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.read_layout).getVisibility());
        assertEquals("Alicia", text(details, R.id.read_first_name));
        assertEquals("1-647-555-0000", text(details, R.id.read_cellphone_number));
        assertEquals("19900105", text(details, R.id.read_birthdate));
        assertEquals("19900105", VariableModule.getInstance(details).birthdate);
    }

    @Test
    public void birthdatesArePaddedOrRefusedByTheCalendar() {
        AccountDetails details = openEditing();
        String invalid = string(R.string.err_must_provide_valid_birthdate);
        // All five are refused: 30 February, 29 February 1900 (a year divisible by 100 but not by
        // 400 is not a leap year), month 13, nine digits with no separators, and the entry in the
        // last case.
        assertEquals(invalid, submitWith(details, "", "1990-2-30"));
        assertEquals(invalid, submitWith(details, "", "1900-02-29"));
        assertEquals(invalid, submitWith(details, "", "1990-13-01"));
        assertEquals(invalid, submitWith(details, "", "199001051"));
        assertEquals(invalid, submitWith(details, "", "2025-01-01"));
        // 2000 is divisible by 400 and so is a leap year, which makes 29 February valid. The
        // single-digit day of 1990-12-5 is then padded to 05.
        assertEquals(string(R.string.successfully_updated_profile), submitWith(details, "", "2000-02-29"));
        assertEquals("20000229", VariableModule.getInstance(details).birthdate);
        // Success returns to the read view, so edit is clicked again before the next submit.
        shadowOf(details).clickMenuItem(R.id.edit_icon);
        assertEquals(string(R.string.successfully_updated_profile), submitWith(details, "", "1990-12-5"));
        assertEquals("19901205", VariableModule.getInstance(details).birthdate);
    }

    @Test
    public void phoneAndNamesAreCheckedTogetherAndBackCancelsEditing() {
        AccountDetails details = openEditing();
        type(details, R.id.last_name, "");
        // With the last name cleared and a ten-digit phone that starts with 1, both errors come in
        // one dialog, the phone error first and the two joined by a newline.
        assertEquals(string(R.string.err_cellphone_number_invalid) + "\n" + string(R.string.err_must_provide_first_and_last_name),
                submitWith(details, "1416555123", "1990-01-05"));
        // A nine-digit phone is refused too. Only the first line is compared because the last name
        // is still empty and adds a second line.
        assertEquals(string(R.string.err_cellphone_number_invalid), submitWith(details, "416555123", "1990-01-05").split("\n")[0]);

        // Back while editing leaves edit mode instead of closing the screen. The unsaved empty
        // last name is discarded, so the read view still shows the server's value.
        details.onBackPressed();
        assertFalse(details.isFinishing());
        assertEquals(View.VISIBLE, details.findViewById(R.id.read_layout).getVisibility());
        assertEquals("Smith", text(details, R.id.read_last_name));
    }

    @Test
    public void changePasswordChecksTheFieldsThenTheServerChangesIt() {
        logIn("alice@example.com", "Secret123");
        ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
        // submit is called directly with a null view; with every field empty it reports the
        // missing fields message.
        change.submit(null);
        assertEquals(string(R.string.err_missing_fields), awaitDialog());
        dismissDialog();
        type(change, R.id.current_password, "Secret123");
        type(change, R.id.new_password, "Better456");
        type(change, R.id.confirm_new_password, "Better457");
        change.submit(null);
        assertEquals(string(R.string.err_passwords_dont_match), awaitDialog());
        dismissDialog();
        // Fixing the confirmation but giving a wrong current password yields a message distinct
        // from the confirmation mismatch.
        type(change, R.id.current_password, "Secret124");
        type(change, R.id.confirm_new_password, "Better456");
        change.submit(null);
        assertEquals(string(R.string.err_password_does_not_match), awaitDialog());
        dismissDialog();

        type(change, R.id.current_password, "Secret123");
        change.submit(null);
        // Success finishes the screen and starts the pager.
        await(change::isFinishing);
        assertEquals(ViewPagerActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertEquals(string(R.string.successfully_updated_password), ShadowToast.getTextOfLatestToast());
        // Logging in again with the new password shows the change was kept, since logIn returns
        // only once Login is finishing.
        Login login = logIn("alice@example.com", "Better456");
        assertTrue(login.isFinishing());
    }
}
