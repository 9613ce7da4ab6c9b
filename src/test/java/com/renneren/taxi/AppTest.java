package com.renneren.taxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renneren.stubserver.StubServer;
import com.renneren.taxi.firebase.MessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: a stub server on a free port of this machine that the settings point at,
 * a device location, the sounds registered, and MainActivity launched as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StubServer(0, Paths.get("stubs/server-data.json"));
            server.start();
            System.setProperty("renneren.server.url", server.getUrl());
        }
        server.reset();
        MainActivity.driver = null;
        MainActivity.taxi = null;
        MainActivity.service = null;
        MessagingService.mainActivity = null;
        com.renneren.ui.DRActivity.location = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        setLocation(4.6500, -74.0600);
    }

    @After
    public void stopTimers() {
        MessagingService.stopLocationTimer();
    }

    /** Puts the device at a position, with GPS on. */
    protected void setLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    /** Launches MainActivity and lets the presentation pass. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> MessagingService.mainActivity == activity && activity.currentView != null);
        return activity;
    }

    /** Runs the main looper while real threads (timers, HTTP) work, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Whether some shown view holds the text. */
    protected boolean shows(String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    protected static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown())
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** Stores the driver and taxi as a login leaves them, the driver LOGGED on the server too. */
    protected static void storeSession(long driverId, long taxiId) {
        Context c = RuntimeEnvironment.getApplication();
        com.renneren.settings.Preferences.setPrefsName(c);
        synchronized (server) {
            server.find("drivers", driverId).put("status", "LOGGED");
            server.find("taxis", taxiId).put("driverId", driverId);
            com.renneren.settings.Preferences.saveObject(c, "driver", com.renneren.util.JSONSerializer.toObject(server.find("drivers", driverId).toJSONString(), com.renneren.taxi.entity.Driver.class));
            com.renneren.settings.Preferences.saveObject(c, "taxi", com.renneren.util.JSONSerializer.toObject(server.find("taxis", taxiId).toJSONString(), com.renneren.taxi.entity.Taxi.class));
        }
    }

    /** The latest dialog's view holding the text, if that dialog is showing. */
    protected static TextView inDialog(String text) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), text);
    }

    /** A server record's field, read under the server's lock. */
    protected static Object record(String collection, long id, String key) {
        synchronized (server) {
            return server.find(collection, id).get(key);
        }
    }

    /** Hands the messaging service a push with these data keys and values, as the push host does. */
    protected static void push(String... keysAndValues) {
        java.util.Map<String, String> data = new java.util.HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.setupService(MessagingService.class).onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data, "server"));
    }
}
