/*
 * Lists the current user's players and lets them add, edit or delete them. Every Parse call runs
 * on a new worker thread that posts one result code to mHandler. The handler dismisses the
 * progress dialog and, only while the activity is resumed, rebuilds the list, reloads it, opens
 * the editor or shows a toast. The static players list is refilled by the handler from a load's
 * message and read by the adapter, and edit's thread reuses it to carry the single chosen player.
 * Add and edit open separate activities whose results trigger a reload.
 */
package com.obdenor.basketcoach.setup;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.utils.Cte;
import com.obdenor.basketcoach.parse.Player;
import com.obdenor.basketcoach.utils.adapter.PlayerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SetupPlayerListActivity extends Activity implements AdapterView.OnItemClickListener {
	ListView lvPlayers;
	private final String TAG=SetupPlayerListActivity.class.getName();	
	ProgressDialog mProgress;
	ActionBar actionBar;
	AlertDialog.Builder help;
	/**
	 * Static, so both lists are shared across instances of this activity and outlive it; del holds
	 * a copy of the checked players for the delete thread.
	 */
	private static List<ParseObject> players = new ArrayList<ParseObject>();
	private static List<ParseObject> del = new ArrayList<ParseObject>();
	/**
	 * Result codes posted by the worker threads; any code without its own branch, including ERROR,
	 * clears the list and shows an error toast.
	 */
	private static final int GET = 4;
	private static final int LOAD = 0;
	private static final int REFRESH = 3;
	private static final int NO_DATA = 2;
	private static final int ERROR = 1;
	private static final int NO_DATA_SELECTED = 5;
	private static final int TOO_MUCH_DATA_SELECTED = 6;

	private boolean activityRunning;
	private PlayerAdapter mainAdapter;

	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mProgress.dismiss();
			if (activityRunning) {
				if (msg.what == LOAD) {
					// The loaded players refill the shared list here, on the main thread, and a new
					// adapter wraps it on every successful load.
					players.clear();
					players.addAll((List<ParseObject>) msg.obj);
					mainAdapter = new PlayerAdapter(SetupPlayerListActivity.this,players);	
					lvPlayers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					lvPlayers.setAdapter(mainAdapter);
				}
				else if (msg.what == REFRESH) {
					loadPlayers();
				}
				else if (msg.what == GET) {
					// After edit, players holds just the one selected player, so index 0 is that
					// player.
					editPlayer((Player)players.get(0));
				}
				else if (msg.what == NO_DATA) {
					lvPlayers.setAdapter(null);
					Toast.makeText(getApplicationContext(), R.string.no_data , Toast.LENGTH_LONG).show();
				}
				else if (msg.what == NO_DATA_SELECTED) {
					Toast.makeText(getApplicationContext(), R.string.no_data_selected , Toast.LENGTH_LONG).show();
					// Reloads because edit already cleared players to carry the selection.
					loadPlayers();
				}
				else if (msg.what == TOO_MUCH_DATA_SELECTED) {
					Toast.makeText(getApplicationContext(), R.string.too_much_data_selected , Toast.LENGTH_LONG).show();
					loadPlayers();
				}
				else {
					// On error, clear the list
					lvPlayers.setAdapter(null);
					Toast.makeText(getApplicationContext(), "error" , Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position,
                long id) {
        	// Taps toggle the adapter's checked state for that row; those marks feed edit and
        	// remove.
        	mainAdapter.toggleChecked(position);
        }

    };

	@TargetApi(16)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Feature requests must come before setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.playerlist );	
		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.loading));
		
		//Barra de navegacio		
		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.team);		
		lvPlayers = (ListView) findViewById(R.id.listplayer);        
		lvPlayers.setOnItemClickListener(myOnItemClickListener);
		mProgress.show();
		loadPlayers();		
	}

	private void loadPlayers() {
		mProgress.show();
		new Thread() {
			public void run() {
				// Populate the list of players
				int what = LOAD;
				List<ParseObject> playerList = null;
				try {					
					playerList = getListAllPlayers();
					// The players go with LOAD, and the handler refills the list; an empty query
					// result posts NO_DATA, which detaches the adapter.
					if(playerList.size()==0){
						what = NO_DATA;
						Log.d(TAG,"no data");
					}
				} catch (Exception e) {
					Log.e(TAG, "Excepcio en busqueda de jugadors", e);
					what = ERROR;
				}			
				mHandler.sendMessage(mHandler.obtainMessage(what, playerList));
			}
		}.start();
	}

	/*
	 * Consultes a la DB
	 */
	public static List<ParseObject> getListAllPlayers() throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Player");
		// Only players whose author is the signed-in user are returned; find blocks, so callers
		// run it off the main thread.
		query.whereEqualTo("author", ParseUser.getCurrentUser());
		return query.find();
	}

	//Editar el jugador seleccionat
	public void edit() {
		mProgress.show();
		new Thread() {
			public void run() {
				// Check how many players are selected
				int what = ERROR;
				try {					
					List<ParseObject> checked = mainAdapter.getCheckedItems();
					players.clear();//Netejo la llista per a que nomes es mostri el jugador seleccionat
					// Example: one checked player gives GET and opens the editor. Zero checked
					// players give NO_DATA_SELECTED and three give TOO_MUCH_DATA_SELECTED, both
					// followed by a reload to restore the cleared list.
					if(checked.size()==1){
						what = GET;
						Log.d(TAG,"selected 1 player");
						players.addAll(checked);
					}
					else if(checked.size()==0){
						what = NO_DATA_SELECTED;
						Log.d(TAG,"no data selected");
					}
					else if(checked.size()>1){
						what = TOO_MUCH_DATA_SELECTED;
						Log.d(TAG,"too data selected");
					}
				} catch (Exception e) {
					Log.e(TAG, "Excepcio en busqueda de jugadors", e);
					what = ERROR;
				}		
				mHandler.sendMessage(mHandler.obtainMessage(what));
			}
		}.start();
	}

	@Override
	protected void onResume() {
		activityRunning = true;
		super.onResume();		
	}

	@Override
	protected void onPause() {
		activityRunning = false;
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_new_player_list, menu);
		return true;


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_edit:
			edit();
			break;
		case R.id.action_new:
			newPlayer();
			break;
		case R.id.action_remove: 
			// With nothing checked, or no list yet, a toast asks for a selection and no delete starts.
			List<ParseObject> resultList = mainAdapter != null ? mainAdapter.getCheckedItems() : new ArrayList<ParseObject>();		
			if(!resultList.isEmpty())
				delete(resultList);
			else Toast.makeText(getApplicationContext(), R.string.need_clic , Toast.LENGTH_LONG).show();
			// A reload is started here in addition to the one triggered by the REFRESH message
			// from delete.
			loadPlayers();
			break;
		case R.id.action_help:
			showHelp();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void delete(final List<ParseObject> todelete) {
		mProgress.show();
		del.clear();
		// Copied into del before the thread starts; the thread removes everything in del with one
		// deleteAll call.
		del.addAll(todelete);
		new Thread() {
			public void run() {
				// Delete the selected players
				int what = ERROR;
				try {					
					ParseObject.deleteAll(del);
					// REFRESH makes the handler reload the list, so deleted players disappear from
					// it.
					what = REFRESH;
				} catch (Exception e) {
					Log.e(TAG, "Excepcio al eliminar de jugadors", e);
					what = ERROR;
				}		
				mHandler.sendMessage(mHandler.obtainMessage(what));
			}
		}.start();
	}

	//Mostrar pagina per afegir un nou jugador
	private void newPlayer() {
		Intent i = new Intent(SetupPlayerListActivity.this, NewPlayerActivity.class);
		startActivityForResult(i, Cte.NEWPLAYER);
	}
	
	//Mostrar pagina per editar un jugador
	private void editPlayer(Player p) {
		Intent i = new Intent(SetupPlayerListActivity.this, EditPlayerActivity.class);
		// Only the object id is passed; EditPlayerActivity queries the player again by that id and
		// the current author.
		i.putExtra("player", p.getObjectId());
		startActivityForResult(i, Cte.EDITPLAYER);
	}
	
	//Mostrar ajuda
	private void showHelp() {
		help = new AlertDialog.Builder(this);
		help.setIcon(R.drawable.ic_action_help);
		help.setTitle(R.string.action_help);			
		help.setMessage(R.string.hm_setupplayers);
		help.setPositiveButton(R.string.ok, null);
		help.show();	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// NEWPLAYER and EDITPLAYER reload the list on RESULT_OK, and EDITPLAYER also reloads on
		// RESULT_CANCELED; EditPlayerActivity always returns RESULT_OK.
		switch(requestCode) {
		case Cte.NEWPLAYER:
			if(resultCode == RESULT_OK){
				loadPlayers();
			}
		case Cte.EDITPLAYER:
			Log.d(TAG,"editplayer onactivityresult: "+resultCode);
			if(resultCode == RESULT_OK){
				loadPlayers();
			}
			if(resultCode == RESULT_CANCELED){
				loadPlayers();
			}
		}
	}

}
