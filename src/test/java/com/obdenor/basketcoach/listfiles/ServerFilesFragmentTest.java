/*
 * Robolectric tests of the server tab of PlayTabsActivity against a Parse backend. Each test signs
 * up users, saves published plays with publish, opens the tab with serverTab, and reads the
 * ServerFilesFragment adapter's semicolon-separated row strings through rows, names and row. Play
 * names start with a prefix built from System.nanoTime, so only this run's plays are matched among
 * other data on the server. Actions go through real views, menu items, popups and dialogs. Results
 * are checked on the started intents, the activity's result and refetched Play objects, after
 * waiting for asynchronous loads and dialog messages.
 */
package com.obdenor.basketcoach.listfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.obdenor.basketcoach.AppTestCase;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.forum.ForumActivity;
import com.obdenor.basketcoach.parse.Play;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

public class ServerFilesFragmentTest extends AppTestCase {

    /** Saves a published play of the current user as the app uploads one (public read and write). */
    public static Play publish(String name, int views, int comments, double stars, double ratings)
            throws ParseException {
        // The file is saved before the play, so the play points at a stored file whose URL later
        // appears in the rows and in the ShowGifActivity intent.
        ParseFile gif = new ParseFile("movements.gif",
                Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"));
        gif.save();
        Play p = new Play();
        // The current user owns the play, so whoever is signed in when publish runs becomes its
        // author. Public read lets users signed up afterwards see it in their list.
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        acl.setPublicReadAccess(true);
        acl.setPublicWriteAccess(true);
        p.setACL(acl);
        p.setName(name);
        p.setAuthor(ParseUser.getCurrentUser());
        p.setGifFile(gif);
        p.setPublicar(true);
        // stars is a running total and ratings a count, and the row shows their quotient, so stars
        // 7 over ratings 2 appears as 3.5.
        p.setVista(views);
        p.setComentaris(comments);
        p.setEstrelles(stars);
        p.setValoracions(ratings);
        p.save();
        return p;
    }

    /** The tabs screen as StartActivity opens it on the server tab, once the list shows count plays of prefix. */
    public static PlayTabsActivity serverTab(String prefix, int count) throws Exception {
        PlayTabsActivity tabs = Robolectric.buildActivity(PlayTabsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayTabsActivity.class).putExtra("TAB", 2))
                .setup().get();
        // The list loads asynchronously, so the tab is returned only once exactly count rows with
        // the prefix are listed.
        waitFor(() -> rows(tabs, prefix).size() == count);
        return tabs;
    }

    static ServerFilesFragment fragment(Activity tabs) {
        // The fragment is looked up by its class name as tag and is null until it has been added.
        return (ServerFilesFragment) tabs.getFragmentManager().findFragmentByTag(ServerFilesFragment.class.getName());
    }

