/*
 * Exercises the play tabs screen under Robolectric, with plays placed on external storage as
 * folders or zip archives and, for signed-up users, on the Parse backend. Fixtures write a
 * properties.txt line of author, name, date, category and description beside a two-frame GIF.
 * tabs() starts StartActivity, waits for its categories, and builds PlayTabsActivity from the
 * intent it started. Rows are driven by clicking buttons on adapter views found by play name, and
 * outcomes are read from the latest alert dialog, the next started activity, files on disk and
 * backend queries. tabs() also sets start and tabsIntent so a test can feed the tabs' result back
 * to StartActivity.
 */
package com.obdenor.basketcoach.listfiles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdenor.basketcoach.AppTestCase;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.StartActivity;
import com.obdenor.basketcoach.drawplay.EditPlayActivity;
import com.obdenor.basketcoach.parse.ParseTweetMsg;
import com.obdenor.basketcoach.parse.Play;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The own and received plays tabs, opened as StartActivity opens them, and what their rows do. */
public class PlayTabsTest extends AppTestCase {

    /**
     * Opaque ARGB values the drawn GIF frames are compared with; addImage receives the same
     * colours as RGB without alpha.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    final File ext = Environment.getExternalStorageDirectory();
    /**
     * Time-based suffix so play names do not collide with files or backend plays left by earlier
     * runs.
     */
    final String n = String.valueOf(System.nanoTime());
    ActivityController<StartActivity> start;
    Intent tabsIntent;

