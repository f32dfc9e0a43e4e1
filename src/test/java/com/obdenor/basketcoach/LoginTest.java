/*
 * Drives the login and signup screens the way a user does. A start screen button opens one of
 * them, its fields are typed, the done item is pressed, and the test waits on the real backend
 * until the screen finishes or shows a message. open keeps the start screen and the intent it sent
 * in fields that assertTabsOpenAfter needs later, so that check only works after login or signup
 * has run.
 */
package com.obdenor.basketcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.obdenor.basketcoach.login.LoginActivity;
import com.obdenor.basketcoach.login.SignupActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in and sign up from the start screen, and their blank fields and server errors. */
public class LoginTest extends AppTestCase {

    StartActivity start;
    Intent started;

    /** Clicks a start screen button and builds the activity it started, with its intent. */
    <T extends Activity> T open(int button, Class<T> type, int requestCode) {
        start = StartTest.start();
        start.findViewById(button).performClick();
        // This takes the next started activity off the shadow's queue, so a later call sees only
        // what was started after it; login is expected with request code 1 and signup with 11.
        IntentForResult next = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        started = next.intent;
        // The screen is built with the very intent the start screen sent, so assertTabsOpenAfter
        // can hand the result back for that intent.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    /** Presses the done item and waits until the screen finishes or shows a dialog. */
    static void done(Activity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // Login and signup answer from a background request, so the main looper runs until either
        // outcome shows.
        waitFor(() -> activity.isFinishing() || message() != null);
    }

    /** The latest dialog's message, unless it is a progress dialog. */
    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A progress dialog is also an AlertDialog, and the one shown while the request runs must
        // not count as the answer.
        return dialog == null || dialog instanceof ProgressDialog ? null
                : String.valueOf(shadowOf(dialog).getMessage());
    }

    LoginActivity login(String name, String password) throws Exception {
        LoginActivity login = open(R.id.login, LoginActivity.class, 1);
        type(login, R.id.login_username, name);
        type(login, R.id.login_password, password);
        done(login);
        return login;
    }

    SignupActivity signup(String name, String password, String email) throws Exception {
        SignupActivity signup = open(R.id.register, SignupActivity.class, 11);
        type(signup, R.id.signup_username, name);
        type(signup, R.id.signup_password, password);
        type(signup, R.id.signup_email, email);
        done(signup);
        return signup;
    }

    /** Hands the result to the start screen, which must then open the tabs. */
    void assertTabsOpenAfter(Activity finished) {
        assertEquals(Activity.RESULT_OK, shadowOf(finished).getResultCode());
        // receiveResult feeds the start screen's onActivityResult as if the finished screen had
        // returned OK for the recorded intent; tabs then checks that the next activity it started
        // is the tab screen.
        shadowOf(start).receiveResult(started, Activity.RESULT_OK, null);
        StartTest.tabs(start);
    }

    @Test
    public void logInOpensTheTabs() throws Exception {
        String name = signUpUser().getUsername();
        // signUpUser leaves the new user logged in; logging out makes the login below go to the
        // server.
        ParseUser.logOut();

        LoginActivity login = login(name, "secret");

        assertTrue(login.isFinishing());
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertTabsOpenAfter(login);
    }

    @Test
    public void signUpOpensTheTabs() throws Exception {
        // Users are not among the classes that resetBackend empties, so the name has to differ on
        // each run.
        String name = "new" + System.nanoTime();

        SignupActivity signup = signup(name, "secret", name + "@example.com");

        assertTrue(signup.isFinishing());
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        // An object id shows the user was saved on the server, not only kept on the device.
        assertTrue(ParseUser.getCurrentUser().getObjectId() != null);
        assertTabsOpenAfter(signup);
    }

    @Test
    public void blankFieldsAreAnsweredWithoutARequest() throws Exception {
        // A password made of a single space is treated as blank.
        LoginActivity login = login("someone" + System.nanoTime(), " ");
        assertEquals(login.getString(R.string.fill), message());
        assertFalse(login.isFinishing());

        String name = "blank" + System.nanoTime();
        SignupActivity signup = signup(name, "secret", "");
        assertEquals(signup.getString(R.string.fill), message());
        assertFalse(signup.isFinishing());
        // Without an object id, no user was created or logged in on the server.
        assertNull(ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        String name = signUpUser().getUsername();
        ParseUser.logOut();

        LoginActivity login = login(name, "wrong");

        // The text is the server's own message, shown as it came.
        assertEquals("Invalid username/password.", message());
        assertFalse(login.isFinishing());
        assertNull(ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void takenUsernameShowsTheServersError() throws Exception {
        String name = signUpUser().getUsername();
        ParseUser.logOut();

        // The email is new, so only the username clashes and the error comes from the name.
        SignupActivity signup = signup(name, "other", "other" + System.nanoTime() + "@example.com");

        assertEquals("Account already exists for this username.", message());
        assertFalse(signup.isFinishing());
        assertNull(ParseUser.getCurrentUser().getObjectId());
    }
}
