/*
 * Lets the signed-in user change their email address. register reads the field, then on a worker
 * thread sets the email on the current Parse user and saves it in the background. The save
 * callback and the thread post result codes to mHandler, which dismisses the progress dialog and,
 * only while activityRunning is true, shows a confirmation, a fill-in prompt or the error text.
 * Confirming success returns RESULT_OK to the caller; back or Up returns RESULT_CANCELED.
 */
package com.obdenor.basketcoach.settings;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.utils.Cte;

public class SetupUserProfileActivity extends Activity {

	/**
	 * Message code for an empty email field; RESULT_OK signals a saved email and Cte.ERROR a
	 * failed save.
	 */
	private static final int FILL = 3;
	private static final String TAG = SetupUserProfileActivity.class.getName();
	private ParseUser user;
	private String error;
	private boolean activityRunning;
	ProgressDialog mProgress;
	private TextView output, mail;
	private final Handler mHandler = new Handler() {
		
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			// Dismissed before the activityRunning check so the progress dialog never stays up,
			// even when the UI update is skipped.
			mProgress.dismiss();
			// If the application has exited, do not perform these UI updates
			if (activityRunning) {
				switch (msg.what) {
				case RESULT_OK:
					new AlertDialog.Builder(SetupUserProfileActivity.this)
					.setIcon(R.drawable.ic_launcher)
					.setMessage(getString(R.string.email_changed)+" "+getString(R.string.once_verified))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The result is set only after the user acknowledges the dialog.
							setResult(RESULT_OK);
							finish();
						}
					})
					.show();	
					break;
				case FILL:
					new AlertDialog.Builder(SetupUserProfileActivity.this)
					.setIcon(R.drawable.ic_launcher)
					.setMessage(R.string.fill_email)
					.setPositiveButton(R.string.ok, null)
					.show();					
					break;
				case Cte.ERROR:
					// For a failed save, the callback writes error before sending ERROR, so it
					// holds that failure's text.
					display(error);
					break;
				default:
					break;
				}
			}
		}
	};

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		user = new ParseUser();
		//Quitar la status bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
		super.onCreate(savedInstanceState);
		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.saving));
		setContentView(R.layout.setup_userprofile_activity);
		mail = (TextView)findViewById(R.id.email_address);
		output = (TextView)findViewById(R.id.tv_error);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ok_ko_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_done:	
			register();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void display(String str) {
		output.setText(str);		
	}

	public void register() {
		String email = mail.getText().toString();
		// An empty field skips the network work entirely and only prompts the user through FILL.
		if (email.length() != 0){
			mProgress.show();
			new Thread() {
				public void run() {
					int what = 0;
					try {
						user = ParseUser.getCurrentUser(); 
						user.setEmail(email);
						// saveInBackground returns immediately; done runs later with a null
						// exception on success.
						user.saveInBackground(new SaveCallback() {
							public void done(ParseException e) {
								if (e == null) {  
									mHandler.sendMessage(Message.obtain(mHandler, RESULT_OK));		  
								} else {
									error = e.getMessage();
									mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));						     
								}
							}
						});					   
					} catch (Exception e) {
						Log.e(TAG, "Error guardant usuari", e);
						mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR)); 
					}
					// This what-0 message is sent as soon as the save is started; it falls to the
					// default branch, so its only effect is dismissing the progress dialog.
					mHandler.sendMessage(mHandler.obtainMessage(what));
				}
			}.start();
		} else {
			mHandler.sendMessage(Message.obtain(mHandler,FILL));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set here and cleared in onPause, so handler messages arriving while the screen is hidden
		// skip their dialogs.
		activityRunning = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityRunning = false;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish(); 
	}

}