    /** A two-frame GIF: red, then blue, 300 ms each. */
    static byte[] gif() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x8 screen with a loop count of 0, which in GIF means repeat forever, so the view
        // keeps alternating red and blue while the waits poll.
        GifEncoder enc = new GifEncoder(out, 8, 8, 0);
        for (int rgb : new int[] {0xFF0000, 0x0000FF}) {
            // 64 pixels fill one 8x8 frame with a single colour.
            int[] px = new int[64];
            Arrays.fill(px, rgb);
            enc.addImage(px, 8, new ImageOptions().setDelay(300, TimeUnit.MILLISECONDS));
        }
        enc.finishEncoding();
        return out.toByteArray();
    }

    static void write(File f, byte[] data) throws Exception {
        // Missing parent folders are created first; an existing file is overwritten.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    static String props(String name, int cat, String desc) {
        // Field order is author, name, date, category id, description, joined by semicolons with
        // no escaping, so a description holding a semicolon would add a field.
        return "someone;" + name + ";01/02/2015;" + cat + ";" + desc;
    }

    /** A play saved on the device as PlayingNameActivity saves it, folder dated as given. */
    File devicePlay(String name, int cat, String desc, long modified) throws Exception {
        File dir = new File(ext, "PFC/" + name);
        write(new File(dir, "properties.txt"), props(name, cat, desc).getBytes());
        write(new File(dir, "movements.gif"), gif());
        // The folder time is set after both files are written, because writing into the folder
        // would change it again; the date-order test depends on these times.
        dir.setLastModified(modified);
        return dir;
    }

    static Play serverPlay(String name) throws Exception {
        Play p = new Play();
        p.setName(name);
        p.setAuthor(ParseUser.getCurrentUser());
        // The same two-frame GIF as the device fixture, so frame checks work for server plays too.
        p.setGifFile(new ParseFile("movements.gif", gif()));
        // Category 3 and this description are what the merge and edit tests expect to find on the
        // server copy.
        p.setCatid(3);
        p.setDescid("on the server");
        p.setPublicar(true);
        p.save();
        return p;
    }

    static List<Play> serverPlays(String name) throws Exception {
        // Filters by author and exact name, so only the current user's plays are returned.
        return ParseQuery.getQuery(Play.class).whereEqualTo("author", ParseUser.getCurrentUser())
                .whereEqualTo("name", name).find();
    }

    /** The tabs screen as StartActivity opens it: Start button, or at once for a user. */
    PlayTabsActivity tabs() throws Exception {
        start = Robolectric.buildActivity(StartActivity.class).setup();
        // Categories load in the background into the Categories preferences; the wait keeps later
        // tests from needing category names before they exist.
        waitFor(() -> !start.get().getSharedPreferences("Categories", 0).getAll().isEmpty());
        // The object id stays null until the user is saved, so an anonymous user has to press
        // Start first.
        if (ParseUser.getCurrentUser().getObjectId() == null) {
            start.get().findViewById(R.id.start).performClick();
        }
        tabsIntent = shadowOf(start.get()).getNextStartedActivityForResult().intent;
        PlayTabsActivity a = Robolectric.buildActivity(PlayTabsActivity.class, tabsIntent).setup().get();
        // Returns only once the own-plays tab has an adapter.
        waitFor(() -> tab(a, 0).getListAdapter() != null);
        return a;
    }

    static ListFragment tab(Activity a, int i) {
        // Index 0 is the device fragment and any other index the Bluetooth one; fragments are
        // found by class-name tag, so the result is null until that tab has been added.
        Class<?> c = i == 0 ? DeviceFilesFragment.class : BluetoothFilesFragment.class;
        return (ListFragment) a.getFragmentManager().findFragmentByTag(c.getName());
    }

    static List<String> items(ListFragment f) {
        List<String> l = new ArrayList<>();
        ListAdapter ad = f.getListAdapter();
        // Each adapter item is a semicolon-separated play string.
        for (int i = 0; i < ad.getCount(); i++) l.add((String) ad.getItem(i));
        return l;
    }

    static List<String> names(ListFragment f) {
        List<String> l = new ArrayList<>();
        // Row strings start with the name, unlike properties.txt, which starts with the author.
        for (String s : items(f)) l.add(s.split(";")[0]);
        return l;
    }

    static void click(ListFragment f, String name, int button) {
        // A fresh row view is built for the named play's position, and its button acts on that
        // row.
        View v = f.getListAdapter().getView(names(f).indexOf(name), null, f.getListView());
        v.findViewById(button).performClick();
    }

    static Intent nextStarted() {
        // Read from the application's shadow, so the activity that started it need not be known.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String message() {
        // Idling the main looper first lets posted dialogs appear. Null is returned when no alert
        // exists or the latest was dismissed, so waits can poll for a given text.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the work it posts run before the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Centre colour of the GIF view that ShowGifActivity shows for the intent. */
    static void assertFramesShow(Intent i) throws Exception {
        // The assertion holds only if the centre pixel is seen red and later blue, so both frames
        // must be decoded and animated in turn; the GIF view is the first child of addView.
        ShowGifActivity s = Robolectric.buildActivity(ShowGifActivity.class, i).setup().get();
        View v = ((ViewGroup) s.findViewById(R.id.addView)).getChildAt(0);
        waitFor(() -> colour(v) == RED);
        waitFor(() -> colour(v) == BLUE);
    }

    static int colour(View v) {
        // The view is drawn into a bitmap of its own size and sampled at its centre, e.g. a 100x60
        // view at (50, 30).
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    @Test
    public void ownTabOrdersByNameAndDateAndSearchesByPrefix() throws Exception {
        devicePlay("Bravo", 1, "b", 1388880000000L);   // 05/01/2014
        devicePlay("brisk", 1, "c", 1402000000000L);   // 06/2014
        devicePlay("Alpha", 2, "a", 1422748800000L);   // 01/02/2015
        PlayTabsActivity a = tabs();
        ListFragment f = tab(a, 0);
        // With no order chosen, the tab lists device plays by name.
        assertEquals(Arrays.asList("Alpha", "Bravo", "brisk"), names(f));

        shadowOf(a).clickMenuItem(R.id.action_order);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.id_pop_date).performClick();
        // Date order puts the folder with the oldest modification time first, as set by
        // devicePlay.
        assertEquals(Arrays.asList("Bravo", "brisk", "Alpha"), names(f));
        shadowOf(a).clickMenuItem(R.id.action_order);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.id_pop_alpha).performClick();
        assertEquals(Arrays.asList("Alpha", "Bravo", "brisk"), names(f));

        SearchView search = (SearchView) a.findViewById(R.id.action_search);
        // The search keeps names beginning with the query, so Br matches Bravo but not brisk; an
        // empty query brings all three back.
        search.setQuery("Br", false);
        assertEquals(Arrays.asList("Bravo"), names(f));
        search.setQuery("", false);
        assertEquals(3, names(f).size());
    }

    @Test
    public void ownTabMergesTheUsersServerPlays() throws Exception {
        signUpUser();
        devicePlay("Same" + n, 1, "device", 1422748800000L);
        devicePlay("Dev" + n, 1, "device", 1893456000000L);   // 2030: the newest
        Play same = serverPlay("same" + n);
        serverPlay("Srv" + n);
        // Setting play_list to 1 makes the own tab include the signed-up user's server plays.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("play_list", "1").commit();
        ListFragment f = tab(tabs(), 0);
        // With the merge on, the most recently modified device play is expected at index 2 before
        // any reordering.
        assertEquals("Dev" + n, names(f).get(2));
        shadowOf(f.getActivity()).clickMenuItem(R.id.action_order);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.id_pop_alpha).performClick();
        // Same and same merge into one row under the server spelling, so three rows show for four
        // plays.
        assertEquals(Arrays.asList("Dev" + n, "Srv" + n, "same" + n), names(f));
        String merged = items(f).get(2);
        // The merged row takes the server's GIF URL as its third field and the server's category
        // and description.
        assertEquals(same.getGifFile().getUrl(), merged.split(";")[2]);
        assertTrue(merged.endsWith(";3;on the server"));
    }

    @Test
    public void receivedTabListsPlaysInformsPlaysAndDeletes() throws Exception {
        File zip = new File(ext, "Download/Got" + n + ".pfc.zip");
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("movements.gif"));
        out.write(gif());
        out.putNextEntry(new ZipEntry("properties.txt"));
        out.write(props("Got" + n, 2, "sent to me").getBytes());
        out.close();
        // Each of these one-byte files has a name outside the real archive's pattern, and none is
        // expected in the list.
        for (String other : new String[] {"Old.v2.pfc.zip", "Other.zip", ".pfc.zip", "Mp4.pfc.mp4"}) {
            write(new File(ext, "Download/" + other), new byte[] {1});
        }
        PlayTabsActivity a = tabs();
        // Selecting navigation item 1 adds the received tab on demand, so the wait covers both the
        // fragment and its adapter.
        a.getActionBar().setSelectedNavigationItem(1);
        waitFor(() -> tab(a, 1) != null && tab(a, 1).getListAdapter() != null);
        ListFragment f = tab(a, 1);
        assertEquals(Arrays.asList("Got" + n), names(f));

        click(f, "Got" + n, R.id.action_info);
        // Info lists author, name, date, category and description one per line, category id 2
        // being shown as a name from the loaded categories.
        assertEquals("someone\nGot" + n + "\n01/02/2015\nFast break\nsent to me", message());
        click(f, "Got" + n, R.id.action_play);
        assertFramesShow(nextStarted());

        click(f, "Got" + n, R.id.action_delete);
        ok();
        assertFalse(zip.exists());
        assertTrue(a.isFinishing());
        // Deleting the archive finishes the tabs screen; once that result reaches StartActivity,
        // it reopens the tabs with TAB 1, the received tab.
        shadowOf(start.get()).receiveResult(tabsIntent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals(1, shadowOf(start.get()).getNextStartedActivityForResult().intent.getIntExtra("TAB", -1));
    }

    @Test
    public void helpAndAboutOfBothTabs() throws Exception {
        PlayTabsActivity a = tabs();
        shadowOf(a).clickMenuItem(R.id.action_help);
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.play_tab_info), ((TextView) help.findViewById(R.id.info)).getText().toString());
        // The own tab's help dialog keeps its upload and share icons invisible.
        assertEquals(View.INVISIBLE, help.findViewById(R.id.upload_).getVisibility());
        assertEquals(View.INVISIBLE, help.findViewById(R.id.action_share).getVisibility());
        help.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(help.isShowing());
        shadowOf(a).clickMenuItem(R.id.action_about);
        assertEquals(string(R.string.play_tab_about),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.play)).getText().toString());

        // After switching to the received tab, the same menu item opens other help, checked
        // through its delete text.
        a.getActionBar().setSelectedNavigationItem(1);
        waitFor(() -> tab(a, 1) != null);
        shadowOf(a).clickMenuItem(R.id.action_help);
        assertEquals(string(R.string.play_tab_delete),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.delete)).getText().toString());
    }

    @Test
    public void playShowsTheFramesOfAServerPlay() throws Exception {
        signUpUser();
        Play p = serverPlay("Play" + n);
        ListFragment f = tab(tabs(), 0);
        click(f, "Play" + n, R.id.action_play);
        Intent i = nextStarted();
        // For a server play, PLAY_DIR holds the GIF file's URL instead of a folder path.
        assertEquals(p.getGifFile().getUrl(), i.getStringExtra("PLAY_DIR"));
        assertFramesShow(i);
    }

    @Test
    public void infoShowsNameDateCategoryAndDescription() throws Exception {
        devicePlay("Info" + n, 2, "a fast one", 1422748800000L);
        ListFragment f = tab(tabs(), 0);
        click(f, "Info" + n, R.id.action_info);
        // The expected date is read from the row's second field; unlike received-tab info, this
        // text has no author line.
        String date = items(f).get(names(f).indexOf("Info" + n)).split(";")[1];
        assertEquals("Info" + n + "\n" + date + "\nFast break\na fast one", message());
    }

    @Test
    public void editRenamesTheFolderRewritesPropertiesAndTheServerPlay() throws Exception {
        String user = signUpUser().getUsername();
        File old = devicePlay("Edit" + n, 1, "old", 1422748800000L);
        serverPlay("Edit" + n);
        ListFragment f = tab(tabs(), 0);
        click(f, "Edit" + n, R.id.action_edit);
        EditPlayActivity e = Robolectric.buildActivity(EditPlayActivity.class, nextStarted()).setup().get();
        TextView name = (TextView) e.findViewById(R.id.entry), desc = (TextView) e.findViewById(R.id.entry2);
        // The edit screen shows the server copy's description, not the device one.
        assertEquals("on the server", desc.getText().toString());
        // A description of spaces only is refused with the fill message before anything is
        // written.
        desc.setText(" ");
        shadowOf(e).clickMenuItem(R.id.action_done);
        assertEquals(string(R.string.fill), message());

        name.setText("New" + n);
        desc.setText("new desc");
        ((Spinner) e.findViewById(R.id.desc_spinner)).setSelection(4);
        shadowOf(e).clickMenuItem(R.id.action_done);
        // Saving runs in the background; the edit_play message marks its end.
        waitFor(() -> string(R.string.edit_play).equals(message()));
        assertFalse(old.exists());
        String props = new String(com.obdenor.basketcoach.utils.Utils.readFile(ext + "/PFC/New" + n + "/properties.txt"));
        // The folder is renamed, and properties.txt is rewritten with the signed-up user as author
        // instead of the fixture's someone.
        assertTrue(props, props.startsWith(user + ";New" + n + ";") && props.endsWith(";4;new desc"));
        Play p = serverPlays("New" + n).get(0);
        assertEquals("new desc", p.getDescid());
        assertEquals(4, p.getCatid());
        ok();
        assertTrue(e.isFinishing());
    }

    @Test
    public void deleteRemovesFolderAndServerPlayAndReopensTheTab() throws Exception {
        signUpUser();
        File dir = devicePlay("Del" + n, 1, "d", 1422748800000L);
        serverPlay("Del" + n);
        PlayTabsActivity a = tabs();
        click(tab(a, 0), "Del" + n, R.id.action_delete);
        ok();
        waitFor(a::isFinishing);
        assertFalse(dir.exists());
        assertTrue(serverPlays("Del" + n).isEmpty());
        shadowOf(start.get()).receiveResult(tabsIntent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        // After a delete on the own tab, StartActivity reopens the tabs with TAB 0, unlike the
        // received-tab delete, which asks for 1.
        assertEquals(0, shadowOf(start.get()).getNextStartedActivityForResult().intent.getIntExtra("TAB", -1));
    }

    @Test
    public void uploadSavesPlayAndFirstMessageThenTogglesPrivacy() throws Exception {
        signUpUser();
        devicePlay("Up" + n, 2, "first message", 1422748800000L);
        ListFragment f = tab(tabs(), 0);
        click(f, "Up" + n, R.id.action_upload);
        waitFor(() -> string(R.string.loaded).equals(message()));
        Play p = serverPlays("Up" + n).get(0);
        // The first upload saves the play public with one comment, the device description becoming
        // its first message.
        assertEquals(1, p.getComentaris());
        assertTrue(p.getPublicar());
        assertEquals(2, p.getCatid());
        assertArrayEquals(gif(), p.getGifFile().getData());
        ParseTweetMsg m = ParseQuery.getQuery(ParseTweetMsg.class).whereEqualTo("Play", p).getFirst();
        assertEquals("first message", m.getTweet());

        // Dismissed so message() stops returning loaded before the second upload's dialog appears.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Uploading an already uploaded play asks about privacy, and confirming turns publicar
        // from true to false.
        click(f, "Up" + n, R.id.action_upload);
        waitFor(() -> string(R.string.public_privacy).equals(message()));
        ok();
        waitFor(() -> string(R.string.loaded).equals(message()));
        assertFalse(serverPlays("Up" + n).get(0).getPublicar());
    }

    @Test
    public void shareOffersTheGifUrlToTwitterAndFacebookAndAZipToBluetooth() throws Exception {
        signUpUser();
        File dir = devicePlay("Share" + n, 1, "s", 1422748800000L);
        write(new File(dir, "notes.txt"), new byte[] {1});
        Play p = serverPlay("Share" + n);
        PlayTabsActivity a = tabs();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/gif");
        String[][] apps = {{"com.twitter.android", "com.twitter.composer.ComposerActivity"},
                {"com.twitter.android", "com.twitter.app.dm.DMActivity"},
                {"com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler"},
                {"com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity"}};
        // Four resolve entries are registered for a GIF send: two activities of one app, one of
        // another, and the Bluetooth sender.
        for (String[] app : apps) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = app[0];
            ri.activityInfo.name = app[1];
            shadowOf(a.getPackageManager()).addResolveInfoForIntent(send, ri);
        }
        click(tab(a, 0), "Share" + n, R.id.action_share);
        waitFor(() -> Intent.ACTION_CHOOSER.equals(shadowOf(a).peekNextStartedActivity().getAction()));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        List<Intent> offered = new ArrayList<>();
        offered.add((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable i : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) offered.add((Intent) i);
        // Three intents are offered for the four entries: the chooser's main intent carries the
        // GIF URL, the first initial intent targets the second app with the same URL, and the last
        // carries a zip.
        assertEquals(3, offered.size());
        assertEquals(p.getGifFile().getUrl(), offered.get(0).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.facebook.katana", offered.get(1).getPackage());
        assertEquals(p.getGifFile().getUrl(), offered.get(1).getStringExtra(Intent.EXTRA_TEXT));
        Uri zip = offered.get(2).getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is written to a tmp folder inside the play's folder and named after the play.
        assertEquals(new File(dir, "tmp/Share" + n + ".pfc.zip").getPath(), zip.getPath());
        ZipFile z = new ZipFile(zip.getPath());
        List<String> entries = new ArrayList<>();
        for (ZipEntry e : java.util.Collections.list(z.entries())) entries.add(e.getName());
        java.util.Collections.sort(entries);
        // notes.txt is left out: the archive holds only the GIF and properties.txt, whose text is
        // unchanged.
        assertEquals(Arrays.asList("movements.gif", "properties.txt"), entries);
        assertEquals(props("Share" + n, 1, "s"), new String(z.getInputStream(z.getEntry("properties.txt")).readAllBytes()));
    }

    @Test
    public void foldersAndArchivesWithoutPropertiesShowNoPlay() throws Exception {
        devicePlay("Good" + n, 1, "g", 1422748800000L);
        // A folder with a GIF but no properties.txt must not appear in the own tab.
        write(new File(ext, "PFC/Bare" + n + "/movements.gif"), gif());
        File zip = new File(ext, "Download/Bare" + n + ".pfc.zip");
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("movements.gif"));
        out.write(gif());
        out.close();
        PlayTabsActivity a = tabs();
        assertEquals(Arrays.asList("Good" + n), names(tab(a, 0)));
        a.getActionBar().setSelectedNavigationItem(1);
        waitFor(() -> tab(a, 1) != null && tab(a, 1).getListAdapter() != null);
        // The received tab still lists an archive without properties, but its info answers with
        // no_data.
        click(tab(a, 1), "Bare" + n, R.id.action_info);
        assertEquals(string(R.string.no_data), message());
    }

    @Test
    public void deleteRemovesAPlayThatWasSharedByBluetooth() throws Exception {
        File dir = devicePlay("Sent" + n, 1, "s", 1422748800000L);
        PlayTabsActivity a = tabs();
        // A leftover archive in tmp, as sharing leaves one, must not stop the folder from being
        // removed.
        write(new File(dir, "tmp/Sent" + n + ".pfc.zip"), new byte[] {1});
        click(tab(a, 0), "Sent" + n, R.id.action_delete);
        ok();
        assertFalse(dir.exists());
    }

    @Test
    public void videoPlayerPlaysTheUriAndAnswersOkAtTheEnd() throws Exception {
        File video = new File(ext, "clip.mp4");
        // Only the URI handed to the VideoView and its playing state are checked, not the file's
        // content.
        write(video, new byte[] {0, 0, 0, 24});
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("PLAY_DIR", Uri.fromFile(video).toString());
        VideoPlayerActivity v = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get();
        VideoView view = (VideoView) v.findViewById(R.id.surfacevideoview);
        assertEquals(Uri.fromFile(video).toString(), shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
        // Calling the completion listener directly ends playback, after which the player finishes
        // with RESULT_OK.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(v.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
    }

    @Test
    public void editToAnotherPlaysNameIsAnsweredAndChangesNothing() throws Exception {
        devicePlay("Keep" + n, 1, "kept", 1422748800000L);
        devicePlay("Edit" + n, 1, "old", 1422748800000L);
        click(tab(tabs(), 0), "Edit" + n, R.id.action_edit);
        EditPlayActivity e = Robolectric.buildActivity(EditPlayActivity.class, nextStarted()).setup().get();
        ((TextView) e.findViewById(R.id.entry)).setText("Keep" + n);
        shadowOf(e).clickMenuItem(R.id.action_done);
        // Renaming onto another play's name is answered with the repeated message; the other
        // play's properties stay as they were and the edited folder stays in place.
        assertEquals(string(R.string.repeated), message());
        assertEquals(props("Keep" + n, 1, "kept"), new String(com.obdenor.basketcoach.utils.Utils.readFile(ext + "/PFC/Keep" + n + "/properties.txt")));
        assertTrue(new File(ext, "PFC/Edit" + n + "/properties.txt").exists());
    }
}
