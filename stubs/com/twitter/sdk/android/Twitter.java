/*
 * Stand-in for Twitter Kit's kit class (com.twitter.sdk.android.Twitter), which no registry
 * serves: it holds the app's keys for Fabric.with, as MyApplicationApp hands it.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {

    private final TwitterAuthConfig authConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
