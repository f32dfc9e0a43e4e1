package com.parse;

/**
 * The Parse SDKs keep their set-up in static fields, which outlive one Robolectric test in the
 * same sandbox: this clears them, so that the next test's MyApplicationApp.onCreate sets them up
 * again as a fresh process would.
 */
public final class ParseReset {

    private ParseReset() {
    }

    public static void reset() {
        Parse.eventuallyQueue = null;
        Parse.destroy();
        ParseFacebookUtils.isInitialized = false;
        ParseTwitterUtils.isInitialized = false;
    }
}
