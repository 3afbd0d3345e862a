package com.dorvezo.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvezo.android.views.Login;
import com.dorvezo.server.DorvezoServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the server stand-in from its data file on the port that R.string.api_base_url names,
 * before each test, and gives the tests the user's steps: typing, waiting for the server's answer,
 * reading and answering dialogs, following started screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNavigateUpActivity.class)
public abstract class AppTestBase {
    /**
     * A test that stops the server early sets this to null, so stopServer skips it.
     */
    protected DorvezoServer server;

    @Before
    public void startServer() throws Exception {
        // The app keeps its VariableModule in a static field; each test starts logged out.
        restartApp();
        // The port comes from the app's own URL, so app and server always agree on it.
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
        server = DorvezoServer.start(port, Paths.get("stubs/server/data.txt"));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Forgets the in-memory VariableModule, as a new process would; what is stored stays. */
    protected static void restartApp() throws ReflectiveOperationException {
        // The field is static, so set takes null as its object.
        Field instance = VariableModule.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, as server answers arrive from a worker. */
    protected static void await(BooleanSupplier condition) {
        // Up to ten seconds, polled every 20 ms; idle runs the UI tasks the worker posted before
        // each check.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The message of the newest dialog, once one is showing. */
    protected static String awaitDialog() {
        // The latest dialog may already be dismissed, so it must also be showing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The looper is idled so that work posted by the click runs before the test goes on.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void dismissDialog() {
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // reset clears the latest dialog, so the next awaitDialog waits for a new one instead of
        // returning this one.
        ShadowAlertDialog.reset();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Formats with args as getString(id, args) does.
     */
    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Starts the screen that the activity asked for, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        // Fails with the name of the class actually started, which makes the failure message
        // clearer.
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        // Built from the captured intent so its extras reach the new screen.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Logs in through the Login screen and returns it once it has started the pager. */
    protected static Login logIn(String email, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        // A wrong password never finishes Login, so await times out.
        await(login::isFinishing);
        return login;
    }
}
