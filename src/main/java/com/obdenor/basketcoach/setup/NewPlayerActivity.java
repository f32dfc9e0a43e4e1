/*
 * Hosts NewPlayerFragment in a full-screen window without a title, and exposes a fresh, unsaved
 * Player through getCurrentPlayer.
 */
package com.obdenor.basketcoach.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.parse.Player;

public class NewPlayerActivity extends Activity {

	private Player player;	

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		// A new Player is made on every onCreate, including recreation, so this field never keeps
		// earlier unsaved values.
		player = new Player();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.setup_activity_new_player);
		FragmentManager fm = getFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
		// Same fragment-restoration guard as the edit screen.
		if (fragment == null) {
			fragment = new NewPlayerFragment();
			fm.beginTransaction()
			.add(R.id.fragmentContainer, fragment)
			.commit();
		}
	}

	/*
	 * Getters
	 */
	public Player getCurrentPlayer() {
		return player;
	}
	
}
