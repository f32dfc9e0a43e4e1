/*
 * Logs a user in with a user name and a password. login reads the fields and, when none is
 * blank, logs in through Parse on a worker thread that posts a result code to mHandler; the
 * handler dismisses the progress dialog and, only while activityRunning is true, finishes with
 * RESULT_OK, asks for the missing field or shows the server's error text. Back or Up returns
 * RESULT_CANCELED. SignupActivity shares all of it but its form and its request.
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
import com.obdenor.basketcoach.utils.Cte;

public class LoginActivity extends Activity {

	/**
	 * Message code for a blank field; RESULT_OK signals a logged-in user, Cte.ERROR a failed login.
	 */
	private static final int FILL = 3;
	private final String TAG = getClass().getName();
	private String error;
	private boolean activityRunning;
	ProgressDialog mProgress;
	TextView username, password;
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mProgress.dismiss();
			// If the application has exited, do not perform these UI updates
			if (activityRunning) {
				switch (msg.what) {
				case RESULT_OK:
					setResult(RESULT_OK);
					finish();
					break;
				case FILL:
					new AlertDialog.Builder(LoginActivity.this)
					.setIcon(R.drawable.ic_launcher)
					.setMessage(R.string.fill)
					.setPositiveButton(R.string.ok, null)
					.show();
					break;
				case Cte.ERROR:
					new AlertDialog.Builder(LoginActivity.this)
					.setIcon(R.drawable.ic_launcher)
					.setTitle(getTitle())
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
		mProgress = new ProgressDialog(this);
		setForm();
	}

	/**
	 * The title, the progress text and the form's fields.
	 */
	void setForm() {
		setTitle(R.string.login);
		mProgress.setMessage(getString(R.string.logging_in));
		setContentView(R.layout.activity_login);
		username = (TextView)findViewById(R.id.login_username);
		password = (TextView)findViewById(R.id.login_password);
	}

	/**
	 * Whether no field is blank.
	 */
	boolean filled() {
		return username.getText().toString().trim().length() != 0
				&& password.getText().toString().trim().length() != 0;
	}

	/**
	 * The request, made on the worker thread.
	 */
	void send(String name, String pass) throws ParseException {
		ParseUser.logIn(name, pass);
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
			login();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void login() {
		final String name = username.getText().toString().trim();
		final String pass = password.getText().toString();
		// A blank field skips the network work entirely and only prompts the user through FILL.
		if (filled()) {
			mProgress.show();
			new Thread() {
				public void run() {
					try {
						send(name, pass);
						mHandler.sendMessage(Message.obtain(mHandler, RESULT_OK));
					} catch (ParseException e) {
						Log.e(TAG, "Error de sessió", e);
						error = e.getMessage();
						mHandler.sendMessage(Message.obtain(mHandler, Cte.ERROR));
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
