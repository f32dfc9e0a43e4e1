/*
 * Shows a tabbed list of play files (own, Bluetooth and, for a user with an object id, server) and
 * routes the results of the drawing and forum screens it starts. Each tab gets a TabListener that
 * creates its fragment on first selection and then only detaches and reattaches it.
 * onActivityResult relaunches DrawPlayActivity or ForumActivity in a loop for certain result codes
 * and finishes with RESULT_OK for others. Play data travels between screens as a
 * semicolon-separated string under the "PLAY" extra.
 */
package com.obdenor.basketcoach.listfiles;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.parse.ParseUser;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.drawplay.DrawPlayActivity;
import com.obdenor.basketcoach.forum.ForumActivity;
import com.obdenor.basketcoach.utils.Cte;

import java.text.DecimalFormat;

public class PlayTabsActivity extends Activity{
	
	private static final String TAG = PlayTabsActivity.class.getName();
	
	ActionBar actionBar;
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar feature has to be requested before setContentView adds content, or the
		// window rejects the request.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_playtabs);
	
		actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Add all tabs to screen
		addDeviceTab();
		// Tabs are indexed in the order they are added: device is 0, Bluetooth is 1 and server,
		// when present, is 2.
		addDeviceBluetoothTab();
		
		// The server tab is added only when the current Parse user has an object id.
		if(ParseUser.getCurrentUser().getObjectId() != null)
			addServerTab();
		
