package com.obdenor.basketcoach.login;

import android.app.Activity;

// SKELETON: to be written (issue 2).
public class LoginActivity extends Activity {
}
