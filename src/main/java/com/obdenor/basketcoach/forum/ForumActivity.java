/*
 * Shows one play's header (name, view and comment counts, stars) and its top-level forum messages,
 * and updates the play's counters on the Parse backend. Everything about the play travels as the
 * static semicolon-separated string play: field 0 is the name, 1 the views, 2 the comments, 3 the
 * stars shown, 5 the video path and 6 the objectId, and rate() appends the star total and rating
 * count as fields 7 and 8. Message lists load on worker threads that post LISTAR or ERROR to
 * mHandler, which fills the ListView on the UI thread. Child screens come back through
 * onActivityResult by request code ADD, DETAIL or VIDEO. The counter updates finish this activity
 * with result RELOAD, RELOAD_NUM_STARS or RELOAD_NUM_COM, each carrying the play string.
 */
package com.obdenor.basketcoach.forum;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.utils.Cte;
import com.obdenor.basketcoach.listfiles.ShowGifActivity;
import com.obdenor.basketcoach.parse.ParseTweetMsg;
import com.obdenor.basketcoach.parse.Play;
import com.obdenor.basketcoach.utils.adapter.MessageAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private final String TAG = ForumActivity.class.getName();
	/**
	 * Codes mHandler switches on; besides these it also handles Cte.ERROR as the error code.
	 */
	private static final int BORRADA = 0;
	private static final int VISUALIZAR = 1;
	private static final int VALORAR = 2;
	private static final int LISTAR = 3;
	private static final int REFRESH = 4;
	private static final int COMENTAR = 5;

	/**
	 * Adapter of this instance's list; it is replaced on every LISTAR.
	 */
	private MessageAdapter missatgeAdapter = null;
	/**
	 * Top-level messages shown in the list, rebuilt from llistaMsgParse on each LISTAR.
	 */
	private List<TweetMsg> llistaMsg = new ArrayList<TweetMsg>();
	/**
	 * Written by worker threads and read by mHandler only after the LISTAR message arrives, so the
	 * message queue orders the handoff.
	 */
	private List<ParseObject> llistaMsgParse = new ArrayList<ParseObject>();

	TextView text;
	TextView stars;
	TextView views;
	ImageButton iPlay;
	ListView llista;
	RatingBar ratingBar;
	/**
	 * Last value from the rating bar, read by rate() once the user confirms.
	 */
	float rated_stars;
	ActionBar actionBar;
	/**
	 * Shared across instances; onActivityResult may rewrite it and onResume redraws the header
	 * from it.
	 */
	public static String play;
	/**
	 * objectId of the play, taken from field 6 of play; every getPlay lookup uses it.
	 */
	public static String id;
	private ProgressDialog mProgress;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.list_tweetmsg);
		// The intent must carry PLAY with at least seven fields, or split(";")[6] throws.
		play = getIntent().getStringExtra("PLAY");
		id = play.split(";")[6];

		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.activity_comments);

		text = (TextView) findViewById(R.id.name);
		stars = (TextView) findViewById(R.id.num_star);
		views = (TextView) findViewById(R.id.vistes);

		// Same header fill as onResume; e.g. "Zone;4;2;3.5;x;z.gif;abc" shows Zone, "4
		// <visualizations> - 2 <comments>" and 3.5.
		text.setText(play.split(";")[0]);
		views.setText(play.split(";")[1] + " "
				+ getString(R.string.visualizations) + " - "
				+ play.split(";")[2] + " " + getString(R.string.comments));
		stars.setText(play.split(";")[3]);

		iPlay = (ImageButton) findViewById(R.id.action_play);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);

		iPlay.setOnClickListener(myClickListener);
		ratingBar.setOnRatingBarChangeListener(myOnRatingBarChange);

		// Starts the asynchronous message load; the list appears only when mHandler receives
		// LISTAR.
		try {
			loadData();
		} catch (Exception e) {
		}
	}

	private void startVideoPlayerActivitity(String video) {
		Log.d(TAG, "startVideo");
		Intent i = new Intent(ForumActivity.this, ShowGifActivity.class);
		i.putExtra("PLAY_DIR", video);
		// A RESULT_OK return counts one view through sumVisualization.
		startActivityForResult(i, Cte.VIDEO);
	}

	/**
	 * devuelve todas las jugadas del usuario que tengan ese nombre (deberia
	 * haber solo un resultado)
	 * 
	 * @param play
	 *            nombre de la jugada
	 * @return List<ParseObject>
	 */
	public static List<ParseObject> getList(String play) throws ParseException {
		// Filters on both the current user and the exact name; find() blocks the calling thread,
		// and no match gives an empty list.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Play");
		query.whereEqualTo("author", ParseUser.getCurrentUser());
		query.whereEqualTo("name", play);
		return query.find();
	}

	/**
	 * Devuelve todos los mensajes ASOCIADOS a la jugada
	 * 
	 * @param p
	 *            jugada
	 * @return List<ParseObject>
	 **/
	public static List<ParseObject> getAllMessages(Play p)
			throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Message");
		query.whereEqualTo("Play", p);
		query.include("Author");
		// Newest first, so the most recent message is at the top of the list.
		query.addDescendingOrder("createdAt");
		return query.find();
	}

	/**
	 * Devuelve la jugada
	 * 
	 * @param id
	 *            identificador de la jugada
	 * @return List<ParseObject>
	 **/
	public static List<ParseObject> getPlay(String id) throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Play");
		// At most one row matches an objectId; callers take get(0), which throws when the list is
		// empty.
		query.whereEqualTo("objectId", id);
		return query.find();
	}

	/**
	 * Aumentar vistas
	 * 
	 * @param playtomodify
	 *            jugada a modificar
	 */
	public void sumVisualization(Play playtomodify) {
		// Adds one to the view count and saves; success finishes with RELOAD and the unchanged
		// play string, and failure makes mHandler show the error toast.
		if (mProgress == null) {
			mProgress = new ProgressDialog(getApplicationContext());
		}
		mProgress.setMessage(getString(R.string.saving));
		mProgress.show();

		new Thread() {
			@Override
			public void run() {
				playtomodify.setVista(playtomodify.getVista() + 1);
				playtomodify.saveInBackground(new SaveCallback() {
					public void done(ParseException e) {
						mProgress.dismiss();

						if (e == null) {
							Intent resultIntent = new Intent();

							resultIntent.putExtra("PLAY", play);
							setResult(Cte.RELOAD, resultIntent);
							finish();
						} else {
							Log.d(TAG, e.getMessage());
							mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Valorar jugada
	 * 
	 * @param playtomodify
	 *            jugada a valorar
	 */
	public void rate(Play playtomodify) {
		// Adds the confirmed rating to the running star total and one to the rating count before
		// saving.
		if (mProgress == null) {
			mProgress = new ProgressDialog(this);
		}
		mProgress.setMessage(getString(R.string.saving));
		mProgress.show();

		new Thread() {
			@Override
			public void run() {
				playtomodify.setEstrelles(playtomodify.getEstrelles() + rated_stars);
				playtomodify.setValoracions(playtomodify.getValoracions() + 1);
				playtomodify.saveInBackground(new SaveCallback() {
					public void done(ParseException e) {
						if (e == null) {
							Intent resultIntent = new Intent();

							// Appends the total and the count as fields 7 and 8, e.g. play +
							// ";12.0;3" for three ratings totalling 12, so a receiver can compute
							// the average.
							String res = play.concat(";");
							res = res.concat(String.valueOf(playtomodify.getEstrelles()))
									.concat(";");
							res = res.concat(String.valueOf(playtomodify
									.getValoracions()));
							resultIntent.putExtra("PLAY", res);
							setResult(Cte.RELOAD_NUM_STARS, resultIntent);
							mProgress.dismiss();
							finish();
						} else {
							Log.d(TAG, e.getMessage());
							mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));
						}
					}
				});
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_forum, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes back, refresh reruns loadData and new opens AddMessageActivity; every item
		// still reaches the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_refresh:
			loadData();
			break;
		case R.id.action_new:
			startAddMessageActivity();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Highlights the selection and stores its position in the adapter.
		llista.setSelector(android.R.color.holo_blue_dark);
		// guardar posicio
		missatgeAdapter.setSelected(pos);
	}

	// Set on click listener for the buttons
	private View.OnClickListener myClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.action_play:
				Log.d(TAG, "call startVideo");
				// Field 5 of play is the path handed to ShowGifActivity.
				startVideoPlayerActivitity(play.split(";")[5]);
				Log.d(TAG, "after startVideo");
				break;
			}
		}

	};

	// Set on rating change listener for the RatingBar
	private RatingBar.OnRatingBarChangeListener myOnRatingBarChange = new RatingBar.OnRatingBarChangeListener() {
		public void onRatingChanged(RatingBar rateBar, float rating,
				boolean fromUser) {
			// Kept in a field because the dialog's positive button reads it later.
			rated_stars = rating;

			AlertDialog.Builder info = new AlertDialog.Builder(ForumActivity.this);
			info.setIcon(R.drawable.rate_star_big_on);
			info.setTitle(R.string.action_rate);
			info.setMessage(getString(R.string.sure_rate_start) + " " + rating
					+ " " + getString(R.string.sure_rate_end));

			info.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The play is looked up on a worker thread; VALORAR then calls rate().
							lookUpPlay(VALORAR);
						}
					});
			info.setNegativeButton(R.string.cancel_button_text, null);
			info.show();
		}
	};

	// Lanzar nuevo mensaje
	private void startAddMessageActivity() {
		// Passes only the objectId; request code ADD means a RESULT_OK return adds one to the
		// comment count.
		Intent i = new Intent(this, AddMessageActivity.class);
		i.putExtra("PLAY_ID", id);
		startActivityForResult(i, Cte.ADD);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Counts the new comment; addcomment then finishes this activity with RELOAD_NUM_COM.
		case Cte.ADD:
			if (resultCode == RESULT_OK) {
				lookUpPlay(COMENTAR);
			}
			break;
		case Cte.DETAIL:
			// The message screen returned normally, so the messages reload as in loadData, with a
			// fresh progress dialog.
			if (resultCode == RESULT_OK) {
				try {
					mProgress = new ProgressDialog(this);
					mProgress.setMessage(getString(R.string.loading));
					mProgress.show();
					new Thread() {
						@Override
						public void run() {
							int what = LISTAR;
							try {
								llistaMsgParse = getAllMessages((Play) getPlay(
										id).get(0));
							} catch (Exception e) {
								what = Cte.ERROR;
							}
							mHandler.sendMessage(mHandler.obtainMessage(what));
						}
					}.start();

				} catch (Exception e2) {
				}
			}
			// RELOAD from the message screen: play is rebuilt with the view count in field 1
			// raised by one, e.g. "Zone;4;2;3.5;x;z.gif;abc" becomes "Zone;5;2;3.5;x;z.gif;abc",
			// and the message reopens with it.
			if (resultCode == Cte.RELOAD) {
				String s = data.getStringExtra("PLAY");
				TweetMsg t = data.getParcelableExtra(TweetMsg.class.toString());

				String num_played = String.valueOf(Integer.parseInt(s.split(";")[1]) + 1);
				String playtocomment = s.split(";")[0].concat(";").concat(
						num_played);
				playtocomment = playtocomment.concat(";").concat(
						s.split(";")[2]);
				playtocomment = playtocomment.concat(";").concat(
						s.split(";")[3]);
				playtocomment = playtocomment.concat(";").concat(
						s.split(";")[4]);
				playtocomment = playtocomment.concat(";").concat(
						s.split(";")[5]);
				playtocomment = playtocomment.concat(";")
						.concat(s.split(";")[6]);
				play = playtocomment;
				startMessageSelectedActivitity(t, playtocomment);
			}
			if (resultCode == Cte.RELOAD_NUM_STARS) {
				String s = data.getStringExtra("PLAY");
				TweetMsg t = data.getParcelableExtra(TweetMsg.class.toString());
				DecimalFormat df = new DecimalFormat("#.##");

				// Average stars is field 7 divided by field 8, formatted with up to two decimals,
				// e.g. 10 / 3 gives "3.33" and 7 / 2 gives "3.5"; a zero count does not throw
				// because these are doubles, but it yields non-numeric text.
				String estrelles = df.format(Double
						.parseDouble(s.split(";")[7])
						/ Double.parseDouble(s.split(";")[8]));
				// Fields 0–2 and 4–6 are copied, field 3 takes the new average, and fields 7 and 8
				// are dropped, so play keeps its seven-field layout.
				String playtocomment = s.split(";")[0].concat(";");
				playtocomment = playtocomment.concat(s.split(";")[1]);
				playtocomment = playtocomment.concat(";")
						.concat(s.split(";")[2]);
				playtocomment = playtocomment.concat(";")
						.concat(estrelles);
				playtocomment = playtocomment.concat(";")
						.concat(s.split(";")[4]);
				playtocomment = playtocomment.concat(";")
						.concat(s.split(";")[5]);
				playtocomment = playtocomment.concat(";")
						.concat(s.split(";")[6]);

				play = playtocomment;
				startMessageSelectedActivitity(t, playtocomment);
			}
			break;
		case Cte.VIDEO:
			if (resultCode == RESULT_OK) {
				// Back from the video screen: count one view.
				lookUpPlay(VISUALIZAR);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Looks the play up by id on a worker thread, then posts what with the play, BORRADA when no
	 * row matches, or ERROR when the query fails.
	 */
	private void lookUpPlay(final int what) {
		new Thread() {
			@Override
			public void run() {
				try {
					List<ParseObject> found = getPlay(id);
					mHandler.sendMessage(found.isEmpty() ? mHandler.obtainMessage(BORRADA)
							: mHandler.obtainMessage(what, found.get(0)));
				} catch (ParseException e) {
					Log.d(TAG, e.getMessage());
					mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));
				}
			}
		}.start();
	}

	/**
	 * DETAIL request; the returned code decides whether the list reloads or the message reopens
	 * with an updated play string.
	 */
	public void startMessageSelectedActivitity(TweetMsg tweet, String play) {
		Intent i = new Intent();
		i.setClass(this, MessageSelectedActivity.class);
		i.putExtra(TweetMsg.class.toString(), tweet);
		i.putExtra("PLAY", play);
		startActivityForResult(i, Cte.DETAIL);
	}

	/**
	 * Aumentar comments
	 * 
	 * @param playtomodify
	 *            jugada a comentar
	 */
	public void addcomment(Play playtomodify) {
		// Raises the comment count by one and saves; success returns RELOAD_NUM_COM with the
		// play string, and failure shows the error toast via mHandler.
		if (mProgress == null) {
			mProgress = new ProgressDialog(this);
		}
		mProgress.setMessage(getString(R.string.saving));
		mProgress.show();

		new Thread() {
			@Override
			public void run() {
				playtomodify.setComentaris(playtomodify.getComentaris() + 1);
				playtomodify.saveInBackground(new SaveCallback() {
					public void done(ParseException e) {
						if (e == null) {
							Intent resultIntent = new Intent();
							resultIntent.putExtra("PLAY", play);
							setResult(Cte.RELOAD_NUM_COM, resultIntent);
							mProgress.dismiss();
							finish();
						} else {
							Log.d(TAG, e.getMessage());
							mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));
						}
					}
				});
			}
		}.start();
	}

	// Implementing the Handler
	private final Handler mHandler = new Handler() {
		// Created on the UI thread, so worker threads post here whenever views must change.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VISUALIZAR:
				sumVisualization((Play) msg.obj);
				break;
			case VALORAR:
				rate((Play) msg.obj);
				break;
			case COMENTAR:
				addcomment((Play) msg.obj);
				break;
			case BORRADA:
				mProgress.dismiss();
				new AlertDialog.Builder(ForumActivity.this)
						.setIcon(R.drawable.ic_launcher)
						.setMessage(getString(R.string.deleted))
						.setPositiveButton(R.string.ok, null).show();
				break;
			case LISTAR:
				llistaMsg.clear();
				// An empty result shows a first-comment hint but still installs an empty adapter
				// below.
				if (llistaMsgParse.size() == 0) {
					Toast.makeText(ForumActivity.this,
							getString(R.string.first_com), Toast.LENGTH_LONG)
							.show();
				} else {
					for (int i = 0; i < llistaMsgParse.size(); i++) {
						// Only messages without a replyTo are listed; replies are left out of this
						// screen.
						if (((ParseTweetMsg) llistaMsgParse.get(i)).getReplyTo() == null)
							llistaMsg.add(new TweetMsg(
									(ParseTweetMsg) llistaMsgParse.get(i)));
					}
				}
				missatgeAdapter = new MessageAdapter(ForumActivity.this,
						getApplicationContext(), llistaMsg);
				llista = (ListView) findViewById(R.id.listViewMissatges);
				llista.setAdapter(missatgeAdapter);

				llista.setOnItemClickListener(ForumActivity.this);
				// Closes the loading dialog opened by loadData or by request code DETAIL.
				mProgress.dismiss();
				break;
			// Error code from failed loads or saves: the dialog closes and a toast appears.
			case Cte.ERROR:
				mProgress.dismiss();
				Toast.makeText(ForumActivity.this, "error", Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	};

	/**
	 * Reuses one ProgressDialog, then fetches the play by id and its messages on a worker thread;
	 * any failure, including an empty play lookup, posts ERROR instead of LISTAR.
	 */
	public void loadData() {
		try {
			if (mProgress == null) {
				mProgress = new ProgressDialog(this);
			}
			mProgress.setMessage(getString(R.string.loading));
			mProgress.show();
			new Thread() {
				@Override
				public void run() {
					int what = LISTAR;
					try {
						llistaMsgParse = getAllMessages((Play) ForumActivity
								.getPlay(id).get(0));
					} catch (Exception e) {
						what = Cte.ERROR;
					}
					mHandler.sendMessage(mHandler.obtainMessage(what));
				}
			}.start();
		} catch (Exception e2) {
		}
	}
	@Override
	protected void onResume (){
		super.onResume();
		// Redraws the header from play, which onActivityResult may have rewritten, so counts
		// updated by a child screen show on return.
		text.setText(play.split(";")[0]);
		views.setText(play.split(";")[1] + " "
				+ getString(R.string.visualizations) + " - "
				+ play.split(";")[2] + " " + getString(R.string.comments));
		stars.setText(play.split(";")[3]);
	}
}
