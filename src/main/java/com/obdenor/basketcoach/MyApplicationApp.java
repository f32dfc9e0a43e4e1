/*
 * Sets up the app process once at startup: it registers the Twitter kit with Fabric, starts Parse,
 * the Facebook SDK and Parse's Facebook and Twitter login helpers, registers the app's Parse
 * object subclasses, turns on automatic anonymous users and sets a default ACL. It also keeps the
 * application as a static Context for code that has none of its own.
 */
package com.obdenor.basketcoach;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.obdenor.basketcoach.parse.Categories;
import com.obdenor.basketcoach.parse.ParseTweetMsg;
import com.obdenor.basketcoach.parse.Play;
import com.obdenor.basketcoach.parse.Player;
import com.obdenor.basketcoach.parse.Rates;
import com.obdenor.basketcoach.parse.VideoProperties;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

public class MyApplicationApp extends Application {

    /**
     * Set in onCreate and returned by getContext, so it is null until the application's onCreate
     * has run.
     */
    private static Context mContext;
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";


    @Override
    public void onCreate() {
        super.onCreate();
        TwitterAuthConfig authConfig =  new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        Fabric.with(this, new Twitter(authConfig));

        // Initialize Parse before using any of the Parse services
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");


        // Stored before the Facebook calls below, which receive it as their context.
        mContext = this;
        FacebookSdk.sdkInitialize(mContext);

        ParseFacebookUtils.initialize(mContext);

        // Enables "Login with Twitter" through Parse
        ParseTwitterUtils.initialize(TWITTER_KEY, TWITTER_SECRET);


        ParseObject.registerSubclass(Play.class);
        ParseObject.registerSubclass(Player.class);
        ParseObject.registerSubclass(VideoProperties.class);
        ParseObject.registerSubclass(ParseTweetMsg.class);
        ParseObject.registerSubclass(Categories.class);
        ParseObject.registerSubclass(Rates.class);


        // With automatic users on, ParseUser.getCurrentUser() returns an anonymous user even
        // before login, and StartActivity tells a saved account apart by its non-null objectId.
        ParseUser.enableAutomaticUser();

        ParseACL defaultACL = new ParseACL();
        // Enable public read access by default.
        defaultACL.setPublicReadAccess(true);
        // Objects created without their own ACL get this one; the second argument also grants the
        // current user read and write access on top of public read.
        ParseACL.setDefaultACL(defaultACL, true);

    }

    public static Context getContext(){
        return mContext;
    }
}
