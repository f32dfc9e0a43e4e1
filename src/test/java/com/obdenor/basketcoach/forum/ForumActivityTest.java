/*
 * Drives the play forum end to end under Robolectric against the Parse backend. openForum signs up
 * an author, publishes a play through the server-files test helpers, saves two top-level messages
 * and one reply, then signs up a second user and opens ForumActivity from the server tab's forum
 * button. The tests then click menu items, row buttons, the rating bar and dialog buttons, build
 * each started activity from its captured intent, and hand results back with receiveResult. The
 * fields carry state from openForum into each test and into reopened, so reopened may only run
 * after openForum has set tabs and forumIntent.
 */
package com.obdenor.basketcoach.forum;

import static com.obdenor.basketcoach.listfiles.ServerFilesFragmentTest.publish;
import static com.obdenor.basketcoach.listfiles.ServerFilesFragmentTest.row;
import static com.obdenor.basketcoach.listfiles.ServerFilesFragmentTest.serverTab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obdenor.basketcoach.AppTestCase;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.listfiles.PlayTabsActivity;
import com.obdenor.basketcoach.listfiles.ShowGifActivity;
import com.obdenor.basketcoach.parse.ParseTweetMsg;
import com.obdenor.basketcoach.parse.Play;
import com.obdenor.basketcoach.utils.Cte;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

public class ForumActivityTest extends AppTestCase {

    /**
     * Suffixed with the nano time so each run's play name and message texts differ from those left
     * by earlier runs, which the queries by name and by text rely on.
     */
    String name = "Forum" + System.nanoTime();
    /**
     * The user who publishes the play and writes every message; openForum then signs up another
     * user, so the forum is viewed by someone other than the author.
     */
    ParseUser author;
    Play play;
    ParseTweetMsg first, second;
    PlayTabsActivity tabs;
    /**
     * The intent the tabs screen started the forum with; reopened replaces it with each restarting
     * intent, so later forums are built from the latest play string.
     */
    IntentForResult forumIntent;

    /** A message saved as AddMessageActivity / AnswerMessageActivity save one. */
    static ParseTweetMsg message(Play p, String text, ParseTweetMsg replyTo) throws ParseException {
        ParseTweetMsg m = new ParseTweetMsg();
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        acl.setPublicReadAccess(true);
        // Only top-level messages are publicly writable: a null replyTo gives true, while a reply
        // gets false and stays writable only through the current user's ACL entry.
        acl.setPublicWriteAccess(replyTo == null);
        m.setACL(acl);
        m.setTweet(text);
        m.setAuthor(ParseUser.getCurrentUser());
        m.setPlay(p);
        m.setDate("01/02/2024");
        // A reply links to its parent by object id, so the parent must already be saved; save
        // below is synchronous, so the returned message has an id of its own.
        if (replyTo != null) m.setReplyTo(replyTo.getObjectId());
        m.save();
        return m;
    }

