/*
 * Drives the settings screen the way a user reaches it, from the tabs' config menu item, and
 * checks that each chosen value shows up where another screen reads it: the own-plays order, the
 * naming screen's upload choice, the record dialog's duration, the e-mail screen and the per-user
 * duration row on the server. The helpers chain together. openSettings starts settings for a
 * result and puts the tabs in the background. choose taps a list preference through click and then
 * taps a value in its dialog. returnFrom hands the settings result back before the tabs resume.
 */
package com.obdenor.basketcoach.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdenor.basketcoach.AppTestCase;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.drawplay.DrawPlayActivity;
import com.obdenor.basketcoach.drawplay.PlayingNameActivity;
import com.obdenor.basketcoach.listfiles.DeviceFilesFragment;
import com.obdenor.basketcoach.listfiles.PlayTabsActivity;
import com.obdenor.basketcoach.parse.VideoProperties;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsActivityTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Folder on external storage where devicePlay writes plays and the upload test writes its
     * recording; the first test expects the own-plays list to show the folders made here.
     */
    private final File pfc = new File(Environment.getExternalStorageDirectory(), "PFC");

    // The order chosen in settings is the one the own-plays list shows on return.
    @Test
    public void orderChosenInSettingsShowsInTheListOnReturn() throws Exception {
        // The nanoTime suffix keeps these folder names apart from any left under PFC by earlier
        // runs, while the a and b prefixes tell the two plays apart in the assertions.
        String a = "a" + System.nanoTime();
        String b = "b" + System.nanoTime();
        // b gets the older modification time and a one 86,400,000 ms later, so the two orders the
        // test checks differ: [a, b] puts the newer folder first and [b, a] the older one.
        devicePlay(b, 1420070400000L);
        devicePlay(a, 1420156800000L);
        ActivityController<PlayTabsActivity> tabs = Robolectric.buildActivity(PlayTabsActivity.class).setup();
        // The own-plays fragment is looked up by its class name as tag, and the same instance is
        // read again after the return, so its adapter must be reloaded in place.
        ListFragment own = (ListFragment) tabs.get().getFragmentManager()
                .findFragmentByTag(DeviceFilesFragment.class.getName());
        // Default order before any setting: a, the newer folder, comes first.
        assertEquals(Arrays.asList(a, b), names(own));

        // The tabs are left stopped here and resumed only by returnFrom, as when settings cover
        // them on a device.
        IntentForResult request = openSettings(tabs);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        // Without an account there is neither a duration nor an e-mail entry.
        assertNull(settings.findPreference("duration"));
        assertNull(settings.findPreference("email"));
        // Value 1 of play_list is what reverses the list in the last assertion.
        choose(settings, "play_list", "1");
        // Back finishes settings; returnFrom asserts that before passing its result code and
        // intent to the tabs.
        settings.onBackPressed();
        returnFrom(tabs, request, settings);

        // After value 1 the older folder b leads, and the list reads [b, a].
        assertEquals(Arrays.asList(b, a), names(own));
    }

    // With "keep on the device" chosen, the naming screen keeps a new play off the server.
    @Test
    public void uploadModeChosenInSettingsDecidesWhatTheNamingScreenDoes() throws Exception {
        // Signed in, the settings screen also lists the entries that the first test shows are
        // absent without an account.
        signUpUser();
        SettingsActivity settings = settingsFromTabs();
        // Per the test's own description, value 2 of upload_list is the keep-on-the-device choice.
        choose(settings, "upload_list", "2");

        File recording = new File(pfc, "recording");
        recording.mkdirs();
        // The recording folder the naming screen works from holds a movements.gif with only a GIF
        // header in it.
        new FileWriter(new File(recording, "movements.gif")).append("GIF89a").close();
        String name = "keep" + System.nanoTime();
        PlayingNameActivity naming = Robolectric.buildActivity(PlayingNameActivity.class,
                new Intent(context, PlayingNameActivity.class)).setup().get();
        ((TextView) naming.findViewById(R.id.entry)).setText(name);
        ((TextView) naming.findViewById(R.id.entry2)).setText("zone press");
        // Pressing done saves the play under the name typed into entry, with the second field as
        // its description text.
        shadowOf(naming).clickMenuItem(R.id.action_done);

        // The not_load_by_prop message is what the naming screen shows when it skips the server in
        // this mode.
        waitFor(() -> message(context.getString(R.string.not_load_by_prop)));
        // The play is written locally as a folder named after it, holding properties.txt.
        assertTrue(new File(pfc, name + "/properties.txt").exists());
        // No play of that name reaches the server.
        assertTrue(PlayingNameActivity.getPlay(name).isEmpty());
    }

    // The duration chosen in settings is the one DrawPlayActivity's record dialog offers.
    @Test
    public void durationChosenInSettingsIsOfferedByTheRecordDialog() throws Exception {
        signUpUser();
        SettingsActivity settings = settingsFromTabs();
        // 45000 is in milliseconds.
        choose(settings, "duration", "45000");
        // Settings' progress dialog must close after the choice before the draw screen is built
        // and reads the duration.
        waitFor(() -> !settings.mProgress.isShowing());

        DrawPlayActivity draw = Robolectric.buildActivity(DrawPlayActivity.class,
                new Intent(context, DrawPlayActivity.class)).setup().get();
        shadowOf(draw).clickMenuItem(R.id.action_record);

        // The record dialog shows 45000 ms as 45000 / 1000 = 45, between the duration_set and
        // seconds strings.
        waitFor(() -> message(context.getString(R.string.duration_set) + "45 "
                + context.getString(R.string.seconds)));
    }

    // The e-mail screen opened from settings answers a blank or taken address and saves a new one.
    @Test
    public void emailScreenFromSettingsSavesANewAddress() throws Exception {
        // The first account only supplies an address already in use; the second sign-up is the
        // account whose address is changed.
        String taken = signUpUser().getEmail();
        ParseUser user = signUpUser();
        SettingsActivity settings = settingsFromTabs();
        click(settings, settings.findPreference("email"));
        // The e-mail entry starts the profile screen with a plain start, so it is taken from the
        // started activities rather than from those started for a result.
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(SetupUserProfileActivity.class.getName(), opened.getComponent().getClassName());
        SetupUserProfileActivity profile = Robolectric.buildActivity(SetupUserProfileActivity.class, opened)
                .setup().get();
        TextView mail = (TextView) profile.findViewById(R.id.email_address);
        TextView error = (TextView) profile.findViewById(R.id.tv_error);

        shadowOf(profile).clickMenuItem(R.id.action_done);
        // An empty address gets the fill_email dialog.
        waitFor(() -> message(context.getString(R.string.fill_email)));
        // The dialog is closed before the next try, as a user would close it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        mail.setText(taken);
        shadowOf(profile).clickMenuItem(R.id.action_done);
        // A taken address is reported in the tv_error text view rather than in a dialog, so the
        // wait is on that text becoming non-empty.
        waitFor(() -> error.getText().length() > 0);

        // A nanoTime-based address cannot clash with an existing account.
        String address = "new" + System.nanoTime() + "@example.com";
        mail.setText(address);
        shadowOf(profile).clickMenuItem(R.id.action_done);
        // Only the start of the message is compared, so any text after email_changed does not
        // matter.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog
                .getLatestAlertDialog()).getMessage().toString().startsWith(context.getString(R.string.email_changed)));
        // Confirming the dialog is what finishes the profile screen with RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        // The user is fetched from the server again by objectId, so the check sees the stored
        // address and not the local object.
        assertEquals(address, ParseUser.getQuery().get(user.getObjectId()).getEmail());
    }

    // The duration row is made once per user and updated after; settings show the stored value.
    @Test
    public void durationRowIsMadeOncePerUserAndUpdatedAfter() throws Exception {
        ParseUser user = signUpUser();
        SettingsActivity settings = settingsFromTabs();
        // A user who has never chosen a duration sees 20000.
        assertEquals("20000", ((ListPreference) settings.findPreference("duration")).getValue());
        choose(settings, "duration", "10000");
        waitFor(() -> !settings.mProgress.isShowing());
        // Each choice waits for the progress dialog, so the second save starts only after the
        // first has finished.
        choose(settings, "duration", "60000");
        waitFor(() -> !settings.mProgress.isShowing());

        List<VideoProperties> rows = ParseQuery.getQuery(VideoProperties.class)
                .whereEqualTo("author", user).find();
        // Two saves leave one row for this author: the first creates it and the second updates it.
        assertEquals(1, rows.size());
        assertEquals("60000", rows.get(0).getDuration());

        // A fresh settings instance from a plain intent has to load the stored value from the
        // server rather than keep the one chosen above.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class)).setup().get();
        waitFor(() -> !reopened.mProgress.isShowing());
        assertEquals("60000", ((ListPreference) reopened.findPreference("duration")).getValue());
    }

    /** A play as PlayingNameActivity leaves it: PFC/<name>/ with properties.txt and movements.gif. */
    private void devicePlay(String name, long modified) throws Exception {
        File folder = new File(pfc, name);
        folder.mkdirs();
        // properties.txt is a single semicolon-separated line with the play's name as its second
        // field.
        new FileWriter(new File(folder, "properties.txt")).append("coach;" + name + ";01/01/2015;1;desc").close();
        new FileWriter(new File(folder, "movements.gif")).append("GIF89a").close();
        // The time is set last because writing the two files into the folder changes the folder's
        // own modification time.
        folder.setLastModified(modified);
    }

    private static List<String> names(ListFragment fragment) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row of the list is a semicolon-separated string, and its first field is
            // compared with the play names.
            names.add(((String) adapter.getItem(i)).split(";")[0]);
        }
        return names;
    }

    /** The tabs' menu item action_config: the settings screen, started for request 17. */
    private static IntentForResult openSettings(ActivityController<PlayTabsActivity> tabs) {
        shadowOf(tabs.get()).clickMenuItem(R.id.action_config);
        IntentForResult request = shadowOf(tabs.get()).getNextStartedActivityForResult();
        // The tabs start settings with request code 17, which the result in returnFrom must match.
        assertEquals(17, request.requestCode);
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        // Pausing and stopping the tabs matches a device, where settings cover them.
        tabs.pause().stop();
        return request;
    }

    private static void returnFrom(ActivityController<PlayTabsActivity> tabs, IntentForResult request,
            Activity finished) {
        assertTrue(finished.isFinishing());
        // The finished screen's result code and intent are handed back before restart and resume,
        // the order in which a device delivers a result to the waiting activity.
        shadowOf(tabs.get()).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        tabs.restart().resume();
    }

    /** Logged-in user: the tabs (own plays loaded from the server), then their settings screen. */
    private static SettingsActivity settingsFromTabs() throws Exception {
        ActivityController<PlayTabsActivity> tabs = Robolectric.buildActivity(PlayTabsActivity.class).setup();
        // Signed in, the tabs load the user's plays with a dialog showing, and settings are opened
        // only after it closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        IntentForResult request = openSettings(tabs);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        // Settings fill in server-backed entries while their progress dialog shows, so callers get
        // the screen only after it closes.
        waitFor(() -> !settings.mProgress.isShowing());
        return settings;
    }

    /** What a user does: tap the list entry, then tap the value in its dialog. */
    private static void choose(SettingsActivity settings, String key, String value) throws Exception {
        ListPreference preference = (ListPreference) settings.findPreference(key);
        click(settings, preference);
        // A frame passes before the tap: the dialog's window is laid out, as on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The tap goes to the value's position in the preference's entry values, as found by
        // findIndexOfValue.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(preference.findIndexOfValue(value));
        // Returns once the preference holds the chosen value.
        waitFor(() -> value.equals(preference.getValue()));
    }

    private static void click(SettingsActivity settings, Preference preference) throws Exception {
        // The preference list gets its adapter only after the screen binds it, so the search waits
        // for that first.
        waitFor(() -> settings.getListView().getAdapter() != null);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Entries are matched by identity with the Preference object found by key, not by key
            // text.
            if (adapter.getItem(i) == preference) {
                // A null view is passed; the list click alone is enough to open the preference.
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no entry " + preference.getKey());
    }

    private static boolean message(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a missing message into the text "null", so the comparison returns
        // false instead of throwing.
        return dialog != null && text.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }
}
