/*
 * Entry screen that picks a category language from the device locale, saves it, and loads that
 * language's category names from Parse into preferences on a background thread behind a progress
 * dialog. If the current Parse user already has an objectId, it goes straight to the tabs screen;
 * otherwise it shows login, signup and start buttons. Signup and start first log the current user
 * out, also ending the Facebook session when that user was linked. Results from login, signup and
 * the tabs screen return through onActivityResult, which opens or reopens the tabs screen.
 */
package com.obdenor.basketcoach;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.login.LoginManager;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obdenor.basketcoach.listfiles.PlayTabsActivity;
import com.obdenor.basketcoach.login.LoginActivity;
import com.obdenor.basketcoach.login.SignupActivity;
import com.obdenor.basketcoach.parse.Categories;
import com.obdenor.basketcoach.utils.Cte;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends Activity {

    private static final String TAG = StartActivity.class.getName();
    private static final int CAT = 12;
    private String language;
    Button bLogin;
    Button bSignup;
    Button bStart;
    ProgressDialog mProgress;
    /**
     * Filled on loadDesc's worker thread with catid to category name, then copied into the
     * PREF_CAT preferences.
     */
    HashMap<Integer, String> categories = new HashMap<>();
    /**
     * Cte language code chosen in onCreate and used by the category query.
     */
    int cat;
    private ImageView view;


    @Override
    @TargetApi(16)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get current language
        language = getResources().getConfiguration().locale.getDisplayLanguage().substring(0, 2);
        Log.d(TAG, "language: " + language);

        // The language is the first two letters of the locale's display name in its own language,
        // e.g. "español" gives "es"; any other name, such as "English" giving "En", falls back to
        // Cte.ENGLISH below.
        SharedPreferences lang = getSharedPreferences(Cte.PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = lang.edit();
        editor.putString("LANGUAGE", language);
        editor.commit();

        //match the app language
        if (language.equalsIgnoreCase("es"))
            cat = Cte.SPANISH;
        else if (language.equalsIgnoreCase("ca"))
            cat = Cte.CATALAN;
        else
            cat = Cte.ENGLISH;

        // Created before loadDesc, which shows it and dismisses it from its worker thread.
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.loading));
        loadDesc(cat);

        // Check if there is current user info
        if (ParseUser.getCurrentUser().getObjectId() != null) {

            // A saved user has an objectId while the automatic anonymous user has none; in this
            // branch the layout is never set and this activity stays beneath the tabs screen to
            // receive its result.
            openMainActivity(Cte.DEVICETAB);

        } else {

            setContentView(R.layout.activity_start);

            /*Quan necessitem jugar amb el actionbar*/
            ActionBar actionBar;
            actionBar = getActionBar();

            /*Fem que no es mostri la icona provisional o la del launcher*/
            actionBar.setDisplayUseLogoEnabled(false);
            getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

         /*Fem que la actionbar es mostri*/
            actionBar.show();

            // Keeps the soft keyboard hidden when this screen opens.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // The decoded drawable is copied into a new bitmap and set as the image view's
            // background; setBackground needs API 16, hence the TargetApi annotation.
            Bitmap background = Bitmap.createBitmap(BitmapFactory
                    .decodeResource(this.getResources(), R.drawable.start));

            view = (ImageView) findViewById(R.id.imageView);
            view.setBackground(new BitmapDrawable(
                    this.getResources(), background)); //API 16

            bLogin = (Button) findViewById(R.id.login);
            bLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openLoginActivity();
                }
            });

            bSignup = (Button) findViewById(R.id.register);
            bSignup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Any saved user is logged out first, so signup starts from an anonymous
                    // session.
                    logOut();
                    openSignupActivity();
                }
            });

            bStart = (Button) findViewById(R.id.start);
            bStart.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tabs screen is opened as an anonymous user, dropping any previous login.
                    logOut();
                    openMainActivity(Cte.DEVICETAB);
                }
            });
        }
    }

    /**
     * Only a saved user is logged out; afterwards the automatic user is current, so the logged
     * username is that of an anonymous user.
     */
    private void logOut() {
        // The Facebook link is read from the user before logout, since the automatic user that
        // follows is never linked.
        boolean linked = ParseFacebookUtils.isLinked(ParseUser.getCurrentUser());
        if (ParseUser.getCurrentUser().getObjectId() != null)
            ParseUser.logOut();

        Log.d(TAG, "user: " + ParseUser.getCurrentUser().getUsername());
        // The Facebook session is ended only when the user logged out was linked to Facebook.
        if (linked) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * ParseQuery.find blocks, so the query runs on a new thread; each row's catid and category go
     * into the map, then every pair is written with the id as key and the trimmed name as value,
     * e.g. catid 3 with " Defense " is stored as "3" to "Defense". Nothing is written when no rows
     * come back or the query fails.
     */
    private void loadDesc(final int language) {
        mProgress.show();
        Log.d(TAG, "loadDesc language: " + language);
        Thread thread = new Thread() {
            public void run() {
                try {
                    List<ParseObject> playdesc = getCategories(cat);
                    if(!playdesc.isEmpty()) {
                        for (int i = 0; i < playdesc.size(); i++) {
                            // Rows sharing a catid overwrite each other, and the last one read is
                            // kept.
                            categories.put(((Categories) playdesc.get(i)).getCatid(), ((Categories) playdesc.get(i)).getCategory());
                        }
                        SharedPreferences cate = getSharedPreferences(Cte.PREF_CAT, MODE_PRIVATE);
                        SharedPreferences.Editor editor = cate.edit();
                        for (Map.Entry<Integer, String> entry : categories.entrySet()) {
                            editor.putString(entry.getKey().toString(), entry.getValue().trim());
                        }
                        editor.commit();
                    }
                } catch (ParseException e) {
                    Log.d(TAG, "error retrieving categories");
                }
                // Dismissed on every outcome: rows stored, none found, or a failed query.
                mProgress.dismiss();
            }

        };
        thread.start();
    }

    /**
     * Blocking query for all Categories rows whose Language column equals the given Cte code; it
     * throws ParseException on failure, so callers run it off the main thread.
     */
    public static List<ParseObject> getCategories(int language) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Categories");
        query.whereEqualTo("Language", language);
        return query.find();
    }

    /**
     * A user that is already saved skips the login form.
     */
    private void openLoginActivity() {
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            openMainActivity(Cte.DEVICETAB);
        } else {
            Intent i = new Intent(this, LoginActivity.class);
            startActivityForResult(i, Cte.SIGNIN);
        }
    }

    private void openSignupActivity() {
        Intent i = new Intent(this, SignupActivity.class);
        startActivityForResult(i, Cte.REGISTER);
    }

    private void openMainActivity(int tabselected) {
        Intent i = new Intent(this, PlayTabsActivity.class);
        i.putExtra("TAB", tabselected);
        // The tab index travels in the TAB extra, and the result comes back to onActivityResult
        // under PLAYTABS.
        startActivityForResult(i, Cte.PLAYTABS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Cte.PLAYTABS:
                // RELOAD from the tabs screen asks to reopen it on the tab given by the "tab"
                // extra, defaulting to the device tab.
                if (resultCode == Cte.RELOAD) {
                    Intent i = new Intent(this, PlayTabsActivity.class);
                    i.putExtra("TAB", data.getIntExtra("tab", Cte.DEVICETAB));
                    startActivityForResult(i, Cte.PLAYTABS);
                }
                break;
            case Cte.SIGNIN:
            case Cte.REGISTER:
                // A successful login or signup opens the tabs screen on the device tab; any other
                // result leaves this screen showing.
                if (resultCode == RESULT_OK) {
                    openMainActivity(Cte.DEVICETAB);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
