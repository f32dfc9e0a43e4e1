/*
 * Settings started by the three tabs (request code 17). "play_list" (list order) and
 * "upload_list" (what the naming screen does with a new play) are kept in the default shared
 * preferences, where the fragments and PlayingNameActivity read them. For a logged-in user it also
 * offers the recording duration, kept as the duration of the user's VideoProperties row on the
 * server (made the first time, updated after), and an entry that opens SetupUserProfileActivity;
 * without an account that part is removed.
 */
package com.obdenor.basketcoach.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.drawplay.DrawPlayActivity;
import com.obdenor.basketcoach.parse.VideoProperties;

import java.util.List;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static final String TAG = SettingsActivity.class.getName();
	private static final int LOAD = 0;
	private static final int DONE = 1;
	private static final int ERROR = 552;

	private ListPreference durationPref;
	/**
	 * Written by the loading thread before LOAD is posted; null when the user has no row yet, so
	 * the preference keeps its default.
	 */
	private String duration;
	ProgressDialog mProgress;
	private boolean activityRunning;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgress.dismiss();
			if (activityRunning) {
				switch (msg.what) {
				case LOAD:
					if (duration != null) {
						durationPref.setValue(duration);
					}
					break;
				case ERROR:
					new AlertDialog.Builder(SettingsActivity.this)
					.setIcon(R.drawable.ic_launcher)
					.setMessage(R.string.settings_duration_not_saved)
					.setPositiveButton(R.string.ok, null)
					.show();
					break;
				default:
					break;
				}
			}
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.settings);
		addPreferencesFromResource(R.xml.preferences);
		mProgress = new ProgressDialog(this);

		// Duration and e-mail belong to a server account: a user without an object id has neither.
		if (ParseUser.getCurrentUser().getObjectId() != null) {
			durationPref = (ListPreference) findPreference("duration");
			durationPref.setOnPreferenceChangeListener(this);
			findPreference("email").setOnPreferenceClickListener(this);
			loadDuration();
		} else {
			getPreferenceScreen().removePreference(findPreference("account"));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		saveDuration((String) newValue);
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent i = new Intent(this, SetupUserProfileActivity.class);
		startActivity(i);
		return true;
	}

	/**
	 * Reads the user's VideoProperties row (the one DrawPlayActivity reads) on a worker thread.
	 */
	private void loadDuration() {
		mProgress.setMessage(getString(R.string.loading));
		mProgress.show();
		new Thread() {
			@Override
			public void run() {
				int what = LOAD;
				try {
					List<ParseObject> list = DrawPlayActivity.getList();
					if (!list.isEmpty()) {
						duration = ((VideoProperties) list.get(0)).getDuration();
					}
				} catch (Exception e) {
					// A failed load only dismisses the dialog: the default duration stays shown.
					Log.e(TAG, "Excepcio en carrega de propietats", e);
					what = DONE;
				}
				mHandler.sendMessage(mHandler.obtainMessage(what));
			}
		}.start();
	}

	/**
	 * Stores the duration in the user's VideoProperties row, making the row the first time.
	 */
	private void saveDuration(final String value) {
		mProgress.setMessage(getString(R.string.saving));
		mProgress.show();
		new Thread() {
			@Override
			public void run() {
				int what = DONE;
				try {
					List<ParseObject> list = DrawPlayActivity.getList();
					VideoProperties properties;
					if (list.isEmpty()) {
						properties = new VideoProperties();
						properties.setAuthor(ParseUser.getCurrentUser());
					} else {
						properties = (VideoProperties) list.get(0);
					}
					properties.setDuration(value);
					properties.save();
				} catch (Exception e) {
					Log.e(TAG, "Excepcio guardant propietats", e);
					what = ERROR;
				}
				mHandler.sendMessage(mHandler.obtainMessage(what));
			}
		}.start();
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
}