    /**
     * Another user's play with two messages (the first one answered once) opened in the forum from
     * the server tab's row, by a new user.
     */
    ForumActivity openForum() throws Exception {
        author = signUpUser();
        play = publish(name, 0, 0, 0, 0);
        first = message(play, "first " + name, null);
        message(play, "reply " + name, first);
        // The reply count is kept by hand on the parent rather than derived from the saved reply,
        // so the forum row can show 1 for the first message.
        first.setReplies(1);
        first.save();
        second = message(play, "second " + name, null);
        // Signing up again switches the current user, so the forum is opened by a reader who is
        // not the author.
        signUpUser();
        tabs = serverTab(name, 1);
        // The forum button starts the forum for a result, and the captured intent is kept so
        // results can later be fed back to the tabs screen.
        row(tabs, name).findViewById(R.id.action_forum).performClick();
        forumIntent = shadowOf(tabs).getNextStartedActivityForResult();
        ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, forumIntent.intent).setup().get();
        // Messages load in the background; the wait returns only once the list view has an
        // adapter.
        waitFor(() -> list(forum) != null);
        return forum;
    }

    /**
     * Both the forum and the message detail use this list id, and the result is null until the
     * activity has set an adapter, which the waits treat as the loaded signal.
     */
    static ListAdapter list(Activity a) {
        return ((ListView) a.findViewById(R.id.listViewMissatges)).getAdapter();
    }

    /** Selects the message row as a tap does and clicks one of its buttons. */
    static void clickRow(ForumActivity forum, int position, int button) {
        ListView lv = (ListView) forum.findViewById(R.id.listViewMissatges);
        View row = lv.getAdapter().getView(position, null, lv);
        // performItemClick is given the position as both the position and the row id.
        lv.performItemClick(row, position, position);
        row.findViewById(button).performClick();
    }

    @Test
    public void forumListsTopLevelMessagesNewestFirstAndSavesANewOne() throws Exception {
        ForumActivity forum = openForum();
        assertEquals(name, ((TextView) forum.findViewById(R.id.name)).getText().toString());
        ListAdapter msgs = list(forum);
        assertEquals(2, msgs.getCount()); // the reply stays out
        // Newest first: second was saved after first, so it is item 0 and first is item 1.
        assertEquals(second.getTweet(), ((TweetMsg) msgs.getItem(0)).getMessage());
        assertEquals(first.getTweet(), ((TweetMsg) msgs.getItem(1)).getMessage());
        View row = msgs.getView(1, null, (ListView) forum.findViewById(R.id.listViewMissatges));
        assertEquals(author.getUsername(), ((TextView) row.findViewById(R.id.userTextView)).getText().toString());
        // The replies label shows the count set by hand in openForum.
        assertEquals("1", ((TextView) row.findViewById(R.id.replies)).getText().toString());

        shadowOf(forum).clickMenuItem(R.id.action_new);
        IntentForResult add = shadowOf(forum).getNextStartedActivityForResult();
        // The new-message screen is expected to be started with request code 23.
        assertEquals(23, add.requestCode);
        AddMessageActivity adding = Robolectric.buildActivity(AddMessageActivity.class, add.intent).setup().get();
        ((TextView) adding.findViewById(R.id.tweetmsg)).setText("new " + name);
        shadowOf(adding).clickMenuItem(R.id.action_done);
        waitFor(adding::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());
        List<ParseTweetMsg> saved = ParseQuery.getQuery(ParseTweetMsg.class)
                .whereEqualTo("Play", play).whereEqualTo("Tweet", "new " + name).find();
        assertEquals(1, saved.size());

        // The forum learns of the saved message only through this result; it is then expected to
        // finish with 103 and the backend play to count one comment.
        shadowOf(forum).receiveResult(add.intent, Activity.RESULT_OK, null);
        waitFor(forum::isFinishing);
        assertEquals(103, shadowOf(forum).getResultCode());
        play.fetch();
        assertEquals(1, play.getComentaris());
    }

    @Test
    public void messageDetailShowsRepliesTakesAVoteAndAnAnswer() throws Exception {
        ForumActivity forum = openForum();
        // Row 1 is the first message, because the newer second message sits at row 0.
        clickRow(forum, 1, R.id.ic_next);
        IntentForResult detail = shadowOf(forum).getNextStartedActivityForResult();
        assertEquals(Cte.DETAIL, detail.requestCode);
        MessageSelectedActivity msg = Robolectric.buildActivity(MessageSelectedActivity.class, detail.intent).setup().get();
        waitFor(() -> list(msg) != null);
        assertEquals(first.getTweet(), ((TextView) msg.findViewById(R.id.userTextView)).getText().toString());
        // Only the single reply to first is listed; the other top-level message is not.
        assertEquals(1, list(msg).getCount());
        assertEquals("reply " + name, ((TweetMsg) list(msg).getItem(0)).getMessage());
        assertEquals(author.getUsername(), ((TweetMsg) list(msg).getItem(0)).getNom());

        // The vote updates the likes label at once; the detail then finishes with RESULT_OK.
        msg.findViewById(R.id.agradaButton).performClick();
        assertEquals("1", ((TextView) msg.findViewById(R.id.agrada)).getText().toString());
        waitFor(msg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(msg).getResultCode());
        // The vote reaches the backend asynchronously, so the message is refetched until its likes
        // reach 1.
        waitFor(() -> {
            first.fetch();
            return first.getLikes() == 1;
        });

        MessageSelectedActivity again = Robolectric.buildActivity(MessageSelectedActivity.class, detail.intent).setup().get();
        waitFor(() -> list(again) != null);
        // A canceled answer result must not leave any dialog showing.
        again.onActivityResult(23, Activity.RESULT_CANCELED, null); // back without an answer
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(again).clickMenuItem(R.id.action_answer);
        IntentForResult answer = shadowOf(again).getNextStartedActivityForResult();
        // The answer screen is told which message it answers through the TWEET_ID extra, holding
        // first's object id.
        assertEquals(first.getObjectId(), answer.intent.getStringExtra("TWEET_ID"));
        AnswerMessageActivity answering = Robolectric.buildActivity(AnswerMessageActivity.class, answer.intent).setup().get();
        ((TextView) answering.findViewById(R.id.tweetmsg)).setText("answer " + name);
        shadowOf(answering).clickMenuItem(R.id.action_done);
        waitFor(answering::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(answering).getResultCode());
        first.fetch();
        // Replies go from 1, set in openForum, to 2 once the answer is saved.
        assertEquals(2, first.getReplies());

        shadowOf(again).receiveResult(answer.intent, Activity.RESULT_OK, null);
        // Feeding RESULT_OK back reloads the replies; the new answer is expected after the older
        // reply, at index 1.
        waitFor(() -> list(again).getCount() == 2);
        assertEquals("answer " + name, ((TweetMsg) list(again).getItem(1)).getMessage());
    }

    /** Opens the detail of a forum row, lets the message change on the backend, then votes. */
    static MessageSelectedActivity voteAfter(ForumActivity forum, int position, Callable<Object> change) throws Exception {
        clickRow(forum, position, R.id.ic_next);
        MessageSelectedActivity msg = Robolectric.buildActivity(MessageSelectedActivity.class,
                shadowOf(forum).getNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> list(msg) != null);
        change.call();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        msg.findViewById(R.id.agradaButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(msg.getString(R.string.notloaded), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        return msg;
    }

    @Test
    public void aVoteThatIsNotSavedIsReportedAndTheDetailStaysOpen() throws Exception {
        ForumActivity forum = openForum();
        // Position 0 is second; deleting it on the backend leaves the vote nothing to save to.
        assertFalse(voteAfter(forum, 0, () -> { second.delete(); return null; }).isFinishing());
        // first is publicly writable, so the current non-author user can save this read-only ACL
        // on it, after which the vote's save is refused.
        ParseACL readOnly = new ParseACL();
        readOnly.setPublicReadAccess(true);
        first.setACL(readOnly);
        assertFalse(voteAfter(forum, 1, () -> { first.save(); return null; }).isFinishing());
    }

    @Test
    public void ratingAPlayDeletedMeanwhileIsReported() throws Exception {
        ForumActivity forum = openForum();
        // The play is deleted after the forum has loaded, so the rating acts on a play that no
        // longer exists.
        play.delete();
        ((RatingBar) forum.findViewById(R.id.ratingBar)).setRating(3f);
        // Setting the rating opens a confirmation dialog; its positive button sends the rating.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().equals(forum.getString(R.string.deleted)));
        assertFalse(forum.isFinishing());
    }

    @Test
    public void blockReportsTheMessageByEmail() throws Exception {
        ForumActivity forum = openForum();
        // Row 0 is the newer second message, so its text is the one reported.
        clickRow(forum, 0, R.id.ic_block);
        Intent chooser = shadowOf(forum).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped in a chooser; the mail body is the block text, one space,
        // then the message text.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"moderator@forum.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(forum.getString(R.string.block_com_text) + " " + second.getTweet(),
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Feeds the forum's result to the tabs screen and returns the play string it reopens the forum with. */
    String reopened(ForumActivity forum) {
        // The tabs screen restarts the forum with request code 25 and a PLAY extra rebuilt from
        // the forum's result; the returned string is what the next forum is built from.
        shadowOf(tabs).receiveResult(forumIntent.intent, shadowOf(forum).getResultCode(), shadowOf(forum).getResultIntent());
        forumIntent = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(ForumActivity.class.getName(), forumIntent.intent.getComponent().getClassName());
        assertEquals(25, forumIntent.requestCode);
        return forumIntent.intent.getStringExtra("PLAY");
    }

    @Test
    public void playStringIsRebuiltAfterAViewARatingAndAComment() throws Exception {
        ForumActivity forum = openForum();
        // The play string is semicolon-separated with the name first; each step below changes one
        // field, and the next step is built from the reopened intent.
        String[] start = forumIntent.intent.getStringExtra("PLAY").split(";");

        forum.findViewById(R.id.action_play).performClick();
        IntentForResult show = shadowOf(forum).getNextStartedActivityForResult();
        assertEquals(ShowGifActivity.class.getName(), show.intent.getComponent().getClassName());
        ShowGifActivity gif = Robolectric.buildActivity(ShowGifActivity.class, show.intent).setup().get();
        gif.onBackPressed();
        // Back on the GIF screen yields the result code passed on to the forum, which then
        // finishes with 101.
        shadowOf(forum).receiveResult(show.intent, shadowOf(gif).getResultCode(), null);
        waitFor(forum::isFinishing);
        assertEquals(101, shadowOf(forum).getResultCode());
        String viewed = reopened(forum);
        // A view raises the second field from 0 to 1, e.g. name;0;... becomes name;1;....
        assertEquals(String.join(";", start).replaceFirst("^" + name + ";0;", name + ";1;"), viewed);

        ForumActivity rating = Robolectric.buildActivity(ForumActivity.class, forumIntent.intent).setup().get();
        waitFor(() -> list(rating) != null);
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4.5f);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(rating::isFinishing);
        assertEquals(102, shadowOf(rating).getResultCode());
        String rated = reopened(rating);
        // A rating sets the fourth field, so name;1;0;0;... becomes name;1;0;4.5;..., the regex
        // also pinning the third field at 0.
        assertEquals(viewed.replaceFirst("^" + name + ";1;0;0;", name + ";1;0;4.5;"), rated);

        ForumActivity commenting = Robolectric.buildActivity(ForumActivity.class, forumIntent.intent).setup().get();
        waitFor(() -> list(commenting) != null);
        shadowOf(commenting).clickMenuItem(R.id.action_new);
        IntentForResult add = shadowOf(commenting).getNextStartedActivityForResult();
        // Only RESULT_OK is fed back here and no message is written, yet the forum is expected to
        // finish with 103.
        shadowOf(commenting).receiveResult(add.intent, Activity.RESULT_OK, null);
        waitFor(commenting::isFinishing);
        assertEquals(103, shadowOf(commenting).getResultCode());
        String commented = reopened(commenting);
        // A comment raises the third field from 0 to 1, and the string must still have exactly
        // seven fields.
        assertEquals(rated.replaceFirst("^" + name + ";1;0;", name + ";1;1;"), commented);
        assertEquals(7, commented.split(";").length);

        play.fetch();
        // The backend play must match the string: one view, a 4.5 rating and one comment.
        assertEquals(1, play.getVista());
        assertEquals(4.5, play.getEstrelles(), 0);
        assertEquals(1, play.getComentaris());
    }

    @Test
    public void rowButtonsActOnTheirOwnRow() throws Exception {
        ForumActivity forum = openForum();
        ListView lv = (ListView) forum.findViewById(R.id.listViewMissatges);
        // The button is clicked without any item click first, so the detail must carry the message
        // of the row the button belongs to, row 1 being first.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.ic_next).performClick();
        Intent detail = shadowOf(forum).getNextStartedActivityForResult().intent;
        // The detail intent keys its parcelable TweetMsg by TweetMsg.class.toString().
        assertEquals(first.getTweet(), ((TweetMsg) detail.getParcelableExtra(TweetMsg.class.toString())).getMessage());
    }
}
