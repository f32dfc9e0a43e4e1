/*
 * Posts a reply to an existing forum message. onCreate reads the original message's id from the
 * launching intent. The done menu item calls register, which works on a worker thread: it loads
 * that message, increments its Replies counter and saves it. Only after that save succeeds does it
 * build and save the reply, with the same play, today's date and replyTo set to the original's id.
 * Each outcome is posted to mHandler: success returns RESULT_OK and closes the screen, and any
 * failure shows its text in the output view. Back and home close with RESULT_CANCELED.
 */
package com.obdenor.basketcoach.forum;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.utils.Cte;
import com.obdenor.basketcoach.parse.ParseTweetMsg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AnswerMessageActivity extends Activity {

	private static final String TAG = AnswerMessageActivity.class.getName();
	private boolean activityRunning;
	private TextView tweetmsg, output;
	private String error;
	private String id;
	/**
	 * Message being answered; set on the worker thread and read in the first save callback to copy
	 * its play.
	 */
	private ParseTweetMsg origen;
	private ParseTweetMsg message;
	ActionBar actionBar;
	ProgressDialog mProgress;

	/**
	 * Dismisses the progress dialog on every result, but finishing or showing the error is skipped
	 * once onPause has cleared activityRunning.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			mProgress.dismiss();
			if (activityRunning) {
				switch (msg.what) {
				case RESULT_OK:
					AnswerMessageActivity.this.setResult(RESULT_OK);
					AnswerMessageActivity.this.finish();
					break;
				case Cte.ERROR:
					display(error);
					break;
				}
			}
		}
	};

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.activity_new_comments);
		actionBar.show();

		super.onCreate(savedInstanceState);
		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.saving));
		setContentView(R.layout.addmessage_activity);
		Intent intent = getIntent();
		// Object id of the message being answered; used both to fetch it and as the reply's
		// replyTo value.
		id = intent.getStringExtra("TWEET_ID");
		tweetmsg = (TextView) findViewById(R.id.tweetmsg);
		output = (TextView) findViewById(R.id.tv_error);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ok_ko_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_done:
			register();
			break;
		default:
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	protected void display(String s) {
		output.setText(s);
	}

	/**
	 * Blocking query on the Message class by objectId, so callers must run it off the main thread;
	 * it yields one object or an empty list.
	 */
	public static List<ParseObject> getTweet(String id) throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Message");
		query.whereEqualTo("objectId", id);
		return query.find();
	}

	public void register() {
		Date d = new Date();
		// Same zero-padded day/month/four-digit year text format used for new messages.
		SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy",
				new Locale("es"));

		final String date = formateador.format(d);
		final String tweet = tweetmsg.getText().toString();
		mProgress.show();
		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					// An unknown id leaves the list empty, so get(0) throws and control goes to
					// the catch below.
					origen = (ParseTweetMsg) AnswerMessageActivity
							.getTweet(id).get(0);
					// Sent as a counter operation on save, so the stored count rises by one, for
					// example 3 becomes 4.
					origen.increment("Replies");
					// The reply is built only inside this callback after the counter update
					// succeeds, so a failed update saves no reply.
					origen.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if (e == null) {
								message = new ParseTweetMsg();
								ParseACL postACL = new ParseACL(
										ParseUser.getCurrentUser());
								postACL.setPublicReadAccess(true);
								// Public write is off here, so only the author keeps write access,
								// through the owner entry.
								postACL.setPublicWriteAccess(false);

								message.setACL(postACL);
								message.setTweet(tweet);
								message.setAuthor(ParseUser.getCurrentUser());
								// Reuses the original's play so the reply and the message it
								// answers share one play.
								message.setPlay(origen.getPlay());
								message.setDate(date);
								message.setReplyTo(id);
								message.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException e) {
										if (e == null) {
											mHandler
													.sendMessage(Message
															.obtain(
																	mHandler,
																	RESULT_OK));
										} else {
											// error is set before posting so the handler has this
											// text to show.
											error = e.getMessage();
											Log.e(TAG, "Error guardant missatge nou", e);
											mHandler
													.sendMessage(Message
															.obtain(
																	mHandler,
																	Cte.ERROR));
										}
									}
								});
							} else {
								// A failed counter update is reported the same way, and no reply
								// is created.
								error = e.getMessage();
								Log.e(TAG, "Error actualitzant missatge antic", e);
								mHandler
										.sendMessage(Message
												.obtain(
														mHandler,
														Cte.ERROR));
							}
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "Error guardant missatge", e);
					// Covers query failures and an empty result, showing the generic not-loaded
					// text instead of the exception message.
					error = getString(R.string.notloaded);
					mHandler.sendMessage(Message.obtain(mHandler,
							Cte.ERROR));
				}
			}
		};
		thread.start();
	}

	protected void onResume() {
		super.onResume();
		activityRunning = true;
	}

	protected void onPause() {
		super.onPause();
		activityRunning = false;
	}

	private static final int NEW = 1;

	@Override
	public void onBackPressed() {
		// Reached from both the back key and the action bar home item.
		this.setResult(RESULT_CANCELED);
		finish();
	}
}
