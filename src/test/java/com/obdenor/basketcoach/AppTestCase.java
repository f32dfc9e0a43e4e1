package com.obdenor.basketcoach;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the app as the manifest joins it (MyApplicationApp, then the
 * activities), real pixels, and the local Parse Server of backend/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

    /**
     * Robolectric's native graphics abort the JVM when a worker thread (the app's image loaders) is
     * the first to decode a stream: one decode on the main thread first.
     */
    @Before
    public void warmUpDecoder() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapFactory.decodeStream(new ByteArrayInputStream(png.toByteArray()));
    }

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /**
     * Signs a new user up on the backend (a name of its own each time) and leaves it logged in;
     * its password is "secret".
     */
    public static ParseUser signUpUser() throws ParseException {
        ParseUser user = new ParseUser();
        user.setUsername("user" + System.nanoTime());
        user.setPassword("secret");
        user.setEmail(user.getUsername() + "@example.com");
        user.signUp();
        return user;
    }

    /**
     * Runs the main looper until the condition holds, while the app's worker threads talk to the
     * backend; fails after the timeout.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }
}
