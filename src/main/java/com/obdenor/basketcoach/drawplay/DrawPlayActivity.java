/*
 * Shows a basketball court with five player tokens and a ball that the user drags around, and
 * turns a timed drawing session into an animated GIF. onCreate reads the court type, the
 * player-photo mode and the help preference from the "Others" preferences, and then setupViews
 * wires every token to this activity's long-click handler, which hands each drag to DragController
 * together with the startRecording flag. Recording is driven from the options menu.
 * loadVideoProperties fetches the duration on a worker thread and posts to mHandler, record runs
 * MyCountDownTimer, and after a stop or a timeout createPlay encodes the "screen" files in
 * PFC/recording into movements.gif before PlayingNameActivity opens. The static fields expose
 * settings to other classes through static accessors.
 */
package com.obdenor.basketcoach.drawplay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.parse.VideoProperties;
import com.obdenor.basketcoach.utils.Cte;
import com.obdenor.basketcoach.utils.drag.DragController;
import com.obdenor.basketcoach.utils.drag.DragLayer;
import com.obdenor.basketcoach.utils.image.AnimatedGifEncoder;
import com.obdenor.basketcoach.utils.image.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Activitat que mostra una pistra de bàsquet i permet dissenyar les jugades
 */
public class DrawPlayActivity extends Activity implements View.OnTouchListener, View.OnLongClickListener, View.OnClickListener {
	private static final String TAG = DrawPlayActivity.class.getName();
	/**
	 * These are message codes for mHandler: LOAD means the property query finished, NO_DATA means
	 * there is no user object id, and END_PLAY means GIF building has ended.
	 */
	private static final int LOAD = 0;
	private static final int NO_DATA = 1;
	private static final int END_PLAY = 2;
	/**
	 * Static, so the value outlives this instance and is read and written through the static
	 * accessors below.
	 */
	private static int start;
	/**
	 * Loaded from "SKIP_PLAYERS" with a default of SKIP_PLAYERS; NO_SKIP_PLAYERS together with a
	 * user object id makes onCreate load player images.
	 */
	private static int skip_players;
	private static String play_name;
	/**
	 * Loaded from "HALF"; FULL selects the basketcourt drawable and the half-court menu item, and
	 * any other value selects half_basketcourt.
	 */
	private static int clean;
    /**
     * When true, the first-time help is not shown; it is read once in onCreate, so a new preference
     * value takes effect on the next creation.
     */
    private boolean skipMessage;
    private ImageView player1;
    private ImageView player2;
    private ImageView player3;
    private ImageView player4;
    private ImageView player5;
    private ImageView ball;
	private CheckBox check;
	ActionBar actionBar;
	/**
	 * Countdown label, visible only while the timer runs.
	 */
	private TextView timeText;
	
	/** Controlador del moviment de l'imatge */
	private DragController mDragController;
	
	/** Sets the view that will handle all of the touch events. */
	private DragLayer mDragLayer;
	private ImageView view;
	/**
	 * Passed to DragController together with the recording flag on every long-click drag.
	 */
	private RelativeLayout relativeLayout;
	/** Indicates whether we want to use the 'long click -> vibrate -> drag' 
	 * model, or the 'down -> drag' model. */
	private boolean mLongClickStartsDrag = true;
	/**
	 * Static list filled by the worker thread in loadVideoProperties before LOAD is posted; only
	 * the LOAD branch reads it.
	 */
	private static List<ParseObject> settingsList;
	/**
	 * True from StartTimer until StopTimer or expiry; it selects which of record and stop is shown
	 * and is forwarded into each drag.
	 */
	private boolean startRecording;
	/**
	 * Null until the first record() call, which is why onBackPressed checks it.
	 */
	MyCountDownTimer myCountDownTimer;
	/**
	 * Duration in milliseconds kept as a string and parsed with Integer.valueOf; the default
	 * "20000" gives 20 seconds.
	 */
	private String duration = "20000";
	/**
	 * Shown while the GIF is built and dismissed when END_PLAY arrives.
	 */
	ProgressDialog mProgress;
	/**
	 * True between onResume and onPause; mHandler ignores every message while it is false, except
	 * END_PLAY, which it marks in playEnded for onResume.
	 */
	private boolean activityRunning;
	private boolean playEnded;
	private ImageLoader imageLoader;
	/**
	 * One string per player slot, read by index 0 to 4, so a non-null list must hold at least five
	 * entries; an empty string selects the default numbered image.
	 */
	public ArrayList<String> players;

	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bitmap background;
		mDragController = new DragController(this);
		imageLoader = new ImageLoader(this);

