/*
 * Signs a new user up with a user name, a password and an e-mail address: LoginActivity's screen
 * with a third field, whose request signs the user up (a taken user name shows the server's
 * error text).
 */
package com.obdenor.basketcoach.login;

import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.obdenor.basketcoach.R;

public class SignupActivity extends LoginActivity {

	private TextView mail;

	@Override
	void setForm() {
		setTitle(R.string.signup);
		mProgress.setMessage(getString(R.string.signing_up));
		setContentView(R.layout.activity_signup);
		username = (TextView)findViewById(R.id.signup_username);
		password = (TextView)findViewById(R.id.signup_password);
		mail = (TextView)findViewById(R.id.signup_email);
	}

	@Override
	boolean filled() {
		return super.filled() && mail.getText().toString().trim().length() != 0;
	}

	@Override
	void send(String name, String pass) throws ParseException {
		// The current user is the unsaved automatic one here; Parse merges the new account into
		// it and keeps it as the current user once it is saved.
		ParseUser user = new ParseUser();
		user.setUsername(name);
		user.setPassword(pass);
		user.setEmail(mail.getText().toString().trim());
		user.signUp();
	}
}
