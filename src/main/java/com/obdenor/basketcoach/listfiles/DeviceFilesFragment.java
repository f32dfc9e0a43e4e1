/*
 * Builds the list of basketball plays shown to the user. It scans the plays saved under the PFC
 * folder on external storage and turns each one into a "name;date;gif;cat;desc" string in the
 * shared deviceItems list. For a user with an objectId, it also fetches that user's Play objects
 * from Parse on a worker thread, and mHandler merges them back in on the handler's thread. The
 * list is then sorted by name or by date according to the "play_list" preference and shown through
 * a DevicePlayAdapter. The options menu filters entries by prefix, reorders them through a popup,
 * opens the drawing, team and settings screens, and logs the user out. onResume must assign
 * settingsPrefs before getOwnPlays runs, because both that method and mHandler read it.
 */
package com.obdenor.basketcoach.listfiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.drawplay.DrawPlayActivity;
import com.obdenor.basketcoach.drawplay.PlayerListActivity;
import com.obdenor.basketcoach.parse.Play;
import com.obdenor.basketcoach.settings.SettingsActivity;
import com.obdenor.basketcoach.setup.SetupPlayerListActivity;
import com.obdenor.basketcoach.utils.Cte;
import com.obdenor.basketcoach.utils.adapter.DevicePlayAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DeviceFilesFragment extends ListFragment implements
		AdapterView.OnItemClickListener, SearchView.OnQueryTextListener,
		PopupWindow.OnDismissListener {

	private final static String TAG = DeviceFilesFragment.class.getName();

	/**
	 * Result codes the worker thread in getOwnServerPlays posts to mHandler: NO_DATA when both the
	 * server list and the device list are empty, LISTAR when the server list was fetched.
	 */
	private static final int NO_DATA = 0;
	private static final int LISTAR = 1;

	private SearchView mSearchView;

	/**
	 * Static and shared by the scan, the merge, the sorts and the search. Each entry is
	 * "name;dd/MM/yyyy HH:mm:ss;gif path or URL;cat;desc", so splitting on ';' gives the name at
	 * index 0 and the date at index 1.
	 */
	private static ArrayList<String> deviceItems = new ArrayList<String>();

	private DevicePlayAdapter mainAdapter;

	/**
	 * Written by the worker thread in getOwnServerPlays and read by mHandler when it handles
	 * LISTAR.
	 */
	private static List<ParseObject> playList;

	/**
	 * Assigned in onResume before getOwnPlays runs, so later reads of "play_list" have a value.
	 */
	SharedPreferences settingsPrefs;

	/**
	 * Created in onCreateView, shown by getOwnServerPlays and dismissed by mHandler whatever
	 * message code arrives.
	 */
	ProgressDialog mProgress;

	/**
	 * openPopup tracks whether pw is showing, so the order action can toggle it; onDismiss clears
	 * the flag however the popup is closed.
	 */
	private PopupWindow pw = null;
	private boolean openPopup = false;

	/**
	 * Every play lives in its own folder, root/PFC/<name>.
	 */
	private String root = Environment.getExternalStorageDirectory().toString();

	// The Handler that gets information back from the task
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before the switch so the dialog also closes for codes that have no case,
			// such as the Cte.ERROR the worker sends on failure.
			mProgress.dismiss();
			// A list that arrives after the fragment has left its activity is dropped; onResume
			// asks for it again.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case NO_DATA:
				// The worker only sends NO_DATA when deviceItems is already empty, so the toast
				// appears in that case.
				if (deviceItems.size() == 0) {
					Toast.makeText(getActivity().getApplicationContext(),
							R.string.no_data, Toast.LENGTH_LONG).show();
				}
				break;
			case LISTAR:

				// Server plays must be merged into deviceItems before any ordering, because both
				// sort methods work on deviceItems.
				sortandadd(playList);

				// The preference is stored as a string: null becomes 0, so the list is ordered by
				// name. "1" orders it by date, and any other number keeps the order sortandadd
				// left.
				String def = settingsPrefs.getString("play_list", null);
				int deflist = 0;

				if (def != null) {
					deflist = Integer.valueOf(def);
				}

				switch (deflist) {
				case 0:
					orderByAlpha();
					break;
				case 1:
					orderByDate();
					break;

				// sortandadd has already sorted deviceItems, so this branch shows them
				// alphabetically without sorting again.
				default:
					// Construim l'adapter
					mainAdapter = new DevicePlayAdapter(getActivity()
							.getApplicationContext(), getActivity(),
							deviceItems);

					setListAdapter(mainAdapter);
					break;
				}

				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.server_play_list_fragment,
				container, false);

		// Built here because onResume, which can show the dialog through getOwnServerPlays, runs
		// after onCreateView.
		mProgress = new ProgressDialog(getActivity());

		// enable options menu for the fragment
		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		Log.d(TAG, "onlistitemclick: " + position);
		super.onListItemClick(l, v, position, id);
		getListView().setSelector(android.R.color.holo_blue_dark);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "onitemclick: " + position);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.fragment_devicefiles, menu);

		MenuItem search = menu.findItem(R.id.action_search);
		// The search action's view forwards each text change to onQueryTextChange.
		mSearchView = (SearchView) search.getActionView();
		mSearchView.setOnQueryTextListener(this);

		// A current user without an objectId has no server account here, so logout and team
		// management are hidden and the menu is redrawn.
		if (ParseUser.getCurrentUser().getObjectId() == null) {
			MenuItem exit = menu.findItem(R.id.action_exit);
			exit.setVisible(false);

			MenuItem team = menu.findItem(R.id.action_team);
			team.setVisible(false);

			getActivity().invalidateOptionsMenu();

		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	// Opció seleccionada
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			// onBackPressed clears the "Start" preferences and finishes the host activity.
			onBackPressed();
			break;
		case R.id.action_help:
			showHelp();
			break;
		case R.id.action_team:
			openTeamActivity();
			break;
		case R.id.action_add:
			// A user without an objectId goes straight to drawing a play; otherwise players are
			// chosen first in PlayerListActivity.
			if (ParseUser.getCurrentUser().getObjectId() == null) {
				openDrawPlayActivity();

			} else {
				openPlayerListActivity();
			}

			break;
		case R.id.action_order:
			// The same menu action opens the order popup or closes it if it is already showing.
			if (openPopup) {
				pw.dismiss();
			} else {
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

			// Asks for confirmation before logging out. OK logs out and then leaves through
			// onBackPressed; the null listener on Cancel just closes the dialog.
			AlertDialog.Builder logout = new AlertDialog.Builder(getActivity());
			logout.setIcon(R.drawable.ic_action_help);
			logout.setTitle(R.string.action_logout);
			logout.setMessage(R.string.hm_logout);
			logout.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							clearLogin();

							onBackPressed();

						}
					});
			logout.setNegativeButton(R.string.action_cancel, null);
			logout.show();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Filtering already happens on every change, so a submit has nothing more to do and is
		// marked handled.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String patron) {
		// Matching is a case-sensitive prefix test on the whole entry, which starts with the name.
		// "Pi" matches "Pick;..." but not "pick;...", and an empty query matches every entry,
		// restoring the full list.
		ArrayList<String> filtered_plays = search(patron);

		mainAdapter = new DevicePlayAdapter(getActivity()
				.getApplicationContext(), getActivity(), filtered_plays);

		setListAdapter(mainAdapter);

		return true;
	}

	// obrim activity anadir player
	private void openTeamActivity() {
		Intent i = new Intent(getActivity(), SetupPlayerListActivity.class);

		startActivityForResult(i, Cte.SETUPPLAYERS);
	}

	// obrim activity de configuració
	private void openSettingsActivity() {
		Intent i = new Intent(getActivity(), SettingsActivity.class);

		startActivityForResult(i, Cte.SETUP);
	}

	private void openPlayerListActivity() {
		Intent i = new Intent(getActivity(), PlayerListActivity.class);

		startActivityForResult(i, Cte.LIST);
	}

	private void openDrawPlayActivity() {

		// Stores SKIP_PLAYERS in the "Others" preferences before starting DrawPlayActivity.
		// That activity is started through the host activity, so its result goes to the activity
		// rather than to this fragment.
		SharedPreferences skip = getActivity().getSharedPreferences(Cte.PREF_NAME_OTHERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = skip.edit();
		editor.putInt("SKIP_PLAYERS", Cte.SKIP_PLAYERS);
		editor.commit();

		Intent next = new Intent(getActivity(), DrawPlayActivity.class);

		getActivity().startActivityForResult(next, Cte.DRAW);
	}

	private ArrayList<String> search(String s) {
		ArrayList<String> filter = new ArrayList<String>();

		FilenameFilter filter1 = new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				// check if title have more than "." symbol
				if (name.lastIndexOf('.') > 0) {

					// get first index for '.' char
					int firstDot = name.indexOf(".");

					// get extension
					String str = name.substring(firstDot);

					// match path name extension
					if (str.equals(Cte.EXTENSION)) {
						return true;
					}

				}
				return false;
			}
		};

		// Builds a new list and leaves deviceItems unchanged, so clearing the query restores every
		// entry.
		for (int i = 0; i < deviceItems.size(); i++) {
			if (deviceItems.get(i).startsWith(s)) {
				filter.add(deviceItems.get(i));
			}
		}

		return filter;

	}

	/**
	 * Fills the help dialog. For a user without an objectId, the upload and share rows are hidden
	 * and the info row is moved below the play row so no gap remains.
	 */
	private void showHelp() {
		final Dialog dialog;

		dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.help_adapter_devicefiles);
		dialog.setTitle(getResources().getString(R.string.action_help));

		// set values for custom dialog components - text, image and button
		TextView intro;
		intro = (TextView) dialog.findViewById(R.id.intro);
		intro.setText(getResources().getString(R.string.play_tab_help));

		TextView text;
		text = (TextView) dialog.findViewById(R.id.play);
		text.setText(getResources().getString(R.string.play_tab_play));

		TextView upload;
		upload = (TextView) dialog.findViewById(R.id.upload_);

		TextView share;
		share = (TextView) dialog.findViewById(R.id.share);

		if (ParseUser.getCurrentUser().getObjectId() != null) {
			// està loguejat
			upload.setText(getResources().getString(R.string.play_tab_upload));
			share.setText(getResources().getString(R.string.play_tab_share));

		} else {
			ImageButton up = (ImageButton) dialog.findViewById(R.id.action_upload);
			ImageButton sh = (ImageButton) dialog.findViewById(R.id.action_share);
			
			up.setVisibility(View.INVISIBLE);
			sh.setVisibility(View.INVISIBLE);
			upload.setVisibility(View.INVISIBLE);
			share.setVisibility(View.INVISIBLE);
			
			ImageButton inf = (ImageButton) dialog.findViewById(R.id.action_info);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inf.getLayoutParams();
			// Moves the info button directly under the play button, taking the place of the hidden
			// upload and share rows.
			params.addRule(RelativeLayout.BELOW, R.id.action_play);
			inf.setLayoutParams(params);
			
			TextView info;
			info = (TextView) dialog.findViewById(R.id.info);
			info.setText(getResources().getString(R.string.play_tab_info));
			
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) info.getLayoutParams();
			params2.addRule(RelativeLayout.BELOW, R.id.action_play);
			info.setLayoutParams(params2);

		}

		TextView edit;
		edit = (TextView) dialog.findViewById(R.id.edit);
		edit.setText(getResources().getString(R.string.play_tab_edit));

		TextView delete;
		delete = (TextView) dialog.findViewById(R.id.delete);
		delete.setText(getResources().getString(R.string.play_tab_delete));

		Button dialogButton = (Button) dialog
				.findViewById(R.id.dialogButtonOK);
		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Shows the about text in a dialog without a title bar; its OK button closes it.
	 */
	private void showAbout() {
		final Dialog dialog;

		dialog = new Dialog(getActivity());

		// hidding the titlebar
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.about);

		// set values for custom dialog components - text, image and button
		TextView intro;
		intro = (TextView) dialog.findViewById(R.id.play);
		intro.setText(getResources().getString(R.string.play_tab_about));

		Button dialogButton = (Button) dialog
				.findViewById(R.id.dialogButtonOK);
		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Each choice in the popup reorders the list and then dismisses the popup, which calls
	 * onDismiss and clears openPopup.
	 */
	private void showSearchPopup() {
		// Inflate the layout of the popup window
		LayoutInflater inflater = getActivity()
				.getLayoutInflater();
		View layout = inflater.inflate(R.layout.popup_order_plays, null);
		layout.findViewById(R.id.id_pop_date).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						orderByDate();
						pw.dismiss();
					}
				});
		layout.findViewById(R.id.id_pop_alpha).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						orderByAlpha();
						pw.dismiss();

					}
				});
		// Creating the PopupWindow
		pw = new PopupWindow(layout, 0, 0, true);
		// Measuring with 0, 0 (UNSPECIFIED in both directions) gives the layout's natural size.
		// The popup was created with zero size, so that size is then applied to it.
		layout.measure(0, 0);
		pw.setWidth(layout.getMeasuredWidth());
		pw.setHeight(layout.getMeasuredHeight());
		// A background drawable lets the popup close on a touch outside it, together with
		// setOutsideTouchable.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		pw.setOnDismissListener(this);

		// Displaying the popup below the search action.
		pw.showAsDropDown(getActivity().findViewById(R.id.action_search));
		// Set after showing so the next order tap closes the popup instead of opening a second
		// one.
		openPopup = true;

	}

	/**
	 * Called when the popup window is dismissed. Popup window can be
	 * dismissed from the pw.dismiss() method, the layout buttons or touches
	 * outside of it.
	 */
	@Override
	public void onDismiss() {

		openPopup = false;

	}

	/**
	 * Logs the user out of Parse. When the user then current is linked to Facebook, it also logs
	 * out of the Facebook login.
	 */
	private void clearLogin() {
		ParseUser.logOut();
		Log.d(TAG, "user: " + ParseUser.getCurrentUser().getUsername());
		if (ParseUser.getCurrentUser() != null
				&& ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
			LoginManager.getInstance().logOut();
		}
	}

	public void onBackPressed() {

		// Wipes the "Start" preferences file, then finishes the host activity with RESULT_OK. Used
		// both for the home button and after logging out.
		SharedPreferences prefs = getActivity().getSharedPreferences(Cte.PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();

		getActivity().setResult(Activity.RESULT_OK);

		getActivity().finish();

	}

	/**
	 * Sorts oldest first by the date field. The substring after the first ';' is "dd/MM/yyyy
	 * HH:mm:ss;gif;...", and DateFormat.parse reads only the leading date and ignores the rest.
	 * For example, "A;02/01/2015 10:00:00;..." sorts before "B;05/03/2015 09:00:00;...". If
	 * parsing fails, result stays 0 and the two entries count as equal.
	 */
	public void orderByDate() {
		Collections.sort(deviceItems, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				int result = 0;

				if (lhs.substring(lhs.indexOf(";") + 1, lhs.length()) != null
						&& rhs.substring(rhs.indexOf(";") + 1, rhs.length()) != null) {

					try {
						result = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
								.parse(lhs.substring(lhs.indexOf(";") + 1,
										lhs.length()))
								.compareTo(
										new SimpleDateFormat(
												"dd/MM/yyyy HH:mm:ss").parse(rhs
												.substring(
														rhs.indexOf(";") + 1,
														rhs.length())));

					} catch (java.text.ParseException e) {
						e.printStackTrace();
					}
				}

				return result;
			}
		});

		mainAdapter = new DevicePlayAdapter(getActivity()
				.getApplicationContext(), getActivity(), deviceItems);

		setListAdapter(mainAdapter);
	}

	/**
	 * Natural String order compares the whole entry, which starts with the name. The order is
	 * case-sensitive, so "Zone;..." comes before "box;...".
	 */
	public void orderByAlpha() {
		Collections.sort(deviceItems);

		mainAdapter = new DevicePlayAdapter(getActivity()
				.getApplicationContext(), getActivity(), deviceItems);

		setListAdapter(mainAdapter);
	}

	/**
	 * The device scan runs synchronously. For a user with an objectId, ordering waits for mHandler
	 * after the server fetch; otherwise it is applied at once, with "0" (by name) as the default.
	 */
	private void getOwnPlays() {

		// Obtenim les jugades del dispositu local
		getDevicePlays();

		if (ParseUser.getCurrentUser().getObjectId() != null) {

			// obtenim jugades del servidor i les ajuntem a la llista de
			// dispositu
			getOwnServerPlays();
		} else {
			// Guardem valor de la llista de default per ordenar

			int deflist = Integer.valueOf(settingsPrefs.getString("play_list",
					"0"));

			switch (deflist) {
			case 0:
				orderByAlpha();
				break;
			case 1:
				orderByDate();
				break;

			default:
				// Keeps the list in name order for unknown preference values, the same as
				// orderByAlpha.
				Collections.sort(deviceItems);
				mainAdapter = new DevicePlayAdapter(getActivity()
						.getApplicationContext(), getActivity(), deviceItems);

				setListAdapter(mainAdapter);

				break;
			}
		}
	}

	/**
	 * Rebuilds deviceItems from scratch each time. It clears the leftover recording folder,
	 * removes each play's tmp folder, deletes play folders left empty, and adds one entry for
	 * every remaining folder whose properties hold five fields.
	 */
	private void getDevicePlays() {

		String dirPath = root + "/PFC/";
		deviceItems = new ArrayList<String>();

		File f = new File(dirPath);
		if (f.canRead()) {

			File recording = new File(f + "/" + "recording");
			if (recording.canRead()) {
				String[] children = recording.list();
				for (int i = 0; i < children.length; i++) {
					// Only files directly inside are removed; File.delete on a directory succeeds
					// only once it is empty.
					new File(recording, children[i]).delete();
				}
				recording.delete();
			}

			// Keeps only visible, readable directories; each one is a candidate play folder.
			File[] files = f.listFiles(new FileFilter() {

				@Override
				public boolean accept(File file) {
					boolean isdir = false;
					if (!file.isHidden() && file.canRead() && file.isDirectory()) {
						isdir = true;
					}
					return isdir;
				}
			});

			for (int i = 0; i < files.length; i++) {
				File file = files[i];

				File playtmp = new File(root + "/PFC/" + file.getName()
						+ "/tmp/");
				if (playtmp.isDirectory()) {
					String[] children = playtmp.list();
					int j = 0;
					for (; j < children.length; j++) {
						new File(playtmp, children[j]).delete();
					}
					playtmp.delete();
				}

				File playfolder = new File(root + "/PFC/" + file.getName());
				if (playfolder.isDirectory()) {
					// Checked after tmp was removed, so a folder that held only tmp is deleted and
					// gets no entry.
					if (playfolder.listFiles().length == 0) {
						playfolder.delete();
					} else {
						// The date of a device play is its folder's last-modified time, in the
						// same pattern that orderByDate parses.
						String date = new SimpleDateFormat(
								"dd/MM/yyyy HH:mm:ss")
								.format(new Date(file.lastModified()));

						String url = root + "/PFC/" + file.getName()
								+ "/" + Cte.GIF_FILE;

						// Llegim txt de propietats
						File txt = new File(root + "/PFC/" + file.getName(),
								Cte.PROP_FILE);
						StringBuilder text = new StringBuilder();

						try {
							BufferedReader br = new BufferedReader(
									new FileReader(txt));
							String line;

							// readLine drops line terminators, so the lines are joined with no
							// separator before the split on ';'.
							while ((line = br.readLine()) != null) {
								text.append(line);

							}
							br.close();
						} catch (IOException e) {

						}

						// Separem les propietats de l'string
						String[] props = text.toString().split(Cte.SEPARATOR);

						// Only the 4th and 5th properties are kept. For example, properties
						// "a;b;c;2;Zone press" give cat "2" and desc "Zone press". A folder whose
						// properties are missing or short is no play and gets no entry.
						if (props.length > 4) {
							deviceItems.add(file.getName() + ";" + date + ";" + url
									+ ";" + props[3] + ";" + props[4]);
						}
					}

				}

			}
			// Left in name order; getOwnPlays or mHandler may reorder it afterwards.
			Collections.sort(deviceItems);

		}
	}

	/**
	 * The Parse query blocks, so it runs on a separate thread while the progress dialog shows. The
	 * thread reports back only through a message code sent to mHandler.
	 */
	private void getOwnServerPlays() {

		mProgress.setMessage(getString(R.string.loading));
		mProgress.show();

		// Fire off a thread to do some work that we shouldn't do directly in
		// the UI thread
		Thread t = new Thread() {
			public void run() {

				int what = LISTAR;
				try {

					playList = getList();

					// LISTAR is sent even when the server returns nothing, as long as device plays
					// exist, so they still get merged and shown.
					if (playList.size() == 0 && deviceItems.size() == 0) {
						what = NO_DATA;
					}

				} catch (com.parse.ParseException pe) {
					Log.e(TAG, "Excepcio en busqueda de jugades", pe);
					// No case in mHandler handles this code, so it only dismisses the progress
					// dialog.
					what = Cte.ERROR;
				} catch (Exception e) {
					Log.e(TAG, "Excepcio en busqueda de jugades", e);
					what = Cte.ERROR;
				}
				mHandler.sendMessage(mHandler.obtainMessage(what));
			}
		};
		t.start();

	}

	// plays created by the current user
	public static List<ParseObject> getList() throws ParseException,
			com.parse.ParseException {

		// Returns every Play object whose author is the current user. find() blocks on the
		// network, which is why it is only called from the worker thread.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Play");
		query.whereEqualTo("author", ParseUser.getCurrentUser());

		return query.find();
	}

	// ajuntem servidor amb local
	private void sortandadd(List<ParseObject> list) {

		// deviceItemsAux is a copy kept at the same indexes as deviceItems, so an entry at j can
		// be removed from both lists together.
		ArrayList<String> deviceItemsAux = new ArrayList<String>();
		deviceItemsAux.addAll(deviceItems);

		for (int i = 0; i < list.size(); i++) {

			String name = null;
			String created = null;
			String url = null;
			String catid = null;
			String desc = null;

			name = ((Play) list.get(i)).getName();
			created = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
					.format(((Play) list.get(i)).getCreatedAt());
			url = ((Play) list.get(i)).getGifFile().getUrl();
			catid = String.valueOf(((Play) list.get(i)).getCatid());
			desc = ((Play) list.get(i)).getDescid();

			for (int j = 0; j < deviceItemsAux.size(); j++) {
				// A server play replaces any entry with the same name, ignoring case. For example,
				// a device "Box;..." entry is removed when the server has "box", and the server
				// version is added with its createdAt date and its remote gif URL.
				if (deviceItemsAux.get(j).split(";")[0]
						.equalsIgnoreCase(name)) {
					deviceItems.remove(j);
					deviceItemsAux.remove(j);
					j--;
				}
			}

			deviceItems.add(name + ";" + created + ";" + url + ";" + catid
					+ ";" + desc);
			// Also added to the copy so later server plays with the same name replace this entry
			// as well.
			deviceItemsAux.add(name + ";" + created + ";" + url + ";" + catid
					+ ";" + desc);
		}
		Collections.sort(deviceItems);
	}

	@Override
	public void onResume() {

		Log.d(TAG, "onResume");
		super.onResume();
		// Reloaded on every resume so changes to "play_list" made in SettingsActivity take effect
		// before the list is rebuilt.
		settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Log.d(TAG, settingsPrefs.getString("play_list", "NULL"));
		// Rescans the device and the server on every resume, so plays drawn or deleted in other
		// screens show up on return.
		getOwnPlays();

	}
}
