package com.obdenor.basketcoach;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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

    /**
     * Empties the classes that the tests fill on the backend (with the master key of
     * backend/config.json), so that its lists stay within a query's first 100 rows however often
     * the tests run; then clears the SDK's statics.
     */
    @After
    public void resetBackend() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String server = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.parse.SERVER_URL");
        Matcher key = Pattern.compile("\"masterKey\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("backend/config.json")), "UTF-8"));
        key.find();
        for (String name : new String[] {"Play", "Message", "Rates", "Player", "VideoProperties"}) {
            HttpURLConnection purge = (HttpURLConnection) new URL(server + "purge/" + name).openConnection();
            purge.setRequestMethod("DELETE");
            purge.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
            purge.setRequestProperty("X-Parse-Master-Key", key.group(1));
            purge.getResponseCode();
            purge.disconnect();
        }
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
