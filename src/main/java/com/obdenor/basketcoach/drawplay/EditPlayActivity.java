/*
 * Lets the user rename a saved play, change its description and pick a new category, then saves
 * the change. done() checks the fields and, for a logged-in user, looks up the play by its old
 * name on Parse from a worker thread. Every outcome is posted as a code to mHandler, which runs on
 * the main thread and drives the next step. A Parse match is updated first by editParsePlay, and
 * then the local path runs: it renames the play's folder under PFC and rewrites its properties.txt
 * through createPropfile. The fields text, text2 and playList carry state between these steps.
 */
package com.obdenor.basketcoach.drawplay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.parse.ParseTweetMsg;
import com.obdenor.basketcoach.parse.Play;
import com.obdenor.basketcoach.utils.Cte;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EditPlayActivity extends Activity {

	/**
	 * Message codes for mHandler. They share the what space with RESULT_OK (-1), RESULT_CANCELED
	 * (0) and Cte.ERROR, which the handler treats as the error code, so any new code must
	 * avoid those values.
	 */
	private static final int SAVE = 10, CAT = 12, REPEATED = 13, FILL = 14, PARSE = 15, LOCAL = 16, COM = 11;

	private static final String TAG = EditPlayActivity.class.getName();

	private TextView play_name, play_desc;
	private Spinner playDescription;
	AlertDialog.Builder help;
	int categoryID;

	private File app_directory = new File(Environment.getExternalStorageDirectory().toString() + "/PFC/");

	Date date = new Date();
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("es"));
	/**
	 * Formatted once, as day/month/year, when the activity instance is created, and written into
	 * properties.txt as the edit date.
	 */
	final String formattedDate = sdf.format(date);

	ProgressDialog mProgress;
	private String text, text2;

	/**
	 * Static result of the name lookup in done(). editParsePlay reads its first element, so it
	 * must be filled before PARSE is handled.
	 */
	private static List<ParseObject> playList;
	final ArrayList<String> items1 = new ArrayList<String>();
	HashMap<Integer, String> categories = new HashMap<Integer, String>();
	String name_original = null;
	String desc_original = null;
	String cat_original = null;

	private ParseTweetMsg message;
	private int new_cat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editplay);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();

		mProgress = new ProgressDialog(this);

		SharedPreferences catPrefs = getSharedPreferences(Cte.PREF_CAT, Context.MODE_PRIVATE);

		Map<String, ?> categoryList = catPrefs.getAll();

		// Keys in the Categories preferences are category ids stored as strings, so a non-numeric
		// key throws NumberFormatException here. The values are the display names.
		for (Map.Entry<String, ?> entry: categoryList.entrySet()) {
			categories.put(Integer.valueOf(entry.getKey()), entry.getValue().toString());
		}

		// Spinner labels follow the HashMap's iteration order, not id order, so getCatID maps the
		// selected label back to its id instead of using the position.
		for (Map.Entry<Integer, String> entry: categories.entrySet()) {
			items1.add(entry.getValue());
		}

		playDescription = (Spinner) findViewById(R.id.desc_spinner);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items1);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		playDescription.setAdapter(spinnerAdapter);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			name_original = extras.getString("NAME");
			desc_original = extras.getString("DESC");
			cat_original = extras.getString("CAT");

			// The CAT extra is used directly as a spinner position, so it must parse as an integer
			// within the adapter's range.
			playDescription.setSelection(Integer.valueOf(cat_original));
		}

		play_name = (TextView) findViewById(R.id.entry);
		play_name.setText(name_original);

		play_desc = (TextView) findViewById(R.id.entry2);
		play_desc.setText(desc_original);

		// One builder is reused by showHelp, showRepeated and showFill, and each one sets its own
		// message before show().
		help = new AlertDialog.Builder(this);
		help.setIcon(R.drawable.ic_action_help);
		help.setTitle(R.string.action_help);
		help.setPositiveButton(R.string.ok, null);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_playingname, menu);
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
			case R.id.action_done:
				done();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both fields are trimmed into text and text2, and the chosen id into new_cat, before any
	 * branch runs, because later steps read these fields rather than the views. A blank name or
	 * description yields FILL, a new name that another play's folder has yields REPEATED, and a
	 * user with no objectId goes straight to LOCAL.
	 */
	private void done() {
		mProgress.setMessage(getString(R.string.saving));
		mProgress.show();
		text = play_name.getText().toString().trim();
		text2 = play_desc.getText().toString().trim();
		new_cat = getCatID();

		if (text.length() == 0 || text2.length() == 0) {
			mHandler.sendMessage(Message.obtain(mHandler, FILL));
		} else if (!text.equalsIgnoreCase(name_original) && new File(app_directory + "/" + text).exists()) {
			// Another play's folder already has the new name, so nothing is renamed or rewritten.
			mHandler.sendMessage(Message.obtain(mHandler, REPEATED));
		} else if (ParseUser.getCurrentUser().getObjectId()!=null) {
			// The Parse query blocks, so it runs off the main thread and reports only through
			// mHandler. One match gives PARSE, no match gives LOCAL, and an exception gives ERROR.
			new Thread() {
				@Override
				public void run() {
					int what;

					try {
						playList = getList(name_original);
						if (playList.size() != 0) {
							what = PARSE;
						} else {
							what = LOCAL;
						}
					} catch (Exception e) {
						Log.e(TAG, "Excepcio en busqueda de jugadors", e);
						what = Cte.ERROR;
					}
					mHandler.sendMessage(mHandler.obtainMessage(what));

				}
			}.start();
		} else{
			mHandler.sendMessage(Message.obtain(mHandler, LOCAL));
		}
	}


	/**
	 * Finds the plays owned by the current user whose name equals the given string. This call
	 * blocks.
	 */
	public static List<ParseObject> getList(String play) throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Play");
		query.whereEqualTo("author", ParseUser.getCurrentUser());
		query.whereEqualTo("name", play);

		return query.find();
	}


	public void showHelp() {
		help.setMessage(R.string.hm_playname);

		help.show();
	}

	public void showRepeated() {
		help.setMessage(R.string.repeated);

		help.show();
	}
	
	public void showFill() {
		help.setMessage(R.string.fill);

		help.show();
	}

	/**
	 * Updates the first Parse match with the new name, category id and description. A successful
	 * save posts LOCAL so the local folder is updated too. A failure or exception posts ERROR and
	 * leaves the local copy unchanged.
	 */
	public void editParsePlay(){

		mProgress.show();

		new Thread() {
			@Override
			public void run() {
				try {
					final Play p = (Play) playList.get(0);
					p.setName(text);
					p.setCatid(getCatID());
					p.setDescid(text2);

					p.saveInBackground(new SaveCallback() {
						public void done(ParseException e) {
							if (e == null) {
								Log.d(TAG, "done logado ok");
								mHandler.sendMessage(Message.obtain(mHandler, LOCAL));

							} else {
								Log.d(TAG, "done logado KO " + e.getMessage());
								mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));
							}
						}
					});

				} catch (Exception e) {
					Log.e(TAG, "Error guardant usuari", e);
					mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));

				}

			}
		}.start();
	}

	
	/**
	 * Created on the main thread, so handleMessage runs there and can touch views even though the
	 * messages come from worker threads. The progress dialog is dismissed first for every code.
	 */
	public final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mProgress.dismiss();
			Log.d(TAG, "what: " + msg.what);
			switch (msg.what) {
				case Cte.ERROR:
					Log.d(TAG, "case ERROR");
					new AlertDialog.Builder(EditPlayActivity.this).setIcon(R.drawable.ic_launcher).setMessage(R.string.notloaded)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(Cte.ERROR);
									finish();
								}
							}).show();
					break;

				case RESULT_CANCELED:
					Log.d(TAG, "case RESULT_CANCELED");
					createPropfile();
					new AlertDialog.Builder(EditPlayActivity.this).setIcon(R.drawable.ic_launcher).setMessage(R.string.not_user_loaded)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(RESULT_OK);
									finish();
								}
							}).show();
					break;

				case RESULT_OK:
					Log.d(TAG, "case RESULT OK");
					createPropfile();
					new AlertDialog.Builder(EditPlayActivity.this).setIcon(R.drawable.ic_launcher).setMessage(R.string.edit_play)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(RESULT_OK);
									finish();
								}
							}).show();
					break;

				case REPEATED:
					showRepeated();
					break;

				case FILL:
					showFill();
					break;

				case PARSE:
					editParsePlay();
					break;

				// The rename must happen before createPropfile, which builds its path from the new
				// name in text. The rename is skipped when no folder with the old name exists.
				case LOCAL:
					
					File play = new File(app_directory + "/" + name_original);
					if (play.isDirectory()){
						play.renameTo(new File(app_directory + "/" + text));
					}

					createPropfile();
					new AlertDialog.Builder(EditPlayActivity.this).setIcon(R.drawable.ic_launcher).setMessage(R.string.edit_play)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(RESULT_OK);
									finish();
								}
							}).show();

					break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Overwrites properties.txt in the play's folder with one semicolon-separated line: the
	 * username (or the no-user string), the name, the edit date, the category id and the
	 * description, for example user;name;dd/MM/yyyy;3;description. An IOException is only printed.
	 */
	public void createPropfile() {
		File propfile = new File(app_directory + "/" + text + "/" + Cte.PROP_FILE);
		String user;

		if (!propfile.exists()) {
			try {
				propfile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		try {
			FileWriter fw = new FileWriter(propfile.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			
			if (ParseUser.getCurrentUser().getUsername() != null){
				user = ParseUser.getCurrentUser().getUsername();
			}
			else{
				user = getString(R.string.no_user_connected);
			}

			bw.write(user);
			bw.write(Cte.SEPARATOR);
			bw.write(text);
			bw.write(Cte.SEPARATOR);

			bw.write(formattedDate);
			bw.write(Cte.SEPARATOR);
			
			bw.write(String.valueOf(getCatID()));
			bw.write(Cte.SEPARATOR);
			
			bw.write(text2);
			bw.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Increments the Play's comment counter and saves it. Success posts RESULT_OK, which also
	 * rewrites properties.txt from text and text2, so those must already be set. Failure posts
	 * ERROR.
	 */
	public void addcomment(final Play playtomodify){
		
		if (mProgress == null){
			mProgress = new ProgressDialog(this);
		}
		mProgress.setMessage(getString(R.string.saving));
		mProgress.show();
		
		new Thread() {
			@Override
			public void run() {
			
					playtomodify.setComentaris(playtomodify.getComentaris()+1);
					
					playtomodify.saveInBackground(new SaveCallback() {
						public void done(ParseException e) {
							if (e == null) {
								Log.d(TAG, "addcoment save ok");
								
								mHandler.sendMessage(Message.obtain(mHandler, RESULT_OK));

							} else {
								Log.d(TAG, "addcoment save KO");
								mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));
							}
						}
					});

			
			}
		}.start();
	}
	
	/**
	 * Reverse lookup from the selected spinner label to its id, ignoring case. For example,
	 * categories {1=Attack, 2=Defense} with Defense selected returns 2. If nothing matches, the
	 * previous categoryID (initially 0) is returned.
	 */
	public int getCatID(){
		
	    for (Map.Entry<Integer, String> entry: categories.entrySet()) {
	    	
	    	if (entry.getValue().equalsIgnoreCase(playDescription.getSelectedItem().toString())){
	    		 categoryID = entry.getKey();
	    	}
	    }
	    
	    return categoryID;
	}
}
