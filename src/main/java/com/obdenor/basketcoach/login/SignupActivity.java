/*
 * Signs a new user up with a user name, a password and an e-mail address. signup reads the three
 * fields and, when none is blank, signs the user up through Parse on a worker thread that posts a
 * result code to mHandler; the handler dismisses the progress dialog and, only while
 * activityRunning is true, finishes with RESULT_OK, asks for the missing field or shows the
 * server's error text (a taken user name, say). Back or Up returns RESULT_CANCELED.
 */
package com.obdenor.basketcoach.login;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.obdenor.basketcoach.R;

public class SignupActivity extends Activity {

	/**
	 * Message code for a blank field; -1 signals a signed-up user and 552 a failed sign-up.
	 */
	private static final int FILL = 3;
	private static final String TAG = SignupActivity.class.getName();
	private String error;
	private boolean activityRunning;
	ProgressDialog mProgress;
	private TextView username, password, mail;
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mProgress.dismiss();
			// If the application has exited, do not perform these UI updates
			if (activityRunning) {
				switch (msg.what) {
				case -1:
					setResult(RESULT_OK);
					finish();
					break;
				case FILL:
					new AlertDialog.Builder(SignupActivity.this)
					.setIcon(R.drawable.ic_launcher)
					.setMessage(R.string.fill)
					.setPositiveButton(R.string.ok, null)
					.show();
					break;
				case 552:
					new AlertDialog.Builder(SignupActivity.this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.signup)
					.setMessage(error)
					.setPositiveButton(R.string.ok, null)
					.show();
					break;
				default:
					break;
				}
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
		setTitle(R.string.signup);
		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.issue2_signing_up));
		setContentView(R.layout.activity_signup);
		username = (TextView)findViewById(R.id.signup_username);
		password = (TextView)findViewById(R.id.signup_password);
		mail = (TextView)findViewById(R.id.signup_email);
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
			signup();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void signup() {
		final String name = username.getText().toString().trim();
		final String pass = password.getText().toString();
		final String email = mail.getText().toString().trim();
		// A blank field skips the network work entirely and only prompts the user through FILL.
		if (name.length() != 0 && pass.trim().length() != 0 && email.length() != 0) {
			mProgress.show();
			new Thread() {
				public void run() {
					// The current user is the unsaved automatic one here; Parse merges the new
					// account into it and keeps it as the current user once it is saved.
					ParseUser user = new ParseUser();
					user.setUsername(name);
					user.setPassword(pass);
					user.setEmail(email);
					try {
						user.signUp();
						mHandler.sendMessage(Message.obtain(mHandler, -1));
					} catch (ParseException e) {
						Log.e(TAG, "Error registrant usuari", e);
						error = e.getMessage();
						mHandler.sendMessage(Message.obtain(mHandler, 552));
					}
				}
			}.start();
		} else {
			mHandler.sendMessage(Message.obtain(mHandler, FILL));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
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
