/*
 * Hosts EditPlayerFragment for one existing player. onCreate reads the object id from the "player"
 * extra, fetches that player from Parse on a worker thread, keeps it for getCurrentPlayer and then
 * adds the form. Leaving always reports RESULT_OK.
 */
package com.obdenor.basketcoach.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.parse.Player;


public class EditPlayerActivity extends Activity {

	private Player player;	

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		final String id = getIntent().getStringExtra("player");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.setup_activity_new_player);
		// The query runs on a worker thread, and the form is added on the main thread once it has
		// ended.
		new Thread() {
			public void run() {
				try {
					// If the query throws ParseException, player stays null and getCurrentPlayer
					// returns null.
					player = getPlayer(id);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						FragmentManager fm = getFragmentManager();
						Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
						// Adds the fragment only on a fresh start; after recreation the
						// FragmentManager already holds the restored one, so no duplicate is added.
						// The screen may have been stopped meanwhile, hence no state-loss check; a
						// destroyed one drops the transaction.
						if (fragment == null) {
							fragment = new EditPlayerFragment();
							fm.beginTransaction()
							.add(R.id.fragmentContainer, fragment)
							.commitAllowingStateLoss();
						}
					}
				});
			}
		}.start();
	}

	/*
	 * Getters
	 */
	public Player getCurrentPlayer() {
		return player;
	}
	
	public Player getPlayer(String id) throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Player");
		// Filtering by author as well as objectId means only a player owned by the current user is
		// found; the first match is returned.
		query.whereEqualTo("author", ParseUser.getCurrentUser());
		query.whereEqualTo("objectId", id);
		return (Player) query.find().get(0);
	}

	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}
	
}
