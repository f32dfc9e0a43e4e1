/*
 * Checks the team screens end to end. The tabs' team item opens the player list, and the list's
 * menu leads to the new-player form and to the editor; after each change the list, and in places
 * the server, are compared with what was done. select builds the options menu the way the activity
 * and its fragments would and dispatches the chosen item. tap checks a row through a list click.
 * names and ids read the list's current adapter and return an empty list while none is set.
 * Players made through player belong to whichever user is logged in at that moment, which lets the
 * second test plant another user's player.
 */
package com.obdenor.basketcoach.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obdenor.basketcoach.AppTestCase;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.listfiles.PlayTabsActivity;
import com.obdenor.basketcoach.parse.Player;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TeamTest extends AppTestCase {

    /** Tabs menu > team, new player with name and photo, the list reloads and shows it. */
    @Test
    public void newPlayerFromTheTabsMenuIsListed() throws Exception {
        ParseUser user = signUpUser();
        PlayTabsActivity tabs = Robolectric.buildActivity(PlayTabsActivity.class).setup().get();
        select(tabs, R.id.action_team);
        // The tabs open the player list for a result, so the test builds that screen from the
        // captured intent itself.
        IntentForResult toTeam = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(SetupPlayerListActivity.class.getName(), toTeam.intent.getComponent().getClassName());
        SetupPlayerListActivity team = Robolectric.buildActivity(SetupPlayerListActivity.class, toTeam.intent).setup().get();
        // The list screen loads players behind mProgress, and menu actions are used only after it
        // closes.
        waitFor(() -> !team.mProgress.isShowing());

        select(team, R.id.action_new);
        IntentForResult toNew = shadowOf(team).getNextStartedActivityForResult();
        NewPlayerActivity form = Robolectric.buildActivity(NewPlayerActivity.class, toNew.intent).setup().get();
        String name = "Player " + System.nanoTime();
        ((EditText) form.findViewById(R.id.player_name)).setText(name);
        form.findViewById(R.id.player_choose_photo).performClick();
        IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        // The photo button may open the picker with either GET_CONTENT or PICK; both are accepted
        // as long as images are asked for.
        assertTrue(Intent.ACTION_GET_CONTENT.equals(pick.intent.getAction()) || Intent.ACTION_PICK.equals(pick.intent.getAction()));
        assertEquals("image/*", pick.intent.getType());
        // png returns a 16 by 16 red PNG; its bytes are compared with the stored photo at the end.
        byte[] png = png(Color.RED);
        // The picker's answer is a file URI to the same bytes, delivered as the form's result.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(imageFile(png)));
        form.findViewById(R.id.player_save).performClick();
        waitFor(form::isFinishing);
        // Saving finishes the form with RESULT_OK, which the list screen then receives.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        shadowOf(team).receiveResult(toNew.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // Receiving the result makes the list reload until the new name appears.
        waitFor(() -> names(team).contains(name));
        Player saved = (Player) ParseQuery.getQuery("Player").whereEqualTo("author", user).whereEqualTo("name", name).getFirst();
        // The photo comes back from the server byte for byte as picked.
        assertArrayEquals(png, saved.getPhoto().getData());
    }

    /** Edit needs exactly one checked player; remove deletes the checked ones; other users' players stay out. */
    @Test
    public void editCountDeleteAndOwnPlayersOnly() throws Exception {
        signUpUser();
        // Made under a first account and then logged out, this player belongs to another user, so
        // it must stay out of the list.
        Player foreign = player("Foreign " + System.nanoTime());
        ParseUser.logOut();
        signUpUser();
        // The leading space and nanoTime keep the three names distinct from players left by other
        // runs.
        String tag = " " + System.nanoTime();
        Player a = player("A" + tag), b = player("B" + tag), c = player("C" + tag);

        Intent toTeam = new Intent(RuntimeEnvironment.getApplication(), SetupPlayerListActivity.class);
        SetupPlayerListActivity team = Robolectric.buildActivity(SetupPlayerListActivity.class, toTeam).setup().get();
        // Three rows means only this user's players are listed.
        waitFor(() -> names(team).size() == 3);
        assertFalse(ids(team).contains(foreign.getObjectId()));

        // None checked, then two checked: answered, nothing opened, the list comes back.
        for (int[] rows : new int[][] {{}, {0, 1}}) {
            // The current adapter is kept so the wait can tell when the list has been rebuilt
            // after the refused edit.
            ListAdapter before = team.lvPlayers.getAdapter();
            for (int row : rows) tap(team, row);
            select(team, R.id.action_edit);
            waitFor(() -> team.lvPlayers.getAdapter() != before && team.lvPlayers.getAdapter() != null);
            // No checked row gets no_data_selected; two checked rows get too_much_data_selected.
            assertEquals(team.getString(rows.length == 0 ? R.string.no_data_selected : R.string.too_much_data_selected),
                    ShadowToast.getTextOfLatestToast());
            // A refused edit starts no editor.
            assertNull(shadowOf(team).getNextStartedActivityForResult());
            // The rebuilt list still holds all three players, so the loop's second pass starts
            // from the full list with nothing checked.
            assertEquals(3, names(team).size());
        }

        // Exactly one: the editor opens on it, starts from its name, answers a blank one, saves a new one.
        int rowB = ids(team).indexOf(b.getObjectId());
        // Positions come from ids because the list's order is not fixed by this test.
        tap(team, rowB);
        select(team, R.id.action_edit);
        waitFor(() -> shadowOf(team).peekNextStartedActivityForResult() != null);
        IntentForResult toEdit = shadowOf(team).getNextStartedActivityForResult();
        assertEquals(EditPlayerActivity.class.getName(), toEdit.intent.getComponent().getClassName());
        // The editor gets the player's objectId in the player extra.
        assertEquals(b.getObjectId(), toEdit.intent.getStringExtra("player"));
        EditPlayerActivity edit = Robolectric.buildActivity(EditPlayerActivity.class, toEdit.intent).setup().get();
        // The editor's name field is waited for before it is read, since the player is given to
        // the editor by id.
        waitFor(() -> edit.findViewById(R.id.player_name) != null);
        EditText field = edit.findViewById(R.id.player_name);
        assertEquals("B" + tag, field.getText().toString());
        // Two spaces count as a blank name: the save is refused with team_fill_name and the editor
        // stays open.
        field.setText("  ");
        edit.findViewById(R.id.player_save).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && edit.getString(R.string.team_fill_name).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(edit.isFinishing());
        field.setText("B2" + tag);
        edit.findViewById(R.id.player_save).performClick();
        waitFor(edit::isFinishing);
        // The editor's result code is passed back with no data intent, and the list reloads to
        // show the new name.
        shadowOf(team).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), null);
        waitFor(() -> names(team).contains("B2" + tag));

        // Remove two checked players: both gone from the list and from the server.
        tap(team, ids(team).indexOf(a.getObjectId()));
        tap(team, ids(team).indexOf(c.getObjectId()));
        select(team, R.id.action_remove);
        // After removing a and c, the list holds only b.
        waitFor(() -> ids(team).equals(listOf(b.getObjectId())));
        // The server's list of all players agrees, so the removal reached it as well.
        assertEquals(listOf(b.getObjectId()), ids(SetupPlayerListActivity.getListAllPlayers()));
    }

    /** Remove before any player is listed asks for a checked one. */
    @Test
    public void removeWithNoPlayersAsksForOne() throws Exception {
        signUpUser();
        SetupPlayerListActivity team = Robolectric.buildActivity(SetupPlayerListActivity.class).setup().get();
        // With no players, the list screen shows a no_data toast once loading is done.
        waitFor(() -> team.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()));
        select(team, R.id.action_remove);
        // Remove with nothing checked asks for a checked row with need_clic.
        assertEquals(team.getString(R.string.need_clic), ShadowToast.getTextOfLatestToast());
    }

    private static Player player(String name) throws Exception {
        Player p = new Player();
        p.setName(name);
        p.setAuthor(ParseUser.getCurrentUser());
        // The player is saved to the server at once, with the current user as author.
        p.save();
        return p;
    }

    /** Selects an item of the options menu as the activity and its fragments build it. */
    private static void select(Activity activity, int id) {
        Menu menu = new RoboMenu(activity);
        // onCreatePanelMenu builds the menu as the activity and its fragments would, so items
        // added by fragments can be found too.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.findItem(id);
        assertNotNull(item);
        // Only an item that is present and visible is selected; otherwise the assertion fails
        // before dispatch.
        assertTrue(item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private static void tap(SetupPlayerListActivity team, int row) {
        ListView lv = team.lvPlayers;
        // The row's view is found relative to the first visible position, and the row index
        // doubles as the item id.
        lv.performItemClick(lv.getChildAt(row - lv.getFirstVisiblePosition()), row, row);
    }

    private static List<String> names(SetupPlayerListActivity team) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = team.lvPlayers.getAdapter();
        // A null adapter gives an empty list, so waits may call this before the first load.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) names.add(((Player) adapter.getItem(i)).getName());
        return names;
    }

    private static List<String> ids(SetupPlayerListActivity team) {
        List<ParseObject> items = new ArrayList<>();
        ListAdapter adapter = team.lvPlayers.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) items.add((ParseObject) adapter.getItem(i));
        // The adapter's rows are read as ParseObjects so that the list overload below can turn
        // them into ids.
        return ids(items);
    }

    private static List<String> ids(List<ParseObject> objects) {
        List<String> ids = new ArrayList<>();
        for (ParseObject o : objects) ids.add(o.getObjectId());
        return ids;
    }

    private static List<String> listOf(String s) {
        List<String> l = new ArrayList<>();
        l.add(s);
        return l;
    }

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A picture file whose file URI the picker hands back. */
    private static Uri imageFile(byte[] data) throws Exception {
        // A nanoTime-based name in the app's cache directory keeps each run's picture file
        // separate.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + System.nanoTime() + ".png");
        // try-with-resources closes the stream before the URI is handed back.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return Uri.fromFile(file);
    }
}
