/*
 * Collects a name, a description and a category for the play recorded in the "recording" folder
 * under the external-storage PFC directory. It renames that folder to the chosen name and,
 * depending on the upload preference, saves the play as a Parse Play or keeps it only on the
 * device. Background threads report each outcome to mHandler as a message code. The handler then
 * chains the steps: SAVE stores the description message, COM raises the play's comment count, and
 * RESULT_OK writes the properties file and closes the activity. The fields text and text2 carry
 * the entered name and description from the worker thread to those later steps, so they must be
 * set before any of them runs.
 */
package com.obdenor.basketcoach.drawplay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.parse.ParseTweetMsg;
import com.obdenor.basketcoach.parse.Play;
import com.obdenor.basketcoach.utils.Cte;
import com.obdenor.basketcoach.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayingNameActivity extends Activity {
	ProgressDialog mProgress;
	AlertDialog.Builder help;
	private TextView play_name;
	private TextView play_desc;
	private Spinner playDescription;
	private ParseTweetMsg message;
	/**
	 * Root that holds one folder per saved play plus the "recording" folder of the latest capture;
	 * validatename scans the same path.
	 */
	private File app_directory = new File(Environment.getExternalStorageDirectory().
			toString()+"/PFC/");
	/**
	 * Trimmed play name, set by the worker thread in done(). It is also the folder name, the path
	 * used by createPropfile and the name getPlay searches for.
	 */
	private String text;
	/**
	 * Trimmed description, stored as the Play descid, as the message text in saveDesc and as the
	 * last field of the properties file.
	 */
	private String text2;
	SharedPreferences settingsPrefs;
	/**
	 * Field initializers run in declaration order, so date and sdf exist when formattedDate is
	 * computed; the date is fixed once, when the activity is built, as dd/MM/yyyy.
	 */
	Date date = new Date(); 
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",new Locale("es"));
	final String formattedDate = sdf.format(date);
	/**
	 * Spinner labels, added in the iteration order of categories, so they are not sorted by id.
	 */
	final ArrayList<String> items1= new ArrayList<String>();
	/**
	 * Category id to display name, loaded from the PREF_CAT preferences; getCatID looks the id up
	 * again from the selected name.
	 */
	HashMap<Integer,String> categories = new HashMap<Integer,String>(); 
	int cat;
	/**
	 * Last id found by getCatID; it keeps its previous value (0 at first) when no name matches.
	 */
	int categoryID;
	private static final String TAG = PlayingNameActivity.class.getName();
	/**
	 * Message codes handled by mHandler. They sit beside Activity.RESULT_OK (-1) and
	 * RESULT_CANCELED (0), which are sent through the same handler. ERROR is also used as the
	 * activity's result code.
	 */
	private static final int SAVE = 10;
	private static final int COM = 11;
	private static final int CAT = 12;
	private static final int REPEATED = 13;
	private static final int FILL = 14;
	private static final int ERROR = 552;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playingname);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
		mProgress = new ProgressDialog(this);
		
		// Every key in this preference file must be a decimal integer string, because
		// Integer.valueOf throws NumberFormatException otherwise; the value's toString becomes the
		// label.
		SharedPreferences prefs = getSharedPreferences(Cte.PREF_CAT, MODE_PRIVATE);
		Map<String,?> keys = prefs.getAll();
		
		for(Map.Entry<String,?> entry : keys.entrySet()){
			categories.put(
					Integer.valueOf(entry.getKey()),
					entry.getValue().toString());
			}
		
		for(Map.Entry<Integer,String> entry : categories.entrySet()){
			items1.add(entry.getValue());
		}
		playDescription=(Spinner) findViewById(R.id.desc_spinner);
		ArrayAdapter<String> spinnerAdapter= new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,items1);
    	spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	playDescription.setAdapter(spinnerAdapter);
    	// One builder serves showHelp, showRepeated and showFill; each of them sets its own
    	// message before showing it.
    	help= new AlertDialog.Builder(this);
		help.setIcon(R.drawable.ic_action_help);
    	help.setTitle(R.string.action_help);
		help.setPositiveButton(R.string.ok, null);
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_playingname, menu);
		return true;
	}
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	}
	/**
	 * Home delegates to onBackPressed. The superclass result is returned even for items handled
	 * here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_done:
			done();
			break;
		case R.id.action_help:
			showHelp();
			break;
		default:break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so it runs
	 * on the main thread's looper, where the dialogs can be shown. The progress dialog is
	 * dismissed first for every code.
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgress.dismiss();
			Log.d(TAG, "what: " + msg.what);
			
			switch (msg.what) {
			// Last step of the upload chain: write the properties file, then show a dialog whose
			// OK returns RESULT_OK and finishes.
			case Activity.RESULT_OK:
				Log.d(TAG, "case RESULT OK");
				createPropfile();
				new AlertDialog.Builder(PlayingNameActivity.this)
				.setIcon(R.drawable.ic_launcher)
				.setMessage(R.string.loaded)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayingNameActivity.this.setResult(RESULT_OK);
                        PlayingNameActivity.this.finish();
                    }
                })
				.show();
				break;
			// Sent when the current user has no object id. The folder was already renamed, so
			// createPropfile can still write into it, and the activity still returns RESULT_OK.
			case Activity.RESULT_CANCELED:
				Log.d(TAG, "case RESULT_CANCELED");
				createPropfile();
				new AlertDialog.Builder(PlayingNameActivity.this)
				.setIcon(R.drawable.ic_launcher)
				.setMessage(R.string.not_user_loaded)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayingNameActivity.this.setResult(RESULT_OK);
                        PlayingNameActivity.this.finish();
                    }
                })
				.show();
				break;
			// The Play was saved; the next step stores its description message.
			case SAVE:
				Log.d(TAG, "case SAVE");
				saveDesc();
				break;
			case COM:
				Log.d(TAG, "case COM");
				try {
					// getPlay's find() blocks on this thread, and get(0) throws when no Play
					// matches. Any exception is turned into an ERROR message sent back to this
					// same handler.
					addcomment((Play) getPlay(
							text).get(0));
				} catch (Exception e) {
					Log.e(TAG, "Error guardant usuari", e);
					mHandler.sendMessage(Message.obtain(mHandler, ERROR));
				}
				break;
			case REPEATED:
				showRepeated();
				break;
			case FILL:
				showFill();
				break;
			// Local-only mode (upload_list 2) for a user with an object id: the play is kept on
			// the device and never uploaded.
			case Cte.NEVER:
				createPropfile();
				new AlertDialog.Builder(PlayingNameActivity.this)
				.setIcon(R.drawable.ic_launcher)
				.setMessage(R.string.not_load_by_prop)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayingNameActivity.this.setResult(RESULT_OK);
                        PlayingNameActivity.this.finish();
                    }
                })
				.show();
				break;
			// Unlike the other result cases, ERROR writes no properties file and finishes with
			// result code 552.
			case ERROR:
				Log.d(TAG, "case ERROR");
				new AlertDialog.Builder(PlayingNameActivity.this)
				.setIcon(R.drawable.ic_launcher)
				.setMessage(R.string.notloaded)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayingNameActivity.this.setResult(ERROR);
                        PlayingNameActivity.this.finish();
                    }
                })
				.show();
				break;
			default:
				break;
			}
		}	
	};

	/**
	 * Returns false when a readable, non-hidden directory under PFC has the same name, ignoring
	 * case. For example "Pick" clashes with an existing "pick", and "Recording" clashes with the
	 * capture folder itself. Returns true without any check when the root cannot be read.
	 */
	private boolean validatename(String s)
	{
		String root = Environment.getExternalStorageDirectory().
		    	toString()+"/PFC/";
		File f = new File(root);
		if (f.canRead()){
		    File[] list = f.listFiles(new FileFilter() {
		        @Override
		        public boolean accept(File pathname) {
		            return !pathname.isHidden() && pathname.canRead() && pathname.isDirectory();
		        }
		    });
		    for(int i=0;i<list.length;i++)
			    {
			    	File dir = list[i];
			    	if (s.equalsIgnoreCase(dir.getName()))
			    	{
			    		return false;
			    	}
			    }
		}
		
		return true;
	}

	@SuppressWarnings("deprecation")
	private void done(){
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean isWifi = mWifi.isConnectedOrConnecting();
		settingsPrefs = PreferenceManager.getDefaultSharedPreferences(PlayingNameActivity.this);
		//Transformem String -> int
		Log.d(TAG, settingsPrefs.getString("upload_list","NULL") );
		// A stored value that is not numeric makes Integer.valueOf throw here.
		int uploadMode = Integer.valueOf(settingsPrefs.getString("upload_list","0"));
		switch (uploadMode)
		{
			
			case 0:
				//Carregar a servidor, xarxa, exclusió, sense prèvia
				mProgress.setMessage(getString(R.string.saving));
				mProgress.show();
				// The checks run in this order: an empty field sends FILL, a duplicate name sends
				// REPEATED, and an unreadable root or a missing recording folder sends ERROR.
				new Thread() {
					@Override
					public void run() {
						play_name= (TextView) findViewById(R.id.entry);
						text=play_name.getText().toString().trim();
						play_desc= (TextView) findViewById(R.id.entry2);
						text2=play_desc.getText().toString().trim();
						if(text.length() == 0 || text2.length()==0){
							mHandler.sendMessage(Message.obtain(mHandler, FILL));
						}	
						else{
							if(validatename(text)){
								Play p = new Play();
								if(app_directory.canRead()){
									File play = new File(app_directory+"/"+"recording");
									if(play.isDirectory()){

										byte[] gif_data = Utils.readFile(play+"/"+Cte.GIF_FILE);
										final ParseFile gif = new ParseFile(Cte.GIF_FILE, gif_data);
										// The folder is renamed before the login check and before
										// the save result is known, so every later branch finds
										// the play under PFC/text.
										play.renameTo(new File(app_directory+"/"+text));
										// The Play is created only when the current user has an
										// object id; otherwise the chain ends with
										// RESULT_CANCELED.
										if(ParseUser.getCurrentUser().getObjectId()!=null)
										{
											p.setName(text);
											p.setAuthor(ParseUser.getCurrentUser());
											p.setGifFile(gif);
											p.setCatid(getCatID());
											p.setDescid(text2);
											// The ACL is owned by the current user but grants
											// public read and write access.
											ParseACL postACL = new ParseACL(ParseUser
													.getCurrentUser());
											postACL.setPublicReadAccess(true);
											postACL.setPublicWriteAccess(true);
											p.setACL(postACL);
											// The save callback posts SAVE on success and ERROR
											// with the logged message on failure.
											p.saveInBackground(new SaveCallback() {
												@Override
												public void done(ParseException e) {
													if (e == null) {
														Log.d(TAG, "done logado ok");
														mHandler.sendMessage(Message.obtain(mHandler, SAVE));

													} else {
														Log.d(TAG, "done logado KO "+e.getMessage());
														mHandler.sendMessage(Message.obtain(mHandler,
																ERROR));
													}
												}
											});
										}
										else{
											Log.d(TAG, "done no logado");
											mHandler.sendMessage(Message.obtain(mHandler,
													RESULT_CANCELED));
										}
									}
									else mHandler.sendMessage(Message.obtain(mHandler, ERROR));
								}
								else mHandler.sendMessage(Message.obtain(mHandler, ERROR));
							}
							else{
								mHandler.sendMessage(Message.obtain(mHandler, REPEATED));
							}
						}
					}
				}.start();
				break;
			
			
			case 1:
				//Carregar a servidor, xarxa, exclusió, amb prèvia
				if (isWifi){
					mProgress.setMessage(getString(R.string.saving));
					mProgress.show();
					new Thread() {
						@Override
						public void run() {
							play_name= (TextView) findViewById(R.id.entry);
							text=play_name.getText().toString().trim();
							play_desc= (TextView) findViewById(R.id.entry2);
							text2=play_desc.getText().toString().trim();
							if(text.length() == 0 || text2.length()==0){
								mHandler.sendMessage(Message.obtain(mHandler, FILL));
							}	
							else{
								if(validatename(text)){
									Play p = new Play();
									if(app_directory.canRead()){
										File play = new File(app_directory+"/"+"recording");
										if(play.isDirectory()){

											byte[] gif_data = Utils.readFile(play+"/"+Cte.GIF_FILE);
											final ParseFile gif = new ParseFile(Cte.GIF_FILE, gif_data);
											play.renameTo(new File(app_directory+"/"+text));
											if(ParseUser.getCurrentUser().getObjectId()!=null)
											{
												p.setName(text);
												p.setAuthor(ParseUser.getCurrentUser());
												p.setGifFile(gif);
												p.setCatid(getCatID());
												p.setDescid(text2);
												ParseACL postACL = new ParseACL(ParseUser
														.getCurrentUser());
												postACL.setPublicReadAccess(true);
												postACL.setPublicWriteAccess(true);
												p.setACL(postACL);
												p.saveInBackground(new SaveCallback() {
													@Override
													public void done(ParseException e) {
														if (e == null) {
															Log.d(TAG, "done logado ok");
															mHandler.sendMessage(Message.obtain(mHandler, SAVE));

														} else {
															Log.d(TAG, "done logado KO "+e.getMessage());
															mHandler.sendMessage(Message.obtain(mHandler,
																	ERROR));
														}
													}
												});
											}
											else{
												Log.d(TAG, "done no logado");
												mHandler.sendMessage(Message.obtain(mHandler,
														RESULT_CANCELED));
											}
										}
										else mHandler.sendMessage(Message.obtain(mHandler, ERROR));
									}
									else mHandler.sendMessage(Message.obtain(mHandler, ERROR));
								}
								else{
									mHandler.sendMessage(Message.obtain(mHandler, REPEATED));
								}
							}
						}
					}.start();
				}
				break;
			
			case 2:
				//Carregar en propietats, xarxa, exclusió, sense prèvia
				
				mProgress.setMessage(getString(R.string.saving));
				mProgress.show();
				new Thread() {
					@Override
					public void run() {
						play_name= (TextView) findViewById(R.id.entry);
						text=play_name.getText().toString().trim();
						play_desc= (TextView) findViewById(R.id.entry2);
						text2=play_desc.getText().toString().trim();
						if(text.length() == 0 || text2.length()==0){
							mHandler.sendMessage(Message.obtain(mHandler, FILL));
						}	
						else{
							if(validatename(text)){
								if(app_directory.canRead()){
									File play = new File(app_directory+"/"+"recording");
									if(play.isDirectory()){

										byte[] gif_data = Utils.readFile(play+"/"+Cte.GIF_FILE);
										final ParseFile gif = new ParseFile(Cte.GIF_FILE, gif_data);
										play.renameTo(new File(app_directory+"/"+text));
										// Mode 2 never contacts Parse for a save; the user check
										// only chooses between the NEVER and RESULT_CANCELED
										// dialogs.
										if(ParseUser.getCurrentUser().getObjectId()!=null)
										{
											Log.d(TAG, "never logado");
											mHandler.sendMessage(Message.obtain(mHandler, Cte.NEVER));
										}
										else{
											Log.d(TAG, "never no logado");
											mHandler.sendMessage(Message.obtain(mHandler,
													RESULT_CANCELED));
										}
									}
									else mHandler.sendMessage(Message.obtain(mHandler, ERROR));
								}
								else mHandler.sendMessage(Message.obtain(mHandler, ERROR));
							}
							else{
								mHandler.sendMessage(Message.obtain(mHandler, REPEATED));
							}
						}
					}
				}.start();
				break;
			
		}
		
	}
	public void showHelp(){
		help.setMessage(R.string.hm_playname);
		help.show();
	}
	public void showRepeated(){
		help.setMessage(R.string.repeated);
		help.show();
	}
	public void showFill(){
		help.setMessage(R.string.fill);
		help.show();
	}
	
	/**
	 * Writes five fields joined by Cte.SEPARATOR: user name, play name, date, category id and
	 * description. When getUsername returns null, the no_user_connected string is written instead.
	 * IO errors are only printed.
	 */
	public void createPropfile(){
			//Create properties file
			File file = new File(app_directory+"/"+text+"/"+Cte.PROP_FILE);
			
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				// FileWriter opened without append replaces any earlier content of the file.
				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				BufferedWriter bw = new BufferedWriter(fw);

				String user;
				if(ParseUser.getCurrentUser().getUsername() != null)
				{
					user = ParseUser.getCurrentUser().getUsername(); 
				}else{
					user=getString(R.string.no_user_connected);
				}
				bw.write(user);
				bw.write(Cte.SEPARATOR);
				bw.write(text);
				bw.write(Cte.SEPARATOR);
				bw.write(formattedDate);
				bw.write(Cte.SEPARATOR);
				// The category id comes from the spinner selection at the moment of writing,
				// through getCatID.
				bw.write(String.valueOf(getCatID()));
				bw.write(Cte.SEPARATOR);
				bw.write(text2);
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
	}

	/**
	 * On a worker thread, builds a public ParseTweetMsg holding the description, the author, the
	 * date and the first Play that getPlay returns for text. A query failure, or an empty result
	 * that makes get(0) throw, is caught and sent as ERROR.
	 */
	public void saveDesc(){
			
		mProgress.show();
		new Thread() {

			@Override
			public void run() {
				try {
					message = new ParseTweetMsg();
					ParseACL postACL = new ParseACL(ParseUser
							.getCurrentUser());
					postACL.setPublicReadAccess(true);
					postACL.setPublicWriteAccess(true);
					message.setACL(postACL);
					message.setTweet(text2);

					message.setAuthor(ParseUser
							.getCurrentUser());

					message.setPlay((Play) getPlay(text).get(0));

					message.setDate(formattedDate);

					message.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if (e == null) {
								Log.d(TAG, "saveDesc save ok");
								// On success COM is posted, which raises the comment count of the
								// same play.
								mHandler.sendMessage(Message.obtain(mHandler, COM));
								
							} else {
								Log.d(TAG, "saveDesc save KO");
								mHandler.sendMessage(Message.obtain(mHandler,
										ERROR));
							}
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "Error guardant usuari", e);
					mHandler.sendMessage(Message.obtain(mHandler, ERROR));
				}
			}
		}.start();
	}
	/**
	 * Reads the play's comment count, adds one (for example 0 becomes 1) and saves it in the
	 * background. A successful save posts RESULT_OK, the last step of the chain; a failed one
	 * posts ERROR.
	 */
	public void addcomment(final Play playtomodify){
		if(mProgress==null){
			mProgress = new ProgressDialog(this);
		}
		mProgress.setMessage(getString(R.string.saving));
		mProgress.show();
		new Thread() {
			
			@Override
			public void run() {
				playtomodify.setComentaris(playtomodify.getComentaris() + 1);
				playtomodify.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e == null) {
							Log.d(TAG, "addcoment save ok");
							mHandler.sendMessage(Message.obtain(mHandler, RESULT_OK));
						} else {
							Log.d(TAG, "addcoment save KO");
							mHandler.sendMessage(Message.obtain(mHandler,
									ERROR));
						}
					}
				});
			}
		}.start();
	}
	/**
	 * Queries the Play class for objects whose author is the current user and whose name equals
	 * the given name exactly. find() blocks until the results arrive, so callers run it off the UI
	 * thread or accept the wait. The returned list may be empty.
	 */
	public static List<ParseObject> getPlay(String name) throws ParseException {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Play");
		query.whereEqualTo("author", ParseUser.getCurrentUser());
		query.whereEqualTo("name", name);

		return query.find();

	}
	
	/**
	 * Compares each category name, ignoring case, with the text of the spinner's selected item, so
	 * a selection must exist. If two names match, the last one in HashMap order wins. If none
	 * matches, the previous categoryID is returned.
	 */
	public int getCatID(){
	
	for(Map.Entry<Integer,String> entry : categories.entrySet()){
		if(entry.getValue().equalsIgnoreCase(playDescription.getSelectedItem().toString())){
			categoryID=entry.getKey();
		}
	}
	
	
	
	return categoryID;
	
}
}
