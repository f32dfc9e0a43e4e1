/*
 * Shows one forum message with its like and dislike counts, the play it belongs to, and its
 * replies, which come from the Parse "Message" class in creation order. Slow queries run on
 * background threads and report back through mHandler with a what code: LOAD fills the reply list,
 * VISUALIZAR and VALORAR pass the first queried Play to sumVisualization or rate, BORRADA reports
 * the play as gone, RESULT_OK closes the screen with that result, and Cte.ERROR shows a
 * not-loaded dialog. The play arrives as one semicolon-separated string in the PLAY extra, and
 * each field is read by its position. Watching, rating, liking or disliking all end by finishing
 * the activity with a result for the caller.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.utils.Cte;
import com.obdenor.basketcoach.listfiles.ShowGifActivity;
import com.obdenor.basketcoach.parse.ParseTweetMsg;
import com.obdenor.basketcoach.parse.Play;
import com.obdenor.basketcoach.utils.adapter.MessageSelectedAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for managing a single tweet: print message with the replies and new
 * replies.
 */
public class  MessageSelectedActivity extends Activity implements View.OnClickListener{
	/**
	 * Raw query results from getRepliesToTweet. The loader thread writes them, and the handler
	 * reads them on the main thread after the LOAD message.
	 */
	private List<ParseObject> llistaMsgParse = new ArrayList<ParseObject>();
	/**
	 * Rows given to the list adapter. They are rebuilt from llistaMsgParse on every LOAD.
	 */
	private List<TweetMsg> llistaMsg = new ArrayList<TweetMsg>();
	protected static final String TAG = MessageSelectedActivity.class.getName();
	/**
	 * The code the reply loader threads start with, so a successful load reaches the LOAD case.
	 */
	private static final int LOAD = 0;

	/** Tweet to show in the activity. */
	private TweetMsg tweet;
	private ProgressDialog mProgress;
	private MessageSelectedAdapter missatgeAdapter = null;
	private String error=null;
	private ImageButton agrada, noagrada;
	private TextView agradatv, noagradatv;
	ActionBar actionBar;

	ImageButton iPlay;
	RatingBar ratingBar;
	TextView text, stars, views;
	private String play;
	/**
	 * What codes for the play lookup threads: VISUALIZAR after a watched video, VALORAR after a
	 * confirmed rating, and BORRADA when the Play id no longer matches any row.
	 */
	private static final int VISUALIZAR = 1;
	private static final int VALORAR = 2;
	private static final int BORRADA = 3;
	float rated_stars;
	Play pPlay;
	/**
	 * Static and shared between the lookup thread that fills it and the handler that reads element
	 * 0.
	 */
	private static List<ParseObject> playList;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.llista_replica_missatges);

		// init action bar
		actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.activity_answer);
		actionBar.show();
		
		text = (TextView) findViewById(R.id.name);
		stars = (TextView) findViewById(R.id.num_star);
		views = (TextView) findViewById(R.id.vistes);
		Bundle bundle = getIntent().getExtras();
		tweet = bundle.getParcelable(TweetMsg.class.toString());
		play = bundle.getString("PLAY");
		// PLAY fields by position are 0 name, 1 visualization count, 2 comment count, 3 stars, 5
		// video path and 6 Play object id. Reading an index past the last field throws
		// ArrayIndexOutOfBoundsException.
		text.setText(play.split(";")[0]);
		views.setText(play.split(";")[1] + " " + getString(R.string.visualizations) + " - " + 
				play.split(";")[2] + " " + getString(R.string.comments));
		stars.setText(play.split(";")[3]);
		
		iPlay = (ImageButton) findViewById(R.id.action_play);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);

		iPlay.setOnClickListener(myClickListener);
		ratingBar.setOnRatingBarChangeListener(myOnRatingBarChange);
		
		agrada = (ImageButton) findViewById(R.id.agradaButton);
		noagrada = (ImageButton) findViewById(R.id.noagradaButton);
	    agrada.setOnClickListener(this);
	    noagrada.setOnClickListener(this);
		TextView pregunta = (TextView) findViewById(R.id.userTextView);
		pregunta.setText(tweet.getMessage());
		agradatv = (TextView) findViewById(R.id.agrada);
		agradatv.setText(String.valueOf(tweet.getLikes()));
		noagradatv = (TextView) findViewById(R.id.noagrada);
		noagradatv.setText(String.valueOf(tweet.getNotlikes()));
		
		// The dialog stays up until the handler gets LOAD or ERROR. The query below runs off the
		// main thread because find() blocks.
		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.loading));
		mProgress.show();
		// Start loading tweets
		
		new Thread() { 
	         public void run() {
	        	 // Any exception, including a failed query, changes the what code to ERROR, so the
	        	 // handler shows the not-loaded dialog instead of the list.
	        	 int what = LOAD;
	             try{
	            	llistaMsgParse = getRepliesToTweet(tweet.getObjectId());
	             } catch (Exception e) {
	     	        what = Cte.ERROR;
	     	     }   
	             mHandler.sendMessage(mHandler.obtainMessage(what));
	         }
	      }.start();
	}
	