    /** The rows shown whose play name starts with prefix, in list order. */
    static List<String> rows(Activity tabs, String prefix) {
        List<String> rows = new ArrayList<>();
        // A missing fragment or adapter gives an empty list instead of an exception, so rows can
        // be polled while the list is still loading.
        ListAdapter a = fragment(tabs) == null ? null : fragment(tabs).getListAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (((String) a.getItem(i)).startsWith(prefix)) rows.add((String) a.getItem(i));
        }
        return rows;
    }

    /** The names of those rows. */
    static String names(Activity tabs, String prefix) {
        StringBuilder s = new StringBuilder();
        // A row reads "name;views;comments;average;...", so the text before the first semicolon,
        // minus the prefix, is the play's letter. "Ord5a;1;0;5.0;..." gives "a", and three rows
        // join into, say, "bca".
        for (String row : rows(tabs, prefix)) s.append(row.split(";")[0].substring(prefix.length()));
        return s.toString();
    }

    /** The row view of the named play, as the list's adapter binds it. */
    public static View row(Activity tabs, String name) {
        ListAdapter a = fragment(tabs).getListAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Matching the name plus ";" keeps a name from matching a longer name it prefixes,
            // such as "Xa" against "Xab".
            if (((String) a.getItem(i)).startsWith(name + ";")) {
                // A null convert view makes the adapter inflate and bind a new view for that row.
                return a.getView(i, null, fragment(tabs).getListView());
            }
        }
        throw new AssertionError("no row " + name);
    }

    static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static CharSequence latestMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // This is null when no alert dialog has been shown yet, so the comparisons inside waitFor
        // stay false instead of throwing.
        return d == null ? null : shadowOf(d).getMessage();
    }

    @Test
    public void serverTabListsSearchesPlaysCountsAViewAndOpensTheForum() throws Exception {
        // The first user publishes both plays, and the second signUpUser makes a different user
        // the viewer.
        signUpUser();
        String prefix = "Srv" + System.nanoTime();
        Play a = publish(prefix + "a", 2, 1, 7, 2);
        Play b = publish(prefix + "b", 0, 0, 0, 0);
        signUpUser();
        PlayTabsActivity tabs = serverTab(prefix, 2);
        List<String> rows = rows(tabs, prefix);
        // Row a carries 2 views and 1 comment, with 7 stars over 2 ratings averaged to 3.5. It
        // ends with the gif URL and the object id.
        assertTrue(rows.get(0), rows.get(0).startsWith(prefix + "a;2;1;3.5;"));
        assertTrue(rows.get(0).endsWith(";" + a.getGifFile().getUrl() + ";" + a.getObjectId()));
        View row = row(tabs, prefix + "a");
        assertEquals("2 views - 1 comments", ((TextView) row.findViewById(R.id.vistes)).getText().toString());
        assertEquals("3.5", ((TextView) row.findViewById(R.id.num_star)).getText().toString());

        SearchView search = (SearchView) shadowOf(tabs).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // Passing false sets the query without submitting, which is enough to filter the adapter
        // down to play b.
        search.setQuery(prefix + "b", false);
        assertEquals(1, fragment(tabs).getListAdapter().getCount());
        row(tabs, prefix + "b").findViewById(R.id.action_forum).performClick();
        IntentForResult forum = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(ForumActivity.class.getName(), forum.intent.getComponent().getClassName());
        // The forum opens for result with request code 25 and receives b's whole row string.
        assertEquals(25, forum.requestCode);
        assertTrue(forum.intent.getStringExtra("PLAY").startsWith(prefix + "b;0;0;0;"));

        search.setQuery("", false);
        // A play deleted since the list loaded is reported as deleted.
        View gone = row(tabs, prefix + "b");
        b.delete();
        gone.findViewById(R.id.action_play).performClick();
        // This pops whatever that click started, if anything, so the check below reads the intent
        // from row a's click.
        shadowOf(tabs).getNextStartedActivityForResult();
        waitFor(() -> tabs.getString(R.string.deleted).equals(latestMessage()));
        assertTrue(!tabs.isFinishing());

        row(tabs, prefix + "a").findViewById(R.id.action_play).performClick();
        IntentForResult show = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(ShowGifActivity.class.getName(), show.intent.getComponent().getClassName());
        assertEquals(a.getGifFile().getUrl(), show.intent.getStringExtra("PLAY_DIR"));
        // Playing row a finishes the tab with result 101 and extra tab 2, and the stored view
        // count rises from 2 to 3.
        waitFor(tabs::isFinishing);
        assertEquals(101, shadowOf(tabs).getResultCode());
        assertEquals(2, shadowOf(tabs).getResultIntent().getIntExtra("tab", 0));
        a.fetch();
        assertEquals(3, a.getVista());
    }

    @Test
    public void serverTabHelpExplainsTheRowButtons() throws Exception {
        signUpUser();
        PlayTabsActivity tabs = Robolectric.buildActivity(PlayTabsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayTabsActivity.class).putExtra("TAB", 2))
                .setup().get();
        // Each help text is checked in the view whose id it uses here, and the OK button must
        // dismiss the dialog.
        shadowOf(tabs).clickMenuItem(R.id.action_help);
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(tabs.getString(R.string.play_tab_help), ((TextView) help.findViewById(R.id.intro)).getText().toString());
        assertEquals(tabs.getString(R.string.play_tab_play), ((TextView) help.findViewById(R.id.play)).getText().toString());
        assertEquals(tabs.getString(R.string.play_tab_forum), ((TextView) help.findViewById(R.id.info)).getText().toString());
        assertEquals(tabs.getString(R.string.play_tab_rate), ((TextView) help.findViewById(R.id.delete)).getText().toString());
        help.findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(shadowOf(help).hasBeenDismissed());
    }

    @Test
    public void eachOrderOfTheServerList() throws Exception {
        signUpUser();
        String prefix = "Ord" + System.nanoTime();
        // c is the oldest and b the newest; views b>c>a, comments c>b>a, rating a(5)>c(4)>b(3).
        publish(prefix + "c", 5, 8, 8, 2);
        // The pauses keep each creation time more than a second after the previous one, so the
        // date order c, a, b has no ties.
        Thread.sleep(1100);
        publish(prefix + "a", 1, 0, 10, 2);
        Thread.sleep(1100);
        publish(prefix + "b", 9, 4, 3, 1);
        // With play_list set to "4", the first listing must read bca.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("play_list", "4").commit();
        PlayTabsActivity tabs = serverTab(prefix, 3);
        assertEquals("bca", names(tabs, prefix));

        // Each menu item pairs with the order at the same index. By rating it is acb (10/2=5,
        // 8/2=4, 3/1=3), by comments cba (8, 4, 0), by views bca (9, 5, 1), by date cab (oldest
        // first), and by name abc. Every pick must reorder the rows and close the popup.
        int[] items = {R.id.id_pop_val, R.id.id_pop_com, R.id.id_pop_played, R.id.id_pop_date, R.id.id_pop_alpha};
        String[] orders = {"acb", "cba", "bca", "cab", "abc"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(tabs).clickMenuItem(R.id.action_order);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(items[i]).performClick();
            assertEquals(orders[i], names(tabs, prefix));
            assertTrue(!popup.isShowing());
        }
    }

    @Test
    public void theListAsLoadedIsShown() throws Exception {
        signUpUser();
        String prefix = "Load" + System.nanoTime();
        // b is saved before a, yet with play_list set to "2" the rows must read ab.
        publish(prefix + "b", 0, 0, 0, 0);
        publish(prefix + "a", 0, 0, 0, 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("play_list", "2").commit();
        assertEquals("ab", names(serverTab(prefix, 2), prefix));
    }

    @Test
    public void aListArrivingAfterTheTabsClosedIsDropped() throws Exception {
        signUpUser();
        publish("Late" + System.nanoTime(), 0, 0, 0, 0);
        // The own (0) and server (2) tabs are left before the looper runs their list's message.
        for (int tab : new int[] {0, 2}) {
            // Snapshotting the threads lets the loop below join only the threads started during
            // this activity's run.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            // The activity runs through to destroy before the main looper handles any message
            // posted by its list load.
            Robolectric.buildActivity(PlayTabsActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), PlayTabsActivity.class).putExtra("TAB", tab))
                    .create().start().resume().pause().stop().destroy();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // New threads with the default "Thread-" name are joined for up to 20 seconds, so
                // their results are posted before the looper runs.
                if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
            }
            // Idling delivers the late list to a destroyed activity, and the test passes if
            // nothing throws.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Rates the named play from a fresh server tab and confirms; returns the tab screen. */
    static PlayTabsActivity rate(String name, float stars) throws Exception {
        PlayTabsActivity tabs = serverTab(name, 1);
        ((RatingBar) row(tabs, name).findViewById(R.id.ratingBar)).setRating(stars);
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        return tabs;
    }

    static List<ParseObject> ratesOf(Play p) throws ParseException {
        // These are the Rates objects whose play pointer is p, fetched with a blocking query.
        return ParseQuery.getQuery("Rates").whereEqualTo("play", p).find();
    }

    @Test
    public void aUserRatesAPlayOnlyOnce() throws Exception {
        signUpUser();
        String name = "Rate" + System.nanoTime();
        Play p = publish(name, 0, 0, 0, 0);
        // rater is a second user, not the author, and does the first rating.
        ParseUser rater = signUpUser();

        PlayTabsActivity tabs = rate(name, 4f);
        // After the confirmation, a "loaded" message appears, and its OK finishes the tab with
        // result 101.
        waitFor(() -> tabs.getString(R.string.loaded).equals(latestMessage()));
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(tabs::isFinishing);
        assertEquals(101, shadowOf(tabs).getResultCode());
        p.fetch();
        // The play now holds 4 stars over 1 rating, and one Rates object records the rater and the
        // 4.
        assertEquals(4.0, p.getEstrelles(), 0);
        assertEquals(1.0, p.getValoracions(), 0);
        List<ParseObject> rates = ratesOf(p);
        assertEquals(1, rates.size());
        assertEquals(rater.getObjectId(), rates.get(0).getParseUser("author").getObjectId());
        assertEquals(4.0, rates.get(0).getDouble("rates"), 0);

        // The same user again: refused, nothing changes.
        PlayTabsActivity again = rate(name, 2f);
        // The same user rating again gets "alreadyvalorated", and no total or Rates object
        // changes.
        waitFor(() -> again.getString(R.string.alreadyvalorated).equals(latestMessage()));
        p.fetch();
        assertEquals(4.0, p.getEstrelles(), 0);
        assertEquals(1, ratesOf(p).size());

        // Another user may rate it.
        signUpUser();
        PlayTabsActivity other = rate(name, 2f);
        waitFor(() -> other.getString(R.string.loaded).equals(latestMessage()));
        p.fetch();
        // Another user's 2 stars add to the total, giving 4 + 2 = 6 over 2 ratings, an average of
        // 3.
        assertEquals(6.0, p.getEstrelles(), 0);
        assertEquals(2.0, p.getValoracions(), 0);
        assertEquals(2, ratesOf(p).size());
    }
}
