/*
 * Shows the current user's Parse players in a multi-select list and launches DrawPlayActivity with
 * the chosen names. loadPlayers queries Parse on a worker thread and posts 0 (data) or 1 (no data
 * or error) to mHandler, which refills the shared players list and builds the adapter on the main
 * thread.
 * The done action accepts exactly five selected players or none, stores a SKIP_PLAYERS value in
 * the Others preferences and starts request DRAW. Results HALF and FULL relaunch drawing with the
 * same selection, and RESULT_OK finishes this screen.
 */
package com.obdenor.basketcoach.drawplay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.setup.SetupPlayerListActivity;
import com.obdenor.basketcoach.utils.Cte;
import com.obdenor.basketcoach.utils.adapter.PlayerAdapter;

import java.util.ArrayList;
import java.util.List;


public class PlayerListActivity extends Activity implements AdapterView.OnItemClickListener{

	ProgressDialog mProgress;
	/**
	 * Set in onResume and cleared in onPause. While paused, the handler skips view updates but
	 * still dismisses the progress dialog.
	 */
	private boolean activityRunning;
	/**
	 * Static, and cleared before each refill on the main thread, so it holds only the players from
	 * the latest query.
	 */
	private static List<ParseObject> players = new ArrayList<ParseObject>();

	/**
	 * The names that were checked when done was last pressed, kept so onActivityResult can
	 * relaunch DrawPlayActivity with the same selection. It stays null if done was pressed before
	 * the adapter existed.
	 */
	private ArrayList<String> resultList;
	private PlayerAdapter mainAdapter;
	ListView lvPlayers;
	ActionBar actionBar;
	AlertDialog.Builder help;


	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgress.dismiss();
			if (activityRunning) {
				if (msg.what == 0) {
					players.clear();
					players.addAll((List<ParseObject>) msg.obj);
					mainAdapter = new PlayerAdapter(PlayerListActivity.this, players);

					lvPlayers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					lvPlayers.setAdapter(mainAdapter);
				} else if (msg.what == 1) {
					Toast.makeText(getApplicationContext(), R.string.no_data, Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	/**
	 * Registered on lvPlayers in onCreate; each click flips that row's checked state in the
	 * adapter.
	 */
	AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mainAdapter.toggleChecked(position);
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playerlist);

		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.loading));

		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.select_players);


		lvPlayers = (ListView) findViewById(R.id.listplayer);
		lvPlayers.setOnItemClickListener(myOnItemClickListener);



		mProgress.show();
		// onResume also calls loadPlayers, so a fresh start runs the query twice.
		loadPlayers();
		
		
	}

	private void loadPlayers() {
		mProgress.show();

		new Thread() {
			@Override
			public void run() {
				int what;
				List<ParseObject> lp = null;

				try {
					lp = getList();
					
					// No players and a failed query both end as code 1, so the user sees the same
					// no-data toast in either case.
					if (lp.size() > 0) {
						what = 0;
					} else {
						what = 1;
						Log.d("player", "no data");
					}

				} catch (Exception e) {
					Log.e("player", "Excepcio en busqueda de jugadors", e);

					what = 1;
				}

				// The players go with the message; the handler refills the list on the main thread.
				mHandler.sendMessage(mHandler.obtainMessage(what, lp));
			}
		}.start();
	}

	/**
	 * Blocking query for the Player objects owned by the current user; call it only off the main
	 * thread.
	 */
	public static List<ParseObject> getList() throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Player");
		query.whereEqualTo("author", ParseUser.getCurrentUser());

		return query.find();
	}

	protected void onResume(){
	
		activityRunning=true;
		
		super.onResume();
		
		// Reloading here refreshes the list after returning from SetupPlayerListActivity or
		// DrawPlayActivity.
		loadPlayers();

	}
	
	
	protected void onPause() {
		
		activityRunning=false;
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_player_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.action_help:
				showHelp();
				break;

			case R.id.action_team:
				openTeamActivity();
				break;

			case R.id.action_done:
				// With no adapter yet (list not loaded), drawing starts with no players and
				// SKIP_PLAYERS.
				if (mainAdapter != null) {
					resultList = mainAdapter.getCheckedItemstoPaint();

					// Exactly five checked names are passed on with NO_SKIP_PLAYERS. None gives
					// SKIP_PLAYERS and no extra. Any other count, for example three, only shows
					// a toast.
					if (!resultList.isEmpty() && resultList.size() == Cte.NUM_PLAYERS) {

						SharedPreferences prefs = getSharedPreferences(Cte.PREF_NAME_OTHERS, Context.MODE_PRIVATE);
						SharedPreferences.Editor ed;
						ed = prefs.edit();
						ed.putInt("SKIP_PLAYERS", Cte.NO_SKIP_PLAYERS);
						// commit() writes synchronously, so the value is stored before
						// DrawPlayActivity starts.
						ed.commit();

						Intent i = new Intent(this, DrawPlayActivity.class);
						i.putStringArrayListExtra("players_selected", resultList);
						startActivityForResult(i, Cte.DRAW);

					} else if (resultList.isEmpty()) {

						SharedPreferences prefs = getSharedPreferences(Cte.PREF_NAME_OTHERS, Context.MODE_PRIVATE);
						SharedPreferences.Editor ed;
						ed = prefs.edit();
						ed.putInt("SKIP_PLAYERS", Cte.SKIP_PLAYERS);
						ed.commit();

						Intent i = new Intent(this, DrawPlayActivity.class);
						startActivityForResult(i, Cte.DRAW);
					} else {
						Toast.makeText(getApplicationContext(), R.string.not_num_players, Toast.LENGTH_LONG).show();
					}
				}
				else {
					SharedPreferences prefs = getSharedPreferences(Cte.PREF_NAME_OTHERS, Context.MODE_PRIVATE);
					SharedPreferences.Editor ed;
					ed = prefs.edit();
					ed.putInt("SKIP_PLAYERS", Cte.SKIP_PLAYERS);
					ed.commit();

					Intent i = new Intent(this, DrawPlayActivity.class);
					startActivityForResult(i, Cte.DRAW);
				}
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case Cte.DRAW:
				
				// HALF and FULL are each stored as "HALF", and drawing restarts under DRAW with
				// the same players, if any were chosen.
				if (resultCode == Cte.HALF){
					
					SharedPreferences prefs = getSharedPreferences(Cte.PREF_NAME_OTHERS, Context.MODE_PRIVATE);
					SharedPreferences.Editor ed;
					ed = prefs.edit();
					ed.putInt("HALF", Cte.HALF);
					ed.commit();
					
					if (resultList != null) {
						if (!resultList.isEmpty()) {
							Intent i = new Intent(this, DrawPlayActivity.class);
							i.putStringArrayListExtra("players_selected", resultList);
							startActivityForResult(i, Cte.DRAW);
						} else {
							Intent i = new Intent(this, DrawPlayActivity.class);
							startActivityForResult(i, Cte.DRAW);
						}
					} else {
						Intent i = new Intent(this, DrawPlayActivity.class);
						startActivityForResult(i, Cte.DRAW);
					}

				}
				if (resultCode == Cte.FULL){
					
					SharedPreferences prefs = getSharedPreferences(Cte.PREF_NAME_OTHERS, Context.MODE_PRIVATE);
					SharedPreferences.Editor ed;
					ed = prefs.edit();
					ed.putInt("HALF", Cte.FULL);
					ed.commit();

					if (resultList != null) {
						if (!resultList.isEmpty()) {
							Intent i = new Intent(this, DrawPlayActivity.class);
							i.putStringArrayListExtra("players_selected", resultList);
							startActivityForResult(i, Cte.DRAW);
						} else {
							Intent i = new Intent(this, DrawPlayActivity.class);
							startActivityForResult(i, Cte.DRAW);
						}
					} else {
						Intent i = new Intent(this, DrawPlayActivity.class);
						startActivityForResult(i, Cte.DRAW);
					}
				}
				
				// RESULT_OK from drawing is passed up to this screen's caller, and this screen
				// closes.
				if (resultCode == RESULT_OK){
					setResult(RESULT_OK);
					finish();
				}
				break;
		}
	}
	

	private void showHelp() {

		help = new AlertDialog.Builder(this);
		help.setIcon(R.drawable.ic_action_help);
		help.setTitle(R.string.action_help);
		help.setMessage(R.string.hm_playerlist);
		help.setPositiveButton(R.string.ok, null);
		help.show();
	}

	private void openTeamActivity() {
		final Intent i = new Intent(this, SetupPlayerListActivity.class);
		startActivityForResult(i, Cte.SETUPPLAYERS);
	}
	
}