		// Select if it's necessary, according options received.
		int tab = getIntent().getIntExtra("TAB", Cte.DEVICETAB);
		// The "TAB" extra is a tab index in the order above, and it defaults to the device tab.
		actionBar.setSelectedNavigationItem(tab);
	}

	/**
	 * Add to device list a tab.
	 */
	private void addDeviceTab(){
		ActionBar.Tab tab = actionBar.newTab()
				.setText(R.string.own)
				.setTabListener(new TabListener<DeviceFilesFragment>(this, DeviceFilesFragment.class.getName(), 
																	 DeviceFilesFragment.class));
		actionBar.addTab(tab);
	}

	/**
	 * Add a tab which lists Bluetooth files.
	 */
	private void addDeviceBluetoothTab(){
		ActionBar.Tab tab = actionBar.newTab()
				.setText(R.string.bluetooth)
				.setTabListener(new TabListener<BluetoothFilesFragment>(this, BluetoothFilesFragment.class.getName(), 
						 BluetoothFilesFragment.class));
		actionBar.addTab(tab);
	}
	
	/**
	 * Method which adds a tab which lists the server files.
	 */
	private void addServerTab(){
		ActionBar.Tab tab = actionBar.newTab()
				.setText(R.string.server)
				.setTabListener(new TabListener<ServerFilesFragment>(this, ServerFilesFragment.class.getName(), 
						 ServerFilesFragment.class));
		actionBar.addTab(tab);
	}

	// ----------------------------------------------------------------------------------
	//
	// 	Activity Results methods
	//
	// ----------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Result codes HALF and FULL each store their own value under "HALF" in the "Others"
		// preferences and relaunch DrawPlayActivity with the same request code. Control returns
		// here until the drawing screen answers RESULT_OK, which closes this screen with RESULT_OK
		// too.
		case Cte.DRAW:
			if(resultCode == Cte.HALF)
			{
				SharedPreferences prefs = getSharedPreferences(Cte.PREF_NAME_OTHERS, MODE_PRIVATE);
				Editor editor = prefs.edit();
				
				editor.putInt("HALF", Cte.HALF);
				// commit writes the preference before the next screen starts, so that screen can
				// read the new value.
				editor.commit();
				
				Intent game = new Intent(PlayTabsActivity.this, DrawPlayActivity.class);
				startActivityForResult(game, Cte.DRAW);
			}
			if(resultCode == Cte.FULL)
			{
				SharedPreferences prefs = getSharedPreferences(Cte.PREF_NAME_OTHERS, MODE_PRIVATE);
				Editor editor = prefs.edit();
				
				editor.putInt("HALF", Cte.FULL);
				editor.commit();
				
				Intent game = new Intent(PlayTabsActivity.this, DrawPlayActivity.class);
				startActivityForResult(game, Cte.DRAW);
			}
			if(resultCode == RESULT_OK)
			{
				setResult(RESULT_OK);
				finish();
			}	
			break;
		case Cte.SETUP:
			if(resultCode == RESULT_OK)
			{
				setResult(RESULT_OK);
				finish();
			}	

			break;
		// Each code rebuilds the play string, changes one field and reopens the forum through
		// startForumActivitity, which uses request code FORUM again, so the forum keeps cycling
		// through here. The rebuilt string always has exactly fields 0 to 6; any later fields are
		// dropped.
		case Cte.FORUM:
			if (resultCode == Cte.RELOAD){ // Increment the played counter (field 1)
				String s = data.getStringExtra("PLAY");
				// Example: "a;4;2;3;x;y;z" becomes "a;5;2;3;x;y;z". Field 1 must parse as an int.
				String num_played = String.valueOf(Integer.parseInt(s.split(";")[1])+1);
				String playtocomment = s.split(";")[0].concat(";").concat(num_played).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[2]).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[3]).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[4]).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[5]).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[6]);
				startForumActivitity(playtocomment);
			}
			if (resultCode == Cte.RELOAD_NUM_STARS){ // Replace field 3 with the average of fields 7 and 8
				String s = data.getStringExtra("PLAY");
				DecimalFormat df = new DecimalFormat("#.##");
				// Field 3 becomes field 7 divided by field 8, with at most two decimals. Example:
				// "a;4;2;3;x;y;z;9;2" gives 9/2 = 4.5, so the result is "a;4;2;4.5;x;y;z". This
				// needs at least nine fields, and DecimalFormat uses the default locale's decimal
				// separator.
				String estrelles = df.format(Double.parseDouble(s.split(";")[7])/Double.parseDouble(s.split(";")[8]));
				String playtocomment = s.split(";")[0].concat(";");
				playtocomment = playtocomment.concat(s.split(";")[1]).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[2]).concat(";").concat(estrelles).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[4]).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[5]).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[6]);
				startForumActivitity(playtocomment);
			}
			if (resultCode == Cte.RELOAD_NUM_COM){ // Increment the comment counter (field 2)
				String s = data.getStringExtra("PLAY");
				// Example: "a;4;2;3;x;y;z" becomes "a;4;3;3;x;y;z".
				String num_com = String.valueOf(Integer.parseInt(s.split(";")[2])+1);
				String playtocomment = s.split(";")[0].concat(";");
				playtocomment = playtocomment.concat(s.split(";")[1]).concat(";").concat(num_com).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[3]).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[4]).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[5]).concat(";");
				playtocomment = playtocomment.concat(s.split(";")[6]);
				startForumActivitity(playtocomment);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Open the forum activity with a sketch.
	 * @param s Sketch's info.
	 */
	private void startForumActivitity (String s){
		Intent play = new Intent(PlayTabsActivity.this, ForumActivity.class);
		play.putExtra("PLAY", s);
		// Request code FORUM sends the forum's result back into the FORUM branch of
		// onActivityResult.
		startActivityForResult(play, Cte.FORUM);
	}
	
	// ----------------------------------------------------------------------------------
	//
	// 	Activity Actions methods
	//
	// ----------------------------------------------------------------------------------
	
	@Override
	public void onBackPressed() {
		SharedPreferences prefs = getSharedPreferences(Cte.PREF_NAME, MODE_PRIVATE);

		Editor editor = prefs.edit();
		// Every entry in the "Start" preferences is removed before leaving, not just one key.
		editor.clear();
		editor.commit();

		// Back is reported as RESULT_OK, the same result the other exits of this screen give.
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	// ----------------------------------------------------------------------------------
	//
	// 	Tab Listener methods
	//
	// ----------------------------------------------------------------------------------
	
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
	    
	    /**
	     * Created lazily on the first selection and kept afterwards, so the fragment's state
	     * survives switching tabs.
	     */
	    private Fragment mFragment;
	    private final Activity mActivity;
	    private final String mTag;
	    private final Class<T> mClass;
	    
	    private int tabSelected;

	    /** Constructor used each time a new tab is created.
	      * @param activity  The host Activity, used to instantiate the fragment
	      * @param tag  The identifier tag for the fragment
	      * @param clz  The fragment's Class, used to instantiate the fragment
	      */
	    public TabListener(Activity activity, String tag, Class<T> clz) {
	        mActivity = activity;
	        mTag = tag;
	        mClass = clz;
	    }

	    /* The following are each of the ActionBar.TabListener callbacks */

	    @Override
	    public void onTabSelected(Tab tab, FragmentTransaction ft) {
	        // Check if the fragment is already initialized
	        if (mFragment == null) {
	            // If not, instantiate and add it to the activity
	            mFragment = Fragment.instantiate(mActivity, mClass.getName());
	            
	            if(mClass.getName().equalsIgnoreCase("com.obdenor.basketcoach.listfiles.ServerFilesFragment"))
	            	tabSelected = Cte.SERVERTAB;
					
				if(mClass.getName().equalsIgnoreCase("com.obdenor.basketcoach.listfiles.DeviceFilesFragment"))
					tabSelected = Cte.DEVICETAB;
				
				if(mClass.getName().equalsIgnoreCase("com.obdenor.basketcoach.listfiles.BluetoothFilesFragment"))
					tabSelected = Cte.BLUETAB;
					
	            // The fragment is placed in the activity's root content view under mTag; later
	            // selections reuse it through attach.
	            ft.add(android.R.id.content, mFragment, mTag);
	        } else {
	            // If it exists, simply attach it in order to show it
	            ft.attach(mFragment);
	        }
	        
	    }

	    /**
	     * Detaching keeps the fragment instance so that onTabSelected can reattach it, while its
	     * view is torn down.
	     */
	    @Override
	    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	        if (mFragment != null) {
	            // Detach the fragment, because another one is being attached
	            ft.detach(mFragment);
	        }
	    }

	    /**
	     * Detaching and then attaching in the same transaction rebuilds the fragment's view, so
	     * selecting the current tab again refreshes its list.
	     */
	    @Override
	    public void onTabReselected(Tab tab, FragmentTransaction ft) {
	        if (mFragment != null) {
	            // Detach and re-attach the fragment on reselect
	        	ft.detach(mFragment);
	        	ft.attach(mFragment);
	        }
	    }
	}
}
