package com.obdenor.basketcoach.settings;

import android.app.Activity;

// SKELETON: to be written (issue 7).
public class SettingsActivity extends Activity {
}
