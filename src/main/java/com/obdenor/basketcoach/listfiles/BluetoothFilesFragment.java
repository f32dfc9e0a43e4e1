/*
 * Lists play archives found in the device's Download folder and lets the user filter, sort and
 * reach related screens from the action bar. Each time the fragment resumes, getBluetoothPlays
 * rescans the folder into the static bluetoothItems list as "name;date" strings, and a fresh
 * BluetoothPlayAdapter is bound to show them. Typing in the search view binds an adapter over a
 * filtered copy. Choosing date or alphabetical order in the popup re-sorts the shared list in
 * place and rebinds it. Other menu actions open the help and about dialogs, the team, settings or
 * drawing screens, or log out and close the host activity.
 */
package com.obdenor.basketcoach.listfiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseUser;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.drawplay.DrawPlayActivity;
import com.obdenor.basketcoach.drawplay.PlayerListActivity;
import com.obdenor.basketcoach.settings.SettingsActivity;
import com.obdenor.basketcoach.setup.SetupPlayerListActivity;
import com.obdenor.basketcoach.utils.Cte;
import com.obdenor.basketcoach.utils.adapter.BluetoothPlayAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * BluetoothFilesFragment ListFragment
 */
public class BluetoothFilesFragment extends ListFragment implements AdapterView.OnItemClickListener,
SearchView.OnQueryTextListener, PopupWindow.OnDismissListener{

	private static final String TAG = BluetoothFilesFragment.class.getName();	
	/**
	 * Static, so every instance of this fragment shares it and it outlives any one of them.
	 * onResume replaces it with a fresh scan, and both sort methods reorder it in place.
	 */
	private static ArrayList<String> bluetoothItems = new ArrayList<String>();
	private BluetoothPlayAdapter mainAdapter;
	private SearchView mSearchView;
	private PopupWindow pw = null;
	/**
	 * Lets the order menu item toggle the popup. It is set in showSearchPopup and cleared only
	 * through onDismiss.
	 */
	private boolean openPopup = false; 
	/**
	 * Read once when the fragment is constructed. getBluetoothPlays builds the Download path from
	 * it.
	 */
	private String root = Environment.getExternalStorageDirectory().toString();	

	public void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);         
	}  

	/**
	 * On Create view of the list
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.server_play_list_fragment, container, false);
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(TAG, "onlistitemclick: " + position);
		super.onListItemClick(l, v, position, id);
		// The highlight colour is applied again on every click, not once at setup.
		getListView().setSelector(android.R.color.holo_blue_dark);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "onitemclick: " + position);
	}

	/**
	 * Inflate menu
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_devicefiles, menu);

		MenuItem item = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) item.getActionView();
		mSearchView.setOnQueryTextListener(this);

		//User debuggin or login
		if(ParseUser.getCurrentUser().getObjectId() == null){
			//Delete exit and team management
			MenuItem exit = menu.findItem(R.id.action_exit);
			// A current user without an object id is treated as not logged in, so the logout and
			// team management items are hidden.
			exit.setVisible(false);
			MenuItem team = menu.findItem(R.id.action_team);
			team.setVisible(false);
			getActivity().invalidateOptionsMenu();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * OnMenu selected events
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Every case falls through to the superclass call at the end, so the returned value comes
		// from super even for items handled here.
		switch(id){
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_help:
			showHelp();
			break;
		case R.id.action_team:
			openTeamActivity();
			break;
		case R.id.action_add:
			//User without login skips the player list
			if(ParseUser.getCurrentUser().getObjectId() == null){
				openDrawPlayActivity();
			}else{
				openPlayerListActivity();
			}
			break;
		case R.id.action_order:
			// Pressing order a second time while the popup is showing closes it instead of opening
			// another one.
			if (openPopup) {
				pw.dismiss();
			}else{
				showSearchPopup();
			}
			break;
		case R.id.action_config:
			openSettingsActivity();
			break;
		case R.id.action_about:
			showAbout();
			break;
		case R.id.action_exit:
			// Asks for confirmation first. OK ends the Parse session, then clears the start
			// preferences and finishes the activity. Cancel does nothing.
			final AlertDialog.Builder logout = new AlertDialog.Builder(getActivity());
			logout.setIcon(R.drawable.ic_action_help);
			logout.setTitle(R.string.action_logout);
			logout.setMessage(R.string.hm_logout);
			logout.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					clearLogin();
					onBackPressed();
				}
			});
			logout.setNegativeButton(R.string.action_cancel, null);
			logout.show();
			break;
		default:break;
		} 
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returns true so nothing more happens on submit, because filtering already runs on every
		// text change.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String patron) {
		// Filtering always starts from the full scanned list, so deleting characters widens the
		// result again. The shared list itself is never changed here.
		ArrayList<String> filtered_plays = search(patron);
		mainAdapter = new BluetoothPlayAdapter(getActivity().getApplicationContext(), getActivity(), filtered_plays);
		setListAdapter(mainAdapter);
		return true;
	}
	
	private void showAbout(){
		final Dialog dialog = new Dialog(getActivity());

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.about);

		TextView intro = (TextView)dialog.findViewById(R.id.play);
		intro.setText(getResources().getString(R.string.play_tab_about));
		
		Button dialogButton = (Button)dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
		
		dialog.show();
	}
	
	private void openTeamActivity(){		
		Intent i = new Intent(getActivity(), SetupPlayerListActivity.class);
		startActivityForResult(i, Cte.SETUPPLAYERS);		
	}
	
	private void openSettingsActivity(){
		Intent i = new Intent(getActivity(), SettingsActivity.class);
		startActivityForResult(i, Cte.SETUP);
	}

	private void openPlayerListActivity(){
		Intent i = new Intent(getActivity(), PlayerListActivity.class);
		startActivityForResult(i, Cte.LIST);
	}
	
	private void openDrawPlayActivity(){	
		final SharedPreferences skip = getActivity().getSharedPreferences(Cte.PREF_NAME_OTHERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = skip.edit();
		// Runs only for users without an object id, who skip the player list and go straight to
		// drawing.
		editor.putInt("SKIP_PLAYERS", Cte.SKIP_PLAYERS);
		editor.commit();
		Intent next = new Intent(getActivity(), DrawPlayActivity.class);       
		// Started through the activity rather than the fragment, so the result for request DRAW
		// reaches the host activity's onActivityResult.
		getActivity().startActivityForResult(next, Cte.DRAW);		
	}

	private ArrayList<String> search(String s){
		ArrayList<String> filter = new ArrayList<String>();
		FilenameFilter fileNameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {	
				// apply filters
				if(name.lastIndexOf('.')>0)
				{
					int firstDot = name.indexOf(".");
					String str = name.substring(firstDot);
					// match path name extension
					if(str.equals(Cte.EXTENSION))
					{
						return true;
					}
				}
				return false;
			}
		};

		// Case-sensitive prefix match against the whole "name;date" string, so in practice it
		// matches the start of the file name. An empty query keeps every item. With items
		// "press;…" and "zone;…", the query "z" keeps only the second. Kept items stay in the
		// current order of bluetoothItems.
		for(int i = 0; i < bluetoothItems.size(); i++){
			if(bluetoothItems.get(i).startsWith(s)){
				filter.add(bluetoothItems.get(i));
			}
		}
		return filter;
	}

	private void showHelp(){
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.help_adapter_bluetoothfiles);
		dialog.setTitle(getResources().getString(R.string.action_help));
		TextView intro = (TextView)dialog.findViewById(R.id.intro);
		intro.setText(getResources().getString(R.string.play_tab_help));
		TextView text = (TextView)dialog.findViewById(R.id.play);
		text.setText(getResources().getString(R.string.play_tab_play));
		TextView  info = (TextView)dialog.findViewById(R.id.info);
		info.setText(getResources().getString(R.string.play_tab_info));
		TextView  delete = (TextView)dialog.findViewById(R.id.delete);
		delete.setText(getResources().getString(R.string.play_tab_delete));

        Button dialogButton = (Button)dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
	
	/**
	 * Show popup menu when the order button is pressed
	 */
	private void showSearchPopup(){
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();  
		View layout = layoutInflater.inflate(R.layout.popup_order_plays, null);

		layout.findViewById(R.id.id_pop_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sorts before dismissing. The dismissal then fires onDismiss, which resets
				// openPopup.
				orderByDate();
				pw.dismiss();
			}
		});

		layout.findViewById(R.id.id_pop_alpha).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				orderByAlpha();
				pw.dismiss();
			}
		});

		pw = new PopupWindow(
				layout, 0, 
				0, true);

		// Zero specs mean unspecified, so the layout reports its natural size. That size then
		// replaces the zero width and height the window was created with.
		layout.measure( 0, 0 );
		pw.setWidth(layout.getMeasuredWidth());
		pw.setHeight(layout.getMeasuredHeight());
		// Removes default background.  
		pw.setBackgroundDrawable(new BitmapDrawable());
		// Closes the popup window when touch outside.  
		pw.setOutsideTouchable(true);  
		pw.setOnDismissListener(this);

		// Anchored under the search action view, so that menu item must already be inflated in the
		// activity.
		pw.showAsDropDown(getActivity().findViewById(R.id.action_search));
		openPopup = true;
	}

	@Override
	public void onDismiss() {
		// Called for every way the popup closes, whether an order choice, an outside touch or the
		// order button, which keeps the toggle in step.
		openPopup = false;
	}

	/**
	 * Clear the login and logout
	 */
	private void clearLogin(){
		ParseUser.logOut();
	}

	/**
	 * When back pressed clear preferences and onBackPressed
	 */
	public void onBackPressed() {
		// Wipes the whole "Start" preferences file, then always reports RESULT_OK to whoever
		// launched the host activity.
		final SharedPreferences prefs = getActivity().getSharedPreferences(Cte.PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	/**
	 * Order plays by date
	 */
	public void orderByDate(){
		Collections.sort(bluetoothItems, new Comparator<String>() {
			public int compare(String strA, String strB)
			{
				int result = 0;
				// Both items carry the "dd/MM/yyyy HH:mm:ss" text written by getBluetoothPlays
				// after their first ';'. Those dates are parsed and compared, so older files come
				// first.
				if(strA.substring(strA.indexOf(";")+1, strA.length())!=null &&
						strB.substring(strB.indexOf(";")+1, strB.length())!=null)	
				{
					try {
						result = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(strA.substring(strA.indexOf(";")+1, strA.length())).compareTo(new 
								SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(strB.substring(strB.indexOf(";")+1, strB.length())));
					} catch (ParseException e) {
						// If either date fails to parse, result stays 0 and the pair counts as
						// equal, so that pair keeps its relative order.
						e.printStackTrace();
					}
				}
				return result;
			}}
				);
		// Rebinds over the shared list itself rather than a filtered copy, so any active search
		// filter is dropped.
		mainAdapter = new BluetoothPlayAdapter(getActivity().getApplicationContext(), getActivity(), bluetoothItems);
		setListAdapter(mainAdapter);
	}

	public void orderByAlpha(){
		Collections.sort(bluetoothItems, new Comparator<String>() {
			public int compare(String strA, String strB)
			{
				// Compares the whole "name;date" string, so the name decides the order and the
				// date text breaks ties. It is case-sensitive: "Zone" sorts before "attack".
				return strA.compareTo(strB);
			}
		}
				);

		mainAdapter = new BluetoothPlayAdapter(getActivity().getApplicationContext(), getActivity(), bluetoothItems);
		setListAdapter(mainAdapter);
	}
	
	/**
	 * Search the name and the date.
	 * Only shows files with the .pfc.zip extension
	 */
	private void getBluetoothPlays(){
		final String dirPath = root+"/Download/";
		// The list is replaced before the readability check, so an unreadable folder leaves it
		// empty and onResume shows the no-data toast.
		bluetoothItems = new ArrayList<String>();
		File f = new File(dirPath);
		if (f.canRead()){
			FilenameFilter fileNameFilter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					// apply filters
					if(name.indexOf(".")>0)
					{
						// Accepts a name only when everything from its first dot equals
						// ".pfc.zip". So "press.pfc.zip" passes, but "press.v2.pfc.zip" fails. A
						// name that starts with a dot also fails, because the dot must be past
						// index 0.
						int firstDot = name.indexOf(".");
						String str = name.substring(firstDot);					
						// match path name extension
						if(str.equals(Cte.SHARE_EXTENSION))
						{
							return true;
						}
					}
					return false;
				}
			};	
			File list[] = f.listFiles(fileNameFilter);			
			for( int i=0; i<list.length; i++)
			{
				File file = list[i];
				// Stores the name up to its first dot, a ';' and the formatted last-modified time.
				// So "press.pfc.zip" becomes "press;" plus the timestamp, and orderByDate later
				// parses that timestamp back.
				bluetoothItems.add(file.getName().substring(0, file.getName().indexOf("."))+";"
						+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(file.lastModified())));
			}
			// The initial order is plain string order, the same order orderByAlpha produces.
			Collections.sort(bluetoothItems);
		}
	}
	
	/**
	 * Filling the list when resume the fragment
	 */
	public void onResume() {
		super.onResume();
		Log.d(TAG, "on resume");
		// Rescans on every resume, so files that arrive while the user is away appear. This also
		// discards any earlier sort or search filter.
		getBluetoothPlays();
		if(bluetoothItems.size() == 0){
			Toast.makeText(getActivity().getApplicationContext(), R.string.no_data , Toast.LENGTH_LONG).show();
		}
		// Binds the full, freshly sorted list even when it is empty, so the list view is always
		// reset.
		mainAdapter = new BluetoothPlayAdapter(getActivity().getApplicationContext(), getActivity(), bluetoothItems);
		setListAdapter(mainAdapter);		
	}
}
