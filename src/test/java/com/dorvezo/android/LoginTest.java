/*
 * Covers the entry screens: the launcher resolving to Login, a successful login, validation and
 * server errors, forgot password, sign-up and a login without a network. A successful login fills
 * the shared VariableModule (parallel card arrays plus profile fields), shows a toast and opens
 * the pager. Local validation lists each missing field on its own line, in form order, before any
 * request is made. Results are read from dialog text, toasts, VariableModule fields and whether
 * the activity is finishing.
 */
package com.dorvezo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.dorvezo.android.views.ForgotPassword;
import com.dorvezo.android.views.Login;
import com.dorvezo.android.views.Signup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start, log in, forgot password, sign up, no network. */
public class LoginTest extends AppTestBase {

    @Test
    public void theLauncherOpensLogin() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so this checks that Login is
        // the app's start screen.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so isShown
        // reflects the laid-out screen.
        Login login = Robolectric.buildActivity(Login.class, launch).setup().get();
        assertTrue(login.findViewById(R.id.login_button).isShown());
    }

    @Test
    public void logInStoresTheCardsAndTheFirstCardsProfileThenOpensThePager() {
        Login login = logIn("alice@example.com", "Secret123");

        VariableModule mod = VariableModule.getInstance(login);
        // Card numbers and ids are parallel arrays by index. The second card has no id, so its
        // slot holds the empty string rather than null.
        assertArrayEquals(new String[]{"6377380000000001", "6000000000000002"}, mod.cardnumbers);
        assertArrayEquals(new String[]{"DZ-1001", ""}, mod.dorvezo_ids);
        assertEquals("alice@example.com", mod.login_email);
        // Per the test's name, these profile fields belong to the first card, not to the second.
        assertEquals("Alice", mod.first_name);
        assertEquals("Toronto", mod.city);
        assertEquals(string(R.string.login_successful), ShadowToast.getTextOfLatestToast());
        // follow checks that the pager is the next activity started.
        follow(login, ViewPagerActivity.class);
    }

    @Test
    public void logInNamesEveryEmptyFieldThenShowsTheServersError() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        // With both fields empty, both errors appear joined by a newline, email first.
        assertEquals(string(R.string.err_email_required) + "\n" + string(R.string.err_password_required), awaitDialog());
        dismissDialog();

        type(login, R.id.email, "alice@example.com");
        type(login, R.id.password, "wrong-password1");
        login.findViewById(R.id.login_button).performClick();
        // Both fields are filled, so local checks pass and the dialog carries the mismatch error.
        // The activity must stay open.
        assertEquals(string(R.string.err_password_does_not_match), awaitDialog());
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasswordAsksTheServerThenCloses() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.forgot_password_button).performClick();
        ForgotPassword forgot = follow(login, ForgotPassword.class);

        // submit is called directly with a null view instead of through a button click.
        forgot.submit(null);
        // Unlike the login dialog, a single error here keeps its trailing newline. This shows the
        // message appends a newline after each error, not between them.
        assertEquals(string(R.string.err_email_required) + "\n", awaitDialog());
        dismissDialog();
        type(forgot, R.id.email, "nobody@example.com");
        forgot.submit(null);
        assertEquals(string(R.string.err_email_not_registered), awaitDialog());
        dismissDialog();

        type(forgot, R.id.email, "alice@example.com");
        forgot.submit(null);
        assertEquals(string(R.string.check_email_for_instructions), awaitDialog());
        // The success dialog leaves the screen open. Only dismissing it finishes the activity, as
        // the next two lines check.
        assertFalse(forgot.isFinishing());
        dismissDialog();
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void aNewUserSignsUpWithACardThenLogsIn() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.signup_button).performClick();
        Signup signup = follow(login, Signup.class);

        // The first attempt uses an already registered email to get the taken error. The retry
        // changes only the email, so the card and passwords keep their typed values.
        type(signup, R.id.cardnumber, "6000000000000003");
        type(signup, R.id.email, "alice@example.com");
        type(signup, R.id.password, "Newpass12");
        type(signup, R.id.confirm_password, "Newpass12");
        signup.submit(null);
        assertEquals(string(R.string.err_email_taken), awaitDialog());
        dismissDialog();

        type(signup, R.id.email, "carol@example.com");
        signup.submit(null);
        assertEquals(string(R.string.signup_successful), awaitDialog());
        dismissDialog();
        assertTrue(signup.isFinishing());

        // Logging in as the new account must show only the card used at sign-up.
        Login again = logIn("carol@example.com", "Newpass12");
        assertArrayEquals(new String[]{"6000000000000003"}, VariableModule.getInstance(again).cardnumbers);
    }

    @Test
    public void signupChecksTheFieldsThatAddCardAndChangePasswordCheck() {
        Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
        View dorvezo_id = signup.findViewById(R.id.dorvezo_id);
        // The id field starts GONE and turns VISIBLE once this card number is typed. Leaving it
        // empty then adds the id error first.
        assertEquals(View.GONE, dorvezo_id.getVisibility());
        type(signup, R.id.cardnumber, "6125710000000004");
        assertEquals(View.VISIBLE, dorvezo_id.getVisibility());
        type(signup, R.id.password, "Newpass12");
        type(signup, R.id.confirm_password, "Newpass13");
        signup.submit(null);
        // Errors follow form order: id, email, then password mismatch. There is no card error
        // because a number was typed.
        assertEquals(string(R.string.err_dorvezo_id_required) + "\n" + string(R.string.err_email_required) + "\n"
                + string(R.string.err_passwords_dont_match), awaitDialog());
    }

    @Test
    public void withoutANetworkLoginSaysSoAndSendsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection before it contacts the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.email, "alice@example.com");
        type(login, R.id.password, "Secret123");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(string(R.string.err_connect_internet), awaitDialog());
        // No toast at all means the success path that logIn's toast comes from was never reached.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