private View.OnClickListener myClickListener = new View.OnClickListener() {

		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.action_play:
				Log.d(TAG, "call startVideo");
				// Field 5 of the PLAY string is the path passed to ShowGifActivity.
				startVideoPlayerActivitity(play.split(";")[5]);
				Log.d(TAG, "after startVideo");
				break;
			default:
				break;
			}    
		}
	};
	private void startVideoPlayerActivitity(String videourl) {
	    Log.d(TAG, "startVideo");
	    Intent next = new Intent(this, ShowGifActivity.class);
	    next.putExtra("PLAY_DIR",videourl);
	    // Request code VIDEO brings control back to onActivityResult, which counts the view only if
	    // the viewer returns RESULT_OK.
	    startActivityForResult(next, Cte.VIDEO); //Call for get_played_play()
	}
	
	/**
	 * Re-reads the Play by id before changing it, so a row deleted since the screen opened yields
	 * BORRADA instead of a save.
	 */
	private void get_played_play() {
	    Log.d(TAG, "get_played_play");
	    mProgress.setMessage(getString(R.string.searching));
	    mProgress.show();
	    pPlay = new Play();	    
		new Thread() {
		  public void run() {
		    int what = VISUALIZAR;
		    try {
		      //Here we use id
		      playList=getList(play.split(";")[6]);
		      if (playList.size() == 0){
		    	  what = BORRADA;}
		    } catch (Exception e) {
		      Log.e(TAG, "Excepcio en busqueda de jugadors", e);
		      what = Cte.ERROR;
		    }
		    mHandler.sendMessage(mHandler.obtainMessage(what));
		  } 
		}.start(); 
	}
	private RatingBar.OnRatingBarChangeListener myOnRatingBarChange = new RatingBar.OnRatingBarChangeListener() {

		@Override
		public void onRatingChanged(RatingBar rateBar, float rating,
				boolean fromUser) {
			// Kept in a field because the confirmation dialog and the later rate call both run
			// after this listener returns.
			rated_stars = rating;
			AlertDialog.Builder info = new AlertDialog.Builder(MessageSelectedActivity.this);
			info.setIcon(R.drawable.rate_star_big_on);
			info.setTitle(R.string.action_rate);
			info.setMessage(getString(R.string.sure_rate_start) + " " + rating + " " +
							getString(R.string.sure_rate_end));
			info.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button starts the lookup. Cancel leaves the stored value
					// unused.
					get_rated_play();
				}
			});
			info.setNegativeButton(R.string.cancel_button_text, null);
			info.show();
			
		}
		
	};
	
	/**
	 * Same lookup as get_played_play, but a found row is routed to rate through VALORAR.
	 */
	private void get_rated_play() {

	    mProgress.setMessage(getString(R.string.searching));
	    mProgress.show();
	    pPlay = new Play();	    
		new Thread() {
		  public void run() {
		    int what = VALORAR;
		    try {
		      playList=getList(play.split(";")[6]); 
		      if (playList.size() == 0){
		    	  what = BORRADA;}
		    } catch (Exception e) {
		      Log.e(TAG, "Excepcio en busqueda de jugadors", e);
		      what = Cte.ERROR;
		    }
		    mHandler.sendMessage(mHandler.obtainMessage(what));
		  } 
		}.start();
	
	}
	/**
	 * A query by objectId returns zero or one Play. find() blocks, so the callers here run it on
	 * worker threads.
	 */
	public static List<ParseObject> getList(String id) throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Play");
		query.whereEqualTo("objectId", id);
		return query.find();
	}
	
	/**
	 * Adds one view to the given Play and saves it. On success the activity finishes with result
	 * RELOAD and passes back the unchanged PLAY string and the tweet. On failure it posts ERROR.
	 */
	public void sumVisualization(final Play playtomodify) {
	 	if(mProgress==null){
	 		mProgress = new ProgressDialog(getApplicationContext());
	 	}
	    else{
	 		mProgress.setMessage(getString(R.string.saving));
	 		mProgress.show();
	 	}
	    new Thread() {
	      public void run() {
	    	playtomodify.setVista(playtomodify.getVista()+1);
		
	        playtomodify.saveInBackground(new SaveCallback() {
			  @Override
			  public void done(ParseException e) {
			    // The callback dismisses the dialog before it checks the error, so both outcomes
			    // clear it.
			    mProgress.dismiss();
			    if (e == null) {
			      Intent resultIntent = new Intent();
			      resultIntent.putExtra("PLAY", play);
			      resultIntent.putExtra(TweetMsg.class.toString(), tweet);
			      setResult(Cte.RELOAD, resultIntent);
			      finish();
	            }
			    else {
		              Log.d(TAG, e.getMessage());
		              mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));
		          }
			    
			  }
			});
	      }
	    }.start();
	 }
	/**
	 * Adds the confirmed star value to the stored star total and adds one to the rating count,
	 * then saves. Example: a total of 7.5 stars over 2 ratings, plus a rating of 4, becomes 11.5
	 * over 3.0.
	 */
	public void rate(final Play playtomodify) {
		if(mProgress==null){
	 		mProgress = new ProgressDialog(this);
	 	}
	    else{
	 		mProgress.setMessage(getString(R.string.saving));
	 		mProgress.show();
	 	}
	 	new Thread() {
	      public void run() {
	    	playtomodify.setEstrelles(playtomodify.getEstrelles()+rated_stars);
	        playtomodify.setValoracions(playtomodify.getValoracions()+1.0);
			
			playtomodify.saveInBackground(new SaveCallback() {
			  @Override
			  public void done(ParseException e) {
			    
			    if (e == null) {
			      Intent resultIntent = new Intent();
			      // The new totals are appended as two extra fields. In the example above, the
			      // caller gets the original PLAY string followed by ;11.5;3.0, with result code
			      // RELOAD_NUM_STARS.
			      String res=play.concat(";");
			      res=res.concat(String.valueOf(playtomodify.getEstrelles())).concat(";");
			      res=res.concat(String.valueOf(playtomodify.getValoracions()));
			      resultIntent.putExtra("PLAY", res);
			      resultIntent.putExtra(TweetMsg.class.toString(), tweet);
			      setResult(Cte.RELOAD_NUM_STARS, resultIntent);
			      mProgress.dismiss();
			      finish();
	            }
			    else {
			              Log.d(TAG, e.getMessage());
			              mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));
			        }
			  }
			});
	      }
	    }.start();  
	 }

	/** Listener for receiving messages from handler. */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so every case can touch the views and dialogs that the
			// worker threads leave alone.
			switch (msg.what) {
			case RESULT_OK:
				mProgress.dismiss();
				setResult(RESULT_OK);
				finish(); //This hides activity
				break;
			case VISUALIZAR:
				// Reached only after the lookup found at least one row, so element 0 exists.
				sumVisualization((Play) playList.get(0));
				break;
			case VALORAR:
				rate((Play) playList.get(0));
				break;
			case BORRADA:
				mProgress.dismiss();
				new AlertDialog.Builder(MessageSelectedActivity.this)
    				.setIcon(R.drawable.ic_launcher)
    				.setMessage(getString(R.string.deleted))
    				.setPositiveButton(R.string.ok, null)
    				.show();
				break;
			case LOAD:
				llistaMsg.clear();
				// With no replies, a single placeholder row carrying the first string is shown, so
				// the list is never empty.
				if (llistaMsgParse.size() == 0) {
					TweetMsg t = new TweetMsg("", "", "", getString(R.string.first), 0 , 0, 0);
					llistaMsg.add(t);
				}
				else
				{
					for (int i = 0; i < llistaMsgParse.size(); i++) {
						llistaMsg.add(new TweetMsg((ParseTweetMsg)llistaMsgParse.get(i)));
					}
					
				}
				ListView llista = (ListView) findViewById(R.id.listViewMissatges);
				// A new adapter is built on every load and replaces any previous one.
				missatgeAdapter = new MessageSelectedAdapter(MessageSelectedActivity.this, llistaMsg);
				llista.setAdapter(missatgeAdapter);
				mProgress.dismiss();
				break;
			// Shared failure path for the reply load, the play lookups, the save callbacks and the
			// vote buttons. It only informs the user and keeps the activity open.
			case Cte.ERROR:
	            mProgress.dismiss();
		        new AlertDialog.Builder(MessageSelectedActivity.this)
		        	.setIcon(R.drawable.ic_launcher)
		        	.setMessage(R.string.notloaded)
		        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	         	    	@Override
	         	    	public void onClick(DialogInterface dialog,
		         			int which) {
	         	    	}
	         	    })
		        	.show();
	            break;
			} // end switch
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_selectedmessage, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_answer:
			startAnswerMessageActivity();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Return the replies to the given tweet
	 * 
	 * @param id: 		The tweet id
	 * @return			List with the parse messages
	 * @throws 			ParseException
	 */
	public static List<ParseObject> getRepliesToTweet(String id) throws ParseException {
		
		// Replies are Message rows whose inReplyTo equals the tweet id, sorted oldest first by
		// createdAt.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Message");
		query.whereEqualTo("inReplyTo", id);
		query.include("Author");
		query.addAscendingOrder("createdAt");
		return query.find();
		
	}

	@Override
	public void onClick(View v) {

		int response;
		switch (v.getId()) {
		case R.id.agradaButton:
			// Both buttons are disabled so that only one vote is sent from this screen.
			agrada.setEnabled(false);
			noagrada.setEnabled(false);
			// The new count is taken from the displayed text, not from tweet. A label showing 4
			// becomes 5 in both the tweet and the label.
			response = Integer.parseInt(agradatv.getText().toString()) + 1;
			tweet.setLikes(response);
			agradatv.setText(String.valueOf(response));
			saveVote();

			break;
		case R.id.noagradaButton:
			agrada.setEnabled(false);
			noagrada.setEnabled(false);
			response = Integer.parseInt(noagradatv.getText().toString()) + 1;
			tweet.setNotlikes(response);
			noagradatv.setText(String.valueOf(response));
			saveVote();

			break;
		default:
			break;
		}

	}

	/**
	 * Saves the vote on a worker thread, since updateTweet blocks. A true result posts RESULT_OK,
	 * which dismisses the dialog and closes the activity with RESULT_OK; a false one posts ERROR.
	 */
	private void saveVote() {
		new Thread() {
			public void run() {
				if (updateTweet(tweet)) {
					mHandler.sendMessage(Message.obtain(mHandler, RESULT_OK));
				} else {
					mHandler.sendMessage(Message.obtain(mHandler,
							Cte.ERROR));
				}
			}
		}.start();
	}

	/**
	 * Modifies the non-encoded data of a tweet with the in
	 * parameters in the "Message" database.
	 * 
	 * @param t: 				The new tweet object
	 * @return					True if the data update has been successful
	 */
	private boolean updateTweet(TweetMsg t) {
		boolean result = false;
		try {
			// Loads the stored Message by id and copies only the like and dislike counts onto it
			// before the save; it blocks, so it runs on a worker thread.
			ParseTweetMsg twitter= (ParseTweetMsg) getTweet(t.getObjectId()).get(0);
			twitter.setLikes(t.getLikes());
			twitter.setNotlikes(t.getNotlikes());
			twitter.save();
		} catch (Exception e) {
			e.printStackTrace();
			error = String.valueOf(e);
		}
		
		if (error == null) {
			result = true;
		}

		return result;
	}

	/**
	 * Returns the tweet with the given id from the "Message" database.
	 * 
	 * @param idMsg: 			The message object id to get
	 * @return					the parse object "Message" with the id passed in parameter 
	 * @throws 					ParseException
	 */
	private List<ParseObject> getTweet(String idMsg) throws ParseException {
		
		// Same objectId lookup as getList, but against the Message class.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Message");
		query.whereEqualTo("objectId", idMsg);
		return query.find();

	}
	
	private void startAnswerMessageActivity() {
		Intent i = new Intent(this, AnswerMessageActivity.class);
		// The answer screen receives only the tweet id. Request code ADD makes onActivityResult
		// reload the replies.
		i.putExtra("TWEET_ID", tweet.getObjectId());
		startActivityForResult(i, Cte.ADD);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case Cte.ADD:
			// Shown only when a reply was posted; the reload's LOAD or ERROR message dismisses it.
			if (resultCode == RESULT_OK) {
				mProgress.show();
				//fa aparèixer la barra que carrega

				new Thread() {
			         public void run() {
			        	 int what = LOAD;
			             try{
			            	llistaMsgParse = getRepliesToTweet(tweet.getObjectId());
			             } catch (Exception e) {
			     	        what = Cte.ERROR;
			     	     }   
			             mHandler.sendMessage(mHandler.obtainMessage(what));
			         }
			      }.start();
				Log.d(TAG,"RESULT_OK");
			}
			break;
			// A viewer that returns RESULT_OK leads to the view being counted through
			// get_played_play.
			case Cte.VIDEO:
				if (resultCode == RESULT_OK) {
					get_played_play();
			}
		}
	}

}
