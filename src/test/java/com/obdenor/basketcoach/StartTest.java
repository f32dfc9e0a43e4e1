/*
 * Builds the start screen against the real backend and checks what it stores in shared preferences
 * and which buttons it shows. It also checks where the screen leads: straight to three tabs for a
 * logged-in user, to two tabs without an account, and back to itself after a log out. The helpers
 * start, prefs and tabs are also used by the login tests.
 */
package com.obdenor.basketcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import bolts.Task;

import com.obdenor.basketcoach.listfiles.PlayTabsActivity;
import com.parse.ParseSession;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Start, start without an account, log out. */
public class StartTest extends AppTestCase {

    static StartActivity start() {
        // setup takes the activity through create, start and resume, so the work of its onCreate
        // has begun when this returns.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Builds the tabs screen that the start screen started, with its intent. */
    static PlayTabsActivity tabs(StartActivity start) {
        // Consumes the next activity the start screen started for a result, checks that it is the
        // tab screen, and builds it with that intent.
        Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(PlayTabsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PlayTabsActivity.class, intent).setup().get();
    }

    @Test
    public void startStoresLanguageLoadsCategoriesAndShowsTheButtons() throws Exception {
        StartActivity start = start();

        assertEquals("En", prefs("Start").getString("LANGUAGE", null));
        // The categories come from the backend on another thread and are stored by index, so the
        // test waits for key 0 before reading key 1.
        waitFor(() -> "Offense".equals(prefs("Categories").getString("0", null)));
        assertEquals("Defense", prefs("Categories").getString("1", null));
        assertEquals(start.getString(R.string.login), ((Button) start.findViewById(R.id.login)).getText());
        assertTrue(start.findViewById(R.id.register).isShown());
        assertTrue(start.findViewById(R.id.start).isShown());
        assertTrue(start.findViewById(R.id.imageView).getBackground() != null);
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishDeviceGetsSpanishCategories() throws Exception {
        // The es qualifier gives the device a Spanish locale; both the stored language and the
        // category names follow it.
        start();

        assertEquals("es", prefs("Start").getString("LANGUAGE", null));
        waitFor(() -> "Ataque".equals(prefs("Categories").getString("0", null)));
    }

    @Test
    public void loadingDialogClosesWhenTheCategoryQueryFails() throws Exception {
        signUpUser();
        Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        // Deleting the current session on the server leaves the device holding a session that no
        // longer works, so the category query made at start fails.
        session.getResult().delete(); // the session is revoked elsewhere

        start();
        // This is taken right after start, while the loading dialog is the latest one shown.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        // Nothing is stored when the query fails.
        assertNull(prefs("Categories").getString("0", null));
    }

    @Test
    public void loggedInUserGoesStraightToTheTabs() throws Exception {
        signUpUser();

        StartActivity start = start();

        assertEquals(3, tabs(start).getActionBar().getTabCount());
        // The start screen's view tree has no login button.
        assertNull(start.findViewById(R.id.login));
    }

    @Test
    public void startWithoutAccountOpensOwnAndReceivedTabsOnly() throws Exception {
        StartActivity start = start();
        // Starts without an account, with no user signed up.
        start.findViewById(R.id.start).performClick();

        PlayTabsActivity tabs = tabs(start);

        assertEquals(2, tabs.getActionBar().getTabCount());
        assertEquals(tabs.getString(R.string.own), tabs.getActionBar().getTabAt(0).getText());
        assertEquals(tabs.getString(R.string.bluetooth), tabs.getActionBar().getTabAt(1).getText());
        assertNull(ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void logOutFromTheTabsMenuLeadsBackToTheStartScreen() throws Exception {
        signUpUser();
        PlayTabsActivity tabs = tabs(start());
        Menu menu = shadowOf(tabs).getOptionsMenu();
        // A logged-in user sees the exit item in the tabs' menu.
        assertTrue(menu.findItem(R.id.action_exit).isVisible());

        menu.performIdentifierAction(R.id.action_exit, 0);
        // Confirms the log-out dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> tabs.isFinishing());

        assertNull(ParseUser.getCurrentUser().getObjectId());
        // A new start screen shows the login button again.
        StartActivity again = start();
        assertEquals(View.VISIBLE, again.findViewById(R.id.login).getVisibility());
    }
}