        SharedPreferences prefs = getSharedPreferences(Cte.PREF_NAME_OTHERS, MODE_PRIVATE);
        // Missing keys fall back to SKIP_PLAYERS, FULL court and skipMessage false
        // (help shown).
        setSkip_players(prefs.getInt("SKIP_PLAYERS", Cte.SKIP_PLAYERS));
        setClean(prefs.getInt("HALF", Cte.FULL));
        setSkipMessage(prefs.getBoolean("skipMessage", false));
        // A new screen starts idle, so the menu shows record rather than stop.
        startRecording = false;

        setContentView(R.layout.draw_play_activity);
        actionBar = this.getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.draw);

		// base_layer is the layout later passed into recorded drags.
		relativeLayout = (RelativeLayout) findViewById(R.id.base_layer);
		timeText = (TextView) findViewById(R.id.time);

		// Full or half court background depending on the saved setting
		if (clean == Cte.FULL) {
			background = Bitmap.createBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.basketcourt));
		} else {
			background = Bitmap.createBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.half_basketcourt));
		}
		view = (ImageView)findViewById(R.id.imageView);
		// With mLongClickStartsDrag true, onTouch returns false, so touches on the court fall
		// through to normal click handling.
		view.setOnTouchListener(this);
		view.setOnClickListener(this);

		BitmapDrawable drawable = new BitmapDrawable(this.getResources(), background);
		view.setBackground(drawable);
		DragController dragController = mDragController;

		// The DragLayer is both the touch handler for drags and the only drop target, so tokens
		// can be dropped anywhere on it.
		mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
		mDragLayer.setDragController(dragController);
		dragController.addDropTarget(mDragLayer);

		// Player images are loaded only for a user with an object id and NO_SKIP_PLAYERS; otherwise
		// players stays null and the numbered drawables are used.
		if (ParseUser.getCurrentUser().getObjectId() != null && getSkip_players() == Cte.NO_SKIP_PLAYERS) {
			loadData();
		}

		// Must run after loadData, because it reads players.
		setupViews();
        // The first-time variant shows the "not show again" checkbox.
        showHelp(true);
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.creating));
	}

	/**
	 * If the intent lacks "players_selected", players is left as it was (null on a new instance).
	 */
	public void loadData() {
		Intent back = getIntent();
		if (back != null) {
			players = back.getStringArrayListExtra("players_selected");
		}

	}

	/**
	 * Inicialitza els botons
	 */
	private void setupViews() {
	    player1 = (ImageView) findViewById(R.id.p1);
	    player2 = (ImageView) findViewById(R.id.p2);
	    player3 = (ImageView) findViewById(R.id.p3);
	    player4 = (ImageView) findViewById(R.id.p4);
	    player5 = (ImageView) findViewById(R.id.p5);
	    ball = (ImageView) findViewById(R.id.b);
	    ball.setImageResource(R.drawable.bball32);
	    // Example: for ["", "a", "", "", ""], player1 gets the "one" drawable, player2 is loaded
	    // from "a" by ImageLoader, and the rest use their numbered drawables.
	    if (players != null) {
		    if (!players.get(0).equalsIgnoreCase("")) {
		    	imageLoader.DisplayImage(players.get(0), player1);
		    } else
		    	player1.setImageResource(R.drawable.one);
		    if (!players.get(1).equalsIgnoreCase("")) {
		    	imageLoader.DisplayImage(players.get(1), player2);
		    } else
		    	player2.setImageResource(R.drawable.two);
		    if (!players.get(2).equalsIgnoreCase("")) {
		    	imageLoader.DisplayImage(players.get(2), player3);
		    } else
		    	player3.setImageResource(R.drawable.three);
		    if (!players.get(3).equalsIgnoreCase("")) {
		    	imageLoader.DisplayImage(players.get(3), player4);
		    } else
		    	player4.setImageResource(R.drawable.four);
		    if (!players.get(4).equalsIgnoreCase("")) {
		    	imageLoader.DisplayImage(players.get(4), player5);
		    } else
		    	player5.setImageResource(R.drawable.five);
	    } else {
	    	player1.setImageResource(R.drawable.one);
	    	player2.setImageResource(R.drawable.two);
	    	player3.setImageResource(R.drawable.three);
	    	player4.setImageResource(R.drawable.four);
	    	player5.setImageResource(R.drawable.five);
	    }
		// Every token gets all three listeners: a long click starts a drag in the default mode,
		// and onTouch starts one only in down-drag mode.
		ball.setOnClickListener(this);
		ball.setOnLongClickListener(this);
		ball.setOnTouchListener(this);
		player1.setOnClickListener(this);
		player1.setOnLongClickListener(this);
		player1.setOnTouchListener(this);
		player2.setOnClickListener(this);
		player2.setOnLongClickListener(this);
		player2.setOnTouchListener(this);
		player3.setOnClickListener(this);
		player3.setOnLongClickListener(this);
		player3.setOnTouchListener(this);
		player4.setOnClickListener(this);
		player4.setOnLongClickListener(this);
		player4.setOnTouchListener(this);
		player5.setOnClickListener(this);
		player5.setOnLongClickListener(this);
		player5.setOnTouchListener(this);

	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Returns true only when long-click mode is on, the view is in touch mode and the drag was
	 * handed to DragController with the court layout and the current recording flag.
	 */
	@Override
	public boolean onLongClick(View v) {

		// We return true from onLongClick to indicate that the click
		// was handled

		return mLongClickStartsDrag && v.isInTouchMode() && startDrag(v, relativeLayout, startRecording);

	}

	/**
	 * In the default long-click mode this returns false, so the event reaches long-click
	 * detection; otherwise ACTION_DOWN starts a drag without the recording flag.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {

		// If we are configured to drag/drop target by clicking on
		// the target button, then ignore the drag button

		if (mLongClickStartsDrag) {
			return false;
		}

		// Otherwise, start a drag
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN)
			return startDrag(v);

		return false;
	}

	//These methods take any View as the "dragged" object. The data object
	//is just the view itself, so we know what was dragged when an item is dropped
	public boolean startDrag(View v) {
		// The view is passed both as the dragged view and as the drag data, so the drop side can
		// tell which token moved.
		mDragController.startDrag(v, mDragLayer, v, DragController.DRAG_ACTION_MOVE);
		return true;
	}

	public boolean startDrag(View v, RelativeLayout r, Boolean rec) {
		// The same as the single-argument form, but it also forwards the layout and the recording
		// flag.
		mDragController.startDrag(v, r, rec, mDragLayer, v, DragController.DRAG_ACTION_MOVE);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_draw_play, menu);
		return true;
	}

	/**
	 * Exactly one of record and stop is visible, chosen by startRecording, and exactly one of half
	 * and full, chosen by clean; for example, a FULL clean shows half and hides full. The
	 * invalidateOptionsMenu calls elsewhere re-run this after a state change.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		if (!startRecording) {
			// Record button enabled
			menu.findItem(R.id.action_record).setEnabled(true);
			menu.findItem(R.id.action_record).setVisible(true);
			// Stop button disabled
			menu.findItem(R.id.action_stop).setEnabled(false);
			menu.findItem(R.id.action_stop).setVisible(false);
		} else {
			// Record button disabled
			menu.findItem(R.id.action_record).setEnabled(false);
			menu.findItem(R.id.action_record).setVisible(false);
			// Stop button enabled
			menu.findItem(R.id.action_stop).setEnabled(true);
			menu.findItem(R.id.action_stop).setVisible(true);
		}
		if (clean == Cte.FULL) {
			// Half court button enabled
			menu.findItem(R.id.action_half).setEnabled(true);
			menu.findItem(R.id.action_half).setVisible(true);
			// Full court button disabled
			menu.findItem(R.id.action_full).setEnabled(false);
			menu.findItem(R.id.action_full).setVisible(false);
		} else {
			// Half court button disabled
			menu.findItem(R.id.action_half).setEnabled(false);
			menu.findItem(R.id.action_half).setVisible(false);
			// Full court button enabled
			menu.findItem(R.id.action_full).setEnabled(true);
			menu.findItem(R.id.action_full).setVisible(true);
		}
		// Help button enabled
		menu.findItem(R.id.action_help).setEnabled(true);
		menu.findItem(R.id.action_help).setVisible(true);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case  R.id.action_record:
				// Recording does not start here; it waits for the asynchronous property load and
				// the confirmation dialog.
				loadVideoProperties();
				break;
			case  R.id.action_stop:
				// The countdown is stopped before the confirmation, so cancelling leaves it
				// stopped without building a GIF.
				StopTimer();
				final AlertDialog.Builder alertStop = new AlertDialog.Builder(this);
				alertStop.setIcon(R.drawable.ic_launcher).setTitle(R.string.draw).setMessage(R.string.record_play)
				.setNegativeButton(R.string.action_cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						createPlay();
					}
				}).show();
				break;
			case R.id.action_half:
				final AlertDialog.Builder alertHalf = new AlertDialog.Builder(this);
				alertHalf.setIcon(R.drawable.ic_launcher).setTitle(R.string.draw).setMessage(R.string.half_court)
						.setNegativeButton(R.string.action_cancel, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Half court is reported to the caller as result HALF, and the
								// recording entry is deleted before the activity closes.
								setResult(Cte.HALF);
								File app_directory = new File(Environment.getExternalStorageDirectory().toString()+"/PFC/");
								if (app_directory.canRead()) {
									File play = new File(app_directory+"/recording");
									if (play.canRead()) {
										play.delete();
									}
								}
								finish();
							}
						}).show();
				break;
			case R.id.action_full:
				final AlertDialog.Builder alertFull = new AlertDialog.Builder(this);
				alertFull.setIcon(R.drawable.ic_launcher).setTitle(R.string.draw).setMessage(R.string.full_court)
						.setNegativeButton(R.string.action_cancel, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Full court returns FULL, the same value that selects the
								// full-court background in onCreate.
								setResult(Cte.FULL);
								File app_directory = new File(Environment.getExternalStorageDirectory().toString()+"/PFC/");
								if (app_directory.canRead()) {
									File play = new File(app_directory+"/recording");
									if (play.canRead()) {
										play.delete();
									}
								}
								finish();
							}
						}).show();
				break;
			case R.id.action_help:
				showHelp(false);
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Carrega les propietats de la jugada
	 */
	private void loadVideoProperties () {
		// The query blocks, so it runs on a worker thread and hands its outcome back through
		// mHandler for the dialogs.
		new Thread() {
			@Override
			public void run () {
				int nextStep = LOAD;
				try {
					// Without a user object id no query runs, and NO_DATA shows the dialog with
					// the current duration.
					if (ParseUser.getCurrentUser().getObjectId() != null) {
						settingsList = getList();
					} else {
						nextStep = NO_DATA;
					}
				} catch (Exception e) {
					Log.e(TAG, "Excepcio en càrrega de propietats", e);
					nextStep = Cte.ERROR;
				}
				mHandler.sendMessage(mHandler.obtainMessage(nextStep));
			}

		}.start();

	}

	/**
	 * Retorna les propietats del vídeo
	 *
	 */
	public static List<ParseObject> getList () throws ParseException {
		// Blocking query for every VideoProperties object whose author is the current user; it
		// throws ParseException on failure.
		final ParseQuery<ParseObject> query = ParseQuery.getQuery("VideoProperties");
		query.whereEqualTo("author", ParseUser.getCurrentUser());
		return query.find();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can build dialogs.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (activityRunning) {
				switch (msg.what) {

					case LOAD:
						// Only the first record's duration is used, and an empty list keeps the
						// current value; for example, "15000" makes the dialog say 15 seconds.
						if (!settingsList.isEmpty()) {
							duration = ((VideoProperties) settingsList.get(0)).getDuration();
						}
						AlertDialog.Builder alertRecord = new AlertDialog.Builder(DrawPlayActivity.this);
						// Integer division turns milliseconds into whole seconds: "20000" becomes
						// 20.
						alertRecord.setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
								.setMessage(getString(R.string.duration_set) + Integer.valueOf(duration) / 1000 + " " + getString(R.string.seconds))
								.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Re-runs onPrepareOptionsMenu so the menu matches the
										// idle state.
										invalidateOptionsMenu();
									}
								}).setPositiveButton(R.string.action_record, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								record();
							}
						}).show();
						break;
					// ERROR (the query failed, e.g. with no network) also records with the current
					// duration.
					case Cte.ERROR:
					case NO_DATA:
						AlertDialog.Builder alertRecord1 = new AlertDialog.Builder(DrawPlayActivity.this);
						alertRecord1.setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
								.setMessage(getString(R.string.duration_set) + Integer.valueOf(duration) / 1000 + " " + getString(R.string.seconds))
								.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										invalidateOptionsMenu();
									}
								}).setPositiveButton(R.string.action_record, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								record();
							}
						}).show();
						break;
					// END_PLAY is posted by createPlay's thread whether or not the GIF was
					// written.
					case END_PLAY:
						mProgress.dismiss();
						openPlayingNameActivity();
						break;
					default:
						break;
				}
			} else if (msg.what == END_PLAY) {
				playEnded = true;
			}
		}
	};

	private void openPlayingNameActivity() {
		Intent i = new Intent(this, PlayingNameActivity.class);
		startActivityForResult(i, Cte.PLAY);
	}

	/**
	 * The first-time help is not shown when skipMessage is true; the help menu item always shows it.
	 */
	private void showHelp(final boolean first) {
	    if (!first || !getSkipMessage()) {
	        final Dialog dialog = new Dialog(DrawPlayActivity.this);
	        dialog.setContentView(R.layout.help_drawplay);
	        dialog.setTitle(getResources().getString(R.string.action_help));
		    TextView intro = (TextView) dialog.findViewById(R.id.intro);
		    intro.setText(getResources().getString(R.string.hm_draw));
	        check = (CheckBox) dialog.findViewById(R.id.action_show);
            // Later calls hide the checkbox, and the OK button below stores its state only here.
            if (first) 
                check.setText(getResources().getString(R.string.not_show_again));
            else 
                check.setVisibility(View.INVISIBLE);

			Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
			dialogButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Writes only the preference; the skipMessage field itself is not updated.
					if (first) {
						SharedPreferences prefs = getSharedPreferences(Cte.PREF_NAME_OTHERS, MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("skipMessage", check.isChecked());
						editor.commit();
					}

					dialog.dismiss();
					
				}
				
			});
	        
            dialog.show();
	    }
	}
	/**
	 * Removes the previous recording entry and builds a fresh timer from duration, then starts
	 * counting and the label refresh.
	 */
	private void record() {
		invalidateOptionsMenu();
		File app_directory = new File(Environment.getExternalStorageDirectory().toString()+"/PFC/");
		if (app_directory.canRead()) {
			File play = new File(app_directory+"/recording");
			if (play.canRead()) {
				for (File frame : play.listFiles()) frame.delete();
				play.delete();
			}
		}
		// Integer.valueOf throws on a non-numeric duration.
		myCountDownTimer = new MyCountDownTimer(Integer.valueOf(duration), 1000);
		StartTimer();
		RefreshTimer();
	}

	/**
	 * From here on, long-click drags pass true as the recording flag.
	 */
	public void StartTimer(){
		Log.v(TAG, "startTimer");
		startRecording = true;
		timeText.setVisibility(View.VISIBLE);
		myCountDownTimer.Start();
	}

	/**
	 * Requires myCountDownTimer to be non-null.
	 */
	public void StopTimer(){
		Log.v(TAG, "stopTimer");
		startRecording = false;
		invalidateOptionsMenu();
		timeText.setVisibility(View.GONE);
		myCountDownTimer.Stop();
	}
	/**
	 * Counts millisInFuture down by countDownInterval on a Handler of the constructing thread;
	 * status decides whether a tick counts.
	 */
	public class MyCountDownTimer {

		public MyCountDownTimer(long pMillisInFuture, long pCountDownInterval) {
			millisInFuture = pMillisInFuture;
			countDownInterval = pCountDownInterval;
			status = false;
			Initialize();
		}
		private long millisInFuture;
		private long countDownInterval;
		private boolean status;
		public void Stop()
		{
			status = false;
		}
		/**
		 * Returns the remaining milliseconds, which RefreshTimer polls.
		 */
		public long getCurrentTime() {
			return millisInFuture;
		}
		public void Start()
		{
			status = true;
		}

		/**
		 * The first tick comes one interval after construction. Example: 3000 ms at a 1000 ms
		 * interval goes 3000→2000→1000→0 over three ticks, and the fourth tick sees 0 and ends.
		 */
		public void Initialize()
		{
			final Handler handler = new Handler();
			Log.d(TAG, "starting");
			Runnable counter = new Runnable() {
				public void run() {
					long sec = millisInFuture/1000;
					if (status) {
						// No repost happens here, so the tick loop stops and recording ends by
						// itself.
						if (millisInFuture <= 0) {
							startRecording = false;
							invalidateOptionsMenu();
							timeText.setVisibility(View.GONE);
							AlertDialog.Builder alertEnd = new AlertDialog.Builder(DrawPlayActivity.this);
							alertEnd.setIcon(R.drawable.ic_launcher).setTitle(R.string.draw).setMessage(R.string.record_play)
									.setNegativeButton(R.string.action_cancel, null)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// createPlay also shows mProgress, so the dialog is
											// shown either way.
											mProgress.show();
											createPlay();
										}
									}).show();

							Log.d(TAG, "done");
						} else {
							Log.d(TAG, Long.toString(sec) + " seconds remain");
							millisInFuture -= countDownInterval;
							handler.postDelayed(this, countDownInterval);
						}
					}
					else {
						Log.d(TAG, Long.toString(sec) + " seconds remain and timer has stopped!");
						handler.postDelayed(this, countDownInterval);
						handler.removeCallbacks(this);
					}
				}
			};
			handler.postDelayed(counter, countDownInterval);
		}
	}

	/**
	 * Builds an animated GIF from the recorded screen captures
	 */
	public void createPlay() {
		mProgress.show();
		Thread createPlay = new Thread() {
			@Override
			public void run() {
				int nextStep = END_PLAY;

				File app_directory = new File(Environment.getExternalStorageDirectory().toString()+"/PFC/");
	            if (app_directory.canRead()) {
		            File play = new File(app_directory+"/recording");

		            if (play.canRead()) {
		    			try {
		    				OutputStream gifoutput = new FileOutputStream(play+"/"+Cte.GIF_FILE);
		    		        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		    		        encoder.start(gifoutput);
		    		        // Each frame stays on screen for 1000 ms.
		    		        encoder.setDelay(1000);

							if (play.isDirectory()) {
				                File[] files = play.listFiles();
				                java.util.Arrays.sort(files);
				                for (int i=0;i<files.length;i++) {
									if (files[i].getName().startsWith("screen")) {
										Log.d(TAG, "gif file : " + files[i].getName());
										File image = new File(play, files[i].getName());
										BitmapFactory.Options bmOptions = new BitmapFactory.Options();
										Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
										encoder.addFrame(bitmap);
										new FileInputStream(files[i]).close();
				    				}
				    			}
				                encoder.finish();
				            }
		    			}
		    			catch(Exception e) {
		    				Log.d(TAG, "Exception while making gif/zip file "+e);
		    			}
		            }
				}
				// Sent on every path, including a missing directory, so the progress dialog is
				// always dismissed.
				mHandler.sendMessage(mHandler.obtainMessage(nextStep));

			}

		};

		createPlay.start();
	}

	/**
	 * Every 100 ms while recording the label shows the remaining whole seconds; for example, 7000
	 * ms remaining shows "7".
	 */
	public void RefreshTimer() { 
		final Handler handler = new Handler(); 
		Runnable counter = new Runnable() { 
			@Override 
			public void run() { 
				timeText.setText(getString(R.string.seconds_remaining) + " " + Long.toString(myCountDownTimer.getCurrentTime()/1000)); 
				if (startRecording) handler.postDelayed(this, 100); 
			} 
		}; 
		handler.postDelayed(counter, 100); 
	}
	
	@Override
	public void onBackPressed() {
		// The timer exists only after the first record(), so StopTimer would fail without this
		// check.
		if (myCountDownTimer != null) {
			StopTimer();
		}
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		// Lets mHandler act on messages again, and hands it an END_PLAY that came while paused.
		activityRunning = true;
		super.onResume();
		if (playEnded) {
			playEnded = false;
			mHandler.sendMessage(mHandler.obtainMessage(END_PLAY));
		}
	}

	@Override
	protected void onPause() {
		// While paused, mHandler drops LOAD and NO_DATA, and keeps END_PLAY for onResume.
		activityRunning = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A recording left running ends with the screen, so its countdown and label refresh stop.
		if (myCountDownTimer != null) {
			StopTimer();
		}
		super.onDestroy();
	}

    public static int getStart() {
        return start;
    }

    public static void setStart(final int start) {
    	DrawPlayActivity.start = start;
    }

    public static int getSkip_players() {
        return skip_players;
    }

    public static void setSkip_players(final int skip_players) {
    	DrawPlayActivity.skip_players = skip_players;
    }

    public static String getPlay_name() {
        return play_name;
    }

    public static void setPlay_name(final String play_name) {
    	DrawPlayActivity.play_name = play_name;
    }

    /**
     * Returns FULL for the full court; any other value means the half court.
     */
    public static int getClean() {
        return clean;
    }

    public Boolean getSkipMessage() {
        return skipMessage;
    }

    public void setSkipMessage(final Boolean b) {
        skipMessage = b;
    }

    public static void setClean(final int clean) {
    	DrawPlayActivity.clean = clean;
    }

	/**
	 * A result of RESULT_OK or ERROR from PlayingNameActivity returns RESULT_OK to this
	 * activity's caller and closes it; any other result keeps the drawing open.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case Cte.PLAY: {
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				if (resultCode == Cte.ERROR) {
					setResult(RESULT_OK);
					finish();
				}
				break;
			
			}
		}
	}

}
