/*
 * Runs the play drawing screens on Robolectric with real pixels and, where a user is signed up,
 * against the real backend. The helpers act like a user: add presses the tabs' add item, drag
 * sends a finger's touch events to the drag layer, ok presses a dialog's positive button, and stop
 * and name carry a recording through to the naming screen. Recorded drops leave pictures in
 * PFC/recording on external storage. The tests read the animated GIF built from them, counting its
 * frames with gifFrames and checking its pixels.
 */
package com.obdenor.basketcoach.drawplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdenor.basketcoach.AppTestCase;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.listfiles.PlayTabsActivity;
import com.obdenor.basketcoach.parse.Play;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** New play, drawing and recording, naming and saving, drawing help. */
public class DrawPlayTest extends AppTestCase {
    /**
     * This is the PFC folder on external storage: DragController keeps recorded frames in its
     * recording folder, and each named play is saved in a folder of its own inside it.
     */
    private File pfc;

    @Before
    public void categories() {
        // What StartActivity keeps from the backend's categories.
        RuntimeEnvironment.getApplication().getSharedPreferences("Categories", 0).edit().putString("1", "Attack").commit();
        pfc = new File(Environment.getExternalStorageDirectory(), "PFC");
    }

    @Test
    public void addWithoutAccountOpensTheDrawingAtOnce() {
        PlayTabsActivity tabs = Robolectric.buildActivity(PlayTabsActivity.class).setup().get();
        // Without a user, the add item opens the drawing screen itself, with request code 13,
        // rather than the player list.
        IntentForResult next = add(tabs);
        assertEquals(DrawPlayActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(13, next.requestCode);
        DrawPlayActivity draw = Robolectric.buildActivity(DrawPlayActivity.class, next.intent).setup().get();
        // No players were chosen, so the tokens keep their own drawing, and p1's centre is this
        // blue.
        assertNull(draw.players);
        assertEquals(Color.rgb(30, 60, 200), centre(draw, R.id.p1));
        // Here the court picture is 520 pixels high; after the half court item it is 300.
        assertEquals(520, ((BitmapDrawable) draw.findViewById(R.id.imageView).getBackground()).getBitmap().getHeight());
    }

    @Test
    public void addWithAccountDrawsTheFiveChosenPlayers() throws Exception {
        PlayerListActivity list = playerList(5);
        ListView lv = list.findViewById(R.id.listplayer);
        // Five item clicks select rows 0 to 4.
        for (int i = 0; i < 5; i++) lv.performItemClick(null, i, i);
        shadowOf(list).clickMenuItem(R.id.action_done);
        IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(13, next.requestCode);
        DrawPlayActivity draw = Robolectric.buildActivity(DrawPlayActivity.class, next.intent).setup().get();
        assertEquals(5, draw.players.size());
        int[] tokens = {R.id.p1, R.id.p2, R.id.p3, R.id.p4, R.id.p5};
        // The photos arrive after the screen is built, so the test waits until each token's centre
        // is the cyan of the photos that playerList uploaded.
        waitFor(() -> {
            for (int id : tokens) if (centre(draw, id) != Color.CYAN) return false;
            return true;
        });
    }

    @Test
    public void playerListTakesNoneOrExactlyFive() throws Exception {
        PlayerListActivity list = playerList(5);
        ListView lv = list.findViewById(R.id.listplayer);
        for (int i = 0; i < 3; i++) lv.performItemClick(null, i, i);
        shadowOf(list).clickMenuItem(R.id.action_done);
        // Three players are refused: nothing starts and a toast explains why.
        assertNull(shadowOf(list).getNextStartedActivityForResult());
        assertEquals(list.getString(R.string.not_num_players), ShadowToast.getTextOfLatestToast());
        // Clicking the same rows again unselects them, and with none selected, done opens the
        // drawing without the players_selected extra.
        for (int i = 0; i < 3; i++) lv.performItemClick(null, i, i);
        shadowOf(list).clickMenuItem(R.id.action_done);
        IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
        assertFalse(next.intent.hasExtra("players_selected"));
        assertEquals(3, list.getSharedPreferences("Others", 0).getInt("SKIP_PLAYERS", 0));
    }

    @Test
    public void recordedMovesBecomeTheFramesOfTheGif() throws Exception {
        PlayTabsActivity tabs = Robolectric.buildActivity(PlayTabsActivity.class).setup().get();
        DrawPlayActivity draw = Robolectric.buildActivity(DrawPlayActivity.class, add(tabs).intent).setup().get();
        View ball = draw.findViewById(R.id.b);
        // This point lies 16 pixels inside the ball's corner; it is taken before the ball moves
        // and is looked up in the first frame.
        float ballX = ball.getX() + 16, ballY = ball.getY() + 16;
        shadowOf(draw).clickMenuItem(R.id.action_record);
        // The record item shows a dialog naming the duration, which is 20 seconds here with no
        // user signed up.
        waitFor(() -> message().contains("20 " + draw.getString(R.string.seconds)));
        ok();
        drag(draw, R.id.p1, -40, -100, 1000);
        // The p2 drag is held only 50 ms, so it starts no drag and leaves no frame; the two frames
        // come from the p1 and ball drops.
        drag(draw, R.id.p2, 60, 60, 50);
        drag(draw, R.id.b, 0, -150, 1000);
        IntentForResult naming = stop(draw);
        assertEquals(PlayingNameActivity.class.getName(), naming.intent.getComponent().getClassName());
        // The naming screen is opened for a result with request code 29.
        assertEquals(29, naming.requestCode);
        File gif = new File(pfc, "recording/movements.gif");
        assertEquals(2, gifFrames(gif));
        // The first frame is the first move: the ball still stands where it started.
        Bitmap first = BitmapFactory.decodeFile(gif.getPath());
        // Frames are pictures of the whole base layer, so the GIF is exactly as high as that
        // layer.
        assertEquals(draw.findViewById(R.id.base_layer).getHeight(), first.getHeight());
        int c = first.getPixel((int) ballX, (int) ballY);
        // The pixel must fall in a range of strong red, middling green and little blue; if it does
        // not, the colour's hex is the failure message.
        assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) > 80 && Color.green(c) < 160 && Color.blue(c) < 50);
        // Back from the naming screen: a new recording starts from no frames.
        shadowOf(draw).receiveResult(naming.intent, Activity.RESULT_CANCELED, null);
        assertFalse(draw.isFinishing());
        shadowOf(draw).clickMenuItem(R.id.action_record);
        waitFor(() -> message().contains("20 " + draw.getString(R.string.seconds)));
        ok();
        drag(draw, R.id.p1, 40, 100, 1000);
        stop(draw);
        // Only the one drag of the new recording is in the GIF, so the earlier frames were not
        // kept.
        assertEquals(1, gifFrames(gif));
    }

    @Test
    public void countdownEndBuildsThePlayWithTheUsersDuration() throws Exception {
        ParseUser user = signUpUser();
        ParseObject props = ParseObject.create("VideoProperties");
        props.put("author", user);
        // The user's duration is stored as a string of milliseconds, and 3000 is shown as 3
        // seconds.
        props.put("duration", "3000");
        props.save();
        DrawPlayActivity draw = Robolectric.buildActivity(DrawPlayActivity.class).setup().get();
        shadowOf(draw).clickMenuItem(R.id.action_record);
        waitFor(() -> message().contains("3 " + draw.getString(R.string.seconds)));
        ok();
        drag(draw, R.id.p3, -50, 50, 1000);
        // Moving the main looper's clock 3 seconds ahead lets the countdown end without stop being
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(draw.getString(R.string.record_play), message());
        ok();
        // After the confirmation, the test waits until the next screen has been started.
        waitFor(() -> shadowOf(draw).peekNextStartedActivityForResult() != null);
        assertEquals(1, gifFrames(new File(pfc, "recording/movements.gif")));
    }

    @Test
    public void courtItemsSwitchTheCourt() {
        PlayTabsActivity tabs = Robolectric.buildActivity(PlayTabsActivity.class).setup().get();
        IntentForResult next = add(tabs);
        DrawPlayActivity draw = Robolectric.buildActivity(DrawPlayActivity.class, next.intent).setup().get();
        shadowOf(draw).clickMenuItem(R.id.action_half);
        ok();
        // The half court item ends the drawing with result code 553, and the tab screen answers
        // that result by starting the drawing again.
        assertEquals(553, shadowOf(draw).getResultCode());
        shadowOf(tabs).receiveResult(next.intent, 553, null);
        IntentForResult again = shadowOf(tabs).getNextStartedActivityForResult();
        DrawPlayActivity half = Robolectric.buildActivity(DrawPlayActivity.class, again.intent).setup().get();
        // The new drawing has the shorter court picture.
        assertEquals(300, ((BitmapDrawable) half.findViewById(R.id.imageView).getBackground()).getBitmap().getHeight());
    }

    @Test
    public void tokenMovesOnlyWhileItsDragRunsAndOnlyRecordedDropsMakeFrames() {
        DrawPlayActivity draw = Robolectric.buildActivity(DrawPlayActivity.class).setup().get();
        View p4 = draw.findViewById(R.id.p4);
        float x = p4.getX(), y = p4.getY();
        drag(draw, R.id.p4, 80, 90, 50);
        // A 50 ms hold starts no drag, so the token stays where it was.
        assertEquals(x, p4.getX(), 0);
        assertEquals(y, p4.getY(), 0);
        drag(draw, R.id.p4, 80, 90, 1000);
        // After a 1000 ms hold the token moves by exactly the finger's path, because
        // DragController adds the distance from the down point to the translation the token had at
        // the start.
        assertEquals(x + 80, p4.getX(), 0);
        assertEquals(y + 90, p4.getY(), 0);
        // A short hold after a finished drag again moves nothing, so each drag needs its own long
        // hold.
        drag(draw, R.id.p4, -60, -60, 50);
        assertEquals(x + 80, p4.getX(), 0);
        // Drags made outside a recording save no frames, so the recording folder is not made.
        assertFalse(new File(pfc, "recording").exists());
    }

    @Test
    public void namingSavesThePlayOnTheDevice() throws Exception {
        PlayTabsActivity tabs = Robolectric.buildActivity(PlayTabsActivity.class).setup().get();
        IntentForResult drawing = add(tabs);
        DrawPlayActivity draw = Robolectric.buildActivity(DrawPlayActivity.class, drawing.intent).setup().get();
        String name = "play" + System.nanoTime();
        // Without a user, the naming screen answers with the not_user_loaded message.
        PlayingNameActivity naming = name(draw, name);
        waitFor(() -> naming.getString(R.string.not_user_loaded).equals(message()));
        ok();
        assertEquals(Activity.RESULT_OK, shadowOf(naming).getResultCode());
        // The drawing screen gets OK from the naming screen and finishes; its own result, passed
        // on to the tabs, finishes them too.
        shadowOf(draw).receiveResult(new Intent(draw, PlayingNameActivity.class), Activity.RESULT_OK, null);
        assertTrue(draw.isFinishing());
        shadowOf(tabs).receiveResult(drawing.intent, shadowOf(draw).getResultCode(), null);
        assertTrue(tabs.isFinishing());
        // Saving removes the recording folder, and the GIF of the one recorded move sits in a
        // folder named after the play.
        assertFalse(new File(pfc, "recording").exists());
        assertEquals(1, gifFrames(new File(pfc, name + "/movements.gif")));
        // properties.txt holds fields separated by semicolons: the user text, the name, and at
        // indexes 3 and 4 the values checked below, the last of which is the description.
        String[] props = new String(Files.readAllBytes(new File(pfc, name + "/properties.txt").toPath())).split(";");
        assertEquals(draw.getString(R.string.no_user_connected), props[0]);
        assertEquals(name, props[1]);
        assertEquals("1", props[3]);
        assertEquals("A pick and roll", props[4]);
    }

    @Test
    public void namingUploadsThePlayWithItsFirstMessage() throws Exception {
        ParseUser user = signUpUser();
        String name = "play" + System.nanoTime();
        PlayingNameActivity naming = name(Robolectric.buildActivity(DrawPlayActivity.class).setup().get(), name);
        waitFor(() -> naming.getString(R.string.loaded).equals(message()));
        // The saved play is found on the server by its author and its name, which is unique for
        // each run.
        Play play = (Play) ParseQuery.getQuery("Play").whereEqualTo("author", user).whereEqualTo("name", name).getFirst();
        assertEquals(1, play.getComentaris());
        assertEquals(1, play.getCatid());
        byte[] gif = play.getGifFile().getData();
        // The uploaded GIF matches the local file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(pfc, name + "/movements.gif").toPath()), gif);
        ParseObject msg = ParseQuery.getQuery("Message").whereEqualTo("Play", play).getFirst();
        // The description becomes the text of the play's first Message.
        assertEquals("A pick and roll", msg.getString("Tweet"));
        assertTrue(new File(pfc, name + "/properties.txt").exists());
    }

    @Test
    public void nameChecksAnswerBlankAndRepeatedNames() throws Exception {
        // A folder with that name already exists, along with a recording folder that must survive
        // the failed checks.
        assertTrue(new File(pfc, "Fast break").mkdirs());
        assertTrue(new File(pfc, "recording").mkdirs());
        PlayingNameActivity naming = Robolectric.buildActivity(PlayingNameActivity.class).setup().get();
        ((TextView) naming.findViewById(R.id.entry2)).setText("A play");
        shadowOf(naming).clickMenuItem(R.id.action_done);
        // An empty name with a description is answered with the fill message.
        waitFor(() -> naming.getString(R.string.fill).equals(message()));
        ((TextView) naming.findViewById(R.id.entry)).setText("  fast BREAK ");
        // A name that matches the existing folder once trimmed and with case ignored is refused as
        // repeated.
        shadowOf(naming).clickMenuItem(R.id.action_done);
        waitFor(() -> naming.getString(R.string.repeated).equals(message()));
        assertTrue(new File(pfc, "recording").isDirectory());
        assertFalse(naming.isFinishing());
    }

    @Test
    public void helpShowsAtFirstUntilDontShowAgain() {
        PlayTabsActivity tabs = Robolectric.buildActivity(PlayTabsActivity.class).setup().get();
        DrawPlayActivity draw = Robolectric.buildActivity(DrawPlayActivity.class, add(tabs).intent).setup().get();
        // The help dialog opens by itself on the first drawing.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(draw.getString(R.string.hm_draw), ((TextView) help.findViewById(R.id.intro)).getText().toString());
        CheckBox check = help.findViewById(R.id.action_show);
        assertEquals(draw.getString(R.string.not_show_again), check.getText().toString());
        // Ticking the box before pressing OK stores the choice not to show the help again.
        check.setChecked(true);
        help.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(help.isShowing());
        Robolectric.buildActivity(DrawPlayActivity.class, add(tabs).intent).setup();
        // The next drawing opens no new dialog, so the latest dialog is still the old one.
        assertSame(help, ShadowDialog.getLatestDialog());
        // The help item still shows it, and its OK keeps the choice.
        DrawPlayActivity later = Robolectric.buildActivity(DrawPlayActivity.class, add(tabs).intent).setup().get();
        shadowOf(later).clickMenuItem(R.id.action_help);
        Dialog asked = ShadowDialog.getLatestDialog();
        assertNotSame(help, asked);
        assertTrue(asked.isShowing());
        asked.findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(later.getSharedPreferences("Others", 0).getBoolean("skipMessage", false));
    }

    @Test
    public void playBuiltWhilePausedOpensTheNamingOnResumeAndNoTimerStays() throws Exception {
        ActivityController<DrawPlayActivity> c = Robolectric.buildActivity(DrawPlayActivity.class).setup();
        DrawPlayActivity draw = c.get();
        shadowOf(draw).clickMenuItem(R.id.action_record);
        waitFor(() -> message().startsWith(draw.getString(R.string.duration_set)));
        ok();
        drag(draw, R.id.p2, 30, 60, 1000);
        // The screen is paused before stop, so the finished play cannot open the naming screen
        // yet.
        c.pause();
        shadowOf(draw).clickMenuItem(R.id.action_stop);
        ok();
        // Thread subclasses declared inside DrawPlayActivity have class names that begin with its
        // name; the wait ends once none of them is alive.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(DrawPlayActivity.class.getName())));
        shadowOf(Looper.getMainLooper()).idle();
        // No screen was started while the activity was paused.
        assertNull(shadowOf(draw).peekNextStartedActivityForResult());
        c.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming opens the naming screen that was held back.
        assertEquals(PlayingNameActivity.class.getName(), shadowOf(draw).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds later nothing is scheduled on the main looper, so no timer is left running.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** The tabs' add action as the user presses it, and the screen it starts. */
    private static IntentForResult add(PlayTabsActivity tabs) {
        shadowOf(tabs).clickMenuItem(R.id.action_add);
        // This takes the started intent off the queue, so each call sees only what its own press
        // started.
        return shadowOf(tabs).getNextStartedActivityForResult();
    }

    /** A logged-in user with n players, each with a cyan photo, on the player list the add action opens. */
    private static PlayerListActivity playerList(int n) throws Exception {
        ParseUser user = signUpUser();
        // Each player gets a 60 by 60 cyan PNG as its photo and is saved on the backend with the
        // user as author.
        Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.CYAN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int i = 0; i < n; i++) {
            ParseObject p = ParseObject.create("Player");
            p.put("author", user);
            p.put("name", "player" + i);
            p.put("photo", new ParseFile("photo.png", png.toByteArray()));
            p.save();
        }
        PlayTabsActivity tabs = Robolectric.buildActivity(PlayTabsActivity.class).setup().get();
        IntentForResult next = add(tabs);
        assertEquals(PlayerListActivity.class.getName(), next.intent.getComponent().getClassName());
        PlayerListActivity list = Robolectric.buildActivity(PlayerListActivity.class, next.intent).setup().get();
        ListView lv = list.findViewById(R.id.listplayer);
        // onCreate and onResume both load the list: the rows stay once both loads have ended.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(PlayerListActivity.class.getName())));
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter then has one row per player.
        assertEquals(n, lv.getAdapter().getCount());
        return list;
    }

    /** A finger on the token: down, held holdMs, moved by dx, dy, lifted. */
    private static void drag(Activity a, int id, int dx, int dy, long holdMs) {
        View layer = a.findViewById(R.id.drag_layer);
        View v = a.findViewById(id);
        // The finger starts at the token's centre; getX and getY include the token's translation,
        // so a moved token is touched where it now stands.
        float x = v.getX() + v.getWidth() / 2f, y = v.getY() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding moves the main looper's clock ahead by holdMs and runs the tasks that fall due
        // in that time; the tests show that 1000 ms starts a drag and 50 ms does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // Two moves follow, half way and then all the way, and then the lift at the end point;
        // with a drag running, DragController shifts the token by dx, dy and drops it there.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Stop, confirmed: the GIF is built and the naming screen opens. */
    private static IntentForResult stop(DrawPlayActivity draw) throws Exception {
        shadowOf(draw).clickMenuItem(R.id.action_stop);
        ok();
        // peek leaves the started activity in the queue, and get then takes it for the caller.
        waitFor(() -> shadowOf(draw).peekNextStartedActivityForResult() != null);
        return shadowOf(draw).getNextStartedActivityForResult();
    }

    /** Records one move, stops, and enters name, description and category on the naming screen. */
    private static PlayingNameActivity name(DrawPlayActivity draw, String name) throws Exception {
        shadowOf(draw).clickMenuItem(R.id.action_record);
        // The record dialog's message starts with the duration_set text, whatever the duration is.
        waitFor(() -> message().startsWith(draw.getString(R.string.duration_set)));
        ok();
        // One long-held drag, so the recording has a single frame.
        drag(draw, R.id.p5, -30, 60, 1000);
        PlayingNameActivity naming = Robolectric.buildActivity(PlayingNameActivity.class, stop(draw).intent).setup().get();
        ((TextView) naming.findViewById(R.id.entry)).setText(name);
        ((TextView) naming.findViewById(R.id.entry2)).setText("A pick and roll");
        shadowOf(naming).clickMenuItem(R.id.action_done);
        return naming;
    }

    /** The positive button of the dialog on screen; its listener runs on the main looper. */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // This returns an empty string rather than null when no dialog is showing, so callers can
        // use contains and startsWith inside waitFor.
        return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    private static int centre(Activity a, int id) {
        ImageView v = a.findViewById(id);
        // It returns 0 until the token has a bitmap, and 0 never matches the colours the tests
        // wait for.
        if (!(v.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Counts the image descriptors of a GIF, walking its blocks. */
    private static int gifFrames(File f) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath());
        // A GIF89a header is 6 bytes and the logical screen descriptor 7 more, so the blocks begin
        // at offset 13.
        assertEquals("GIF89a", new String(b, 0, 6, "US-ASCII"));
        int i = 13, frames = 0;
        // Byte 10 packs the global colour table flag (0x80) with a size N in its low 3 bits; the
        // table holds 2^(N+1) entries of 3 bytes, so it takes 3 << (N+1) bytes, for example 768
        // bytes when N is 7.
        if ((b[10] & 0x80) != 0) i += 3 << ((b[10] & 7) + 1);
        // 0x3B is the trailer that ends the file.
        while (b[i] != 0x3B) {
            if (b[i] == 0x21) {
                // An extension starts with 0x21 and a label byte, which are skipped; its data
                // sub-blocks follow.
                i += 2;
            } else {
                assertEquals(0x2C, b[i]);
                frames++;
                // An image descriptor starts with 0x2C and is 10 bytes long; its last byte flags a
                // local colour table sized like the global one. After the descriptor comes 1 byte
                // of LZW code size, which makes 11 bytes before the data.
                if ((b[i + 9] & 0x80) != 0) i += 3 << ((b[i + 9] & 7) + 1);
                i += 11;
            }
            while (b[i] != 0) i += (b[i] & 0xFF) + 1;
            // The loop above skips each sub-block by its length byte plus that byte itself; this
            // step passes the zero-length block that ends them.
            i++;
        }
        return frames;
    }
}
