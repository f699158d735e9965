package com.brimetra.taxible;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import com.brimetra.taxible.api.TaxibleAPIClient;
import com.brimetra.taxible.api.TaxibleJSONArrayResponseHandler;
import com.brimetra.taxible.api.TaxibleJSONResponseHandler;
import com.brimetra.taxible.api.TaxibleResponseHandler;

import standin.StandInServer;

/** Runs each test against the stand-in server in this process, with no saved credentials. */
@RunWith(RobolectricTestRunner.class)
public abstract class TaxibleTestCase {

    protected StandInServer server;

    private static boolean warmedUp;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.shared();
        // The first MainActivity of the JVM is slow to build under Robolectric, and answers that arrive
        // meanwhile can be lost; building one first keeps the tests from depending on it.
        if (!warmedUp) {
            // This is set before the warm-up runs, so a failing warm-up is tried only once per
            // JVM.
            warmedUp = true;
            startMain("pablo@example.com", "taxible2").finish();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The reset comes after the warm-up, so the warm-up's login and data don't reach the test.
        // Clearing the preferences drops the saved session.
        server.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** Runs the main looper until the condition holds, for at most twenty seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Twenty seconds in nanoseconds. nanoTime is used because, unlike the wall clock, it
        // cannot jump.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            // Each round runs what is queued on the main looper (Firebase values are posted
            // there), then sleeps 10 ms to give the server's threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs work queued while the condition turned true, before the test checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Catches one answer of the app's API client. */
    static class Answer implements TaxibleResponseHandler, TaxibleJSONResponseHandler, TaxibleJSONArrayResponseHandler {
        JSONObject json;
        JSONArray array;
        String error;
        boolean done;

        public void onSuccess() {
            done = true;
        }

        public void onSuccess(JSONObject object) {
            json = object;
            done = true;
        }

        public void onSuccess(JSONArray object) {
            array = object;
            done = true;
        }

        public void onError(String errorString) {
            error = errorString;
            done = true;
        }

        Answer await() throws Exception {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return done;
                }
            });
            return this;
        }

        /** The answer once it came without an error. */
        Answer succeeded() throws Exception {
            assertNull(await().error);
            return this;
        }

        JSONObject data() throws Exception {
            // First asserts there was no error, then takes the object under "data". getJSONObject
            // throws a JSONException if that key is missing.
            return succeeded().json.getJSONObject("data");
        }
    }

    /** The server's profile of the passenger whose session the app's client holds (passengers/get). */
    static JSONObject profile() throws Exception {
        Answer answer = new Answer();
        TaxibleAPIClient.getPassenger(answer);
        return answer.data().getJSONObject("auth_profile");
    }

    /** Logs the passenger in through the app's client, as LoginActivity does, then opens MainActivity. */
    protected MainActivity startMain(String email, String password) throws Exception {
        Answer login = new Answer();
        TaxibleAPIClient.login(email, password, "test-device", login);
        // The test waits for the login answer before building MainActivity, so the session is in
        // place when MainActivity starts.
        login.succeeded();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The counter is static, so it keeps rising across all the tests in the JVM.
     */
    private static long fixes;

    /** A location fix from the GPS provider, as the device gives it: 3 s after the one before, as the app asks for at most one every 2 s. */
    protected static void giveLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Fix n is stamped n × 3 s after boot. For example, the first fix is at 3 s and the fourth
        // at 12 s.
        location.setElapsedRealtimeNanos(++fixes * 3_000_000_000L);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Callable<Boolean> shown(final View view) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return view.isShown();
            }
        };
    }

    /** A finger put down on the view and lifted where it was. */
    protected static void tap(View view) {
        // Down and up both carry the down time as their start. The up follows 50 ms later at the
        // same point, 10 px in from the view's corner.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }
}
