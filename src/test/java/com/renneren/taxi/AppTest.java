package com.renneren.taxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renneren.settings.Preferences;
import com.renneren.stubserver.StubServer;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.firebase.MessagingService;
import com.renneren.ui.DRActivity;
import com.renneren.util.JSONSerializer;
import com.google.firebase.messaging.RemoteMessage;

import org.json.simple.JSONObject;
import com.renneren.taxi.ui.view.login.LoginView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.time.Duration;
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
        DRActivity.location = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        setLocation(4.6500, -74.0600);
    }

    /** Ends the activity, so its views stop their timers before the next test. */
    @After
    public void stopTimers() {
        if (controller != null)
            controller.pause().stop().destroy();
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

    /** Stores a session value (driver, taxi, service) as the app keeps it. */
    protected static void store(String key, Object value) {
        Preferences.setPrefsName(RuntimeEnvironment.getApplication());
        Preferences.saveObject(RuntimeEnvironment.getApplication(), key, value);
    }

    protected static <T> T stored(Class<T> type, String key) {
        return Preferences.getObject(RuntimeEnvironment.getApplication(), type, key);
    }

    /** Types into a field of the current view and clicks one of its buttons. */
    protected void type(int id, String text) {
        ((EditText) activity.currentView.view.findViewById(id)).setText(text);
    }

    protected void click(int id) {
        activity.currentView.view.findViewById(id).performClick();
    }

    /** A server record as the app's entity. */
    protected static <T> T entity(String collection, long id, Class<T> type) {
        synchronized (server) {
            return JSONSerializer.toObject(server.find(collection, id).toJSONString(), type);
        }
    }

    /** Changes a field of a server record. */
    protected static void serverSet(String collection, long id, String key, Object value) {
        synchronized (server) {
            server.find(collection, id).put(key, value);
        }
    }

    /** A driver logged in on a taxi, as the server and the app's stored session keep it. */
    protected static void storeSession(long driverId, long taxiId) {
        serverSet("drivers", driverId, "status", "LOGGED");
        serverSet("drivers", driverId, "taxiId", taxiId);
        serverSet("taxis", taxiId, "driverId", driverId);
        store("driver", entity("drivers", driverId, Driver.class));
        store("taxi", entity("taxis", taxiId, Taxi.class));
    }

    /** Plays the push host: hands MessagingService a message with these key/value pairs. */
    protected static void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data, "push"));
    }

    /** The texts of the dialogs showing. */
    protected static String dialogText() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing())
                b.append(texts(d.getWindow().getDecorView()));
        return b.toString();
    }

    /** Clicks the button of the latest dialog that reads text. */
    protected static void clickDialog(String text) {
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View button(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null)
                return b;
        }
        return null;
    }

    private static String texts(View v) {
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Logs in through the login screen's fields. */
    protected void login(String document, String password) {
        waitUntil(() -> activity.currentView instanceof LoginView);
        ((TextView) activity.findViewById(R.id.login_document_edit_text)).setText(document);
        ((TextView) activity.findViewById(R.id.login_password_edit_text)).setText(password);
        activity.findViewById(R.id.login_button_in).performClick();
    }

    /** Installs a gallery app for ACTION_PICK and makes a PNG image file of the given width it can hand back. */
    protected static Uri galleryImage(String name, int width) throws IOException {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Plays the activity the app started for a result (e.g. the gallery): it answers RESULT_OK with the Uri. */
    protected void answerStartedActivity(Uri data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue("nothing started for a result", started != null);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock, so the animations (and what waits on their end) run. */
    protected static void runAnimations(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The latest dialog's view holding the text, if that dialog is showing. */
    protected static TextView inDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), text);
    }

    /** A server record's field, read under the server's lock. */
    protected static Object record(String collection, long id, String key) {
        synchronized (server) {
            return server.find(collection, id).get(key);
        }
    }

    /** Whether the loading overlay of lockScreen covers the screen: a clickable layer holding a progress. */
    protected boolean locked() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View layer = content.getChildAt(i);
            if (layer.getVisibility() == View.VISIBLE && layer.isClickable() && layer instanceof ViewGroup
                    && ((ViewGroup) layer).getChildAt(0) instanceof ViewGroup
                    && ((ViewGroup) ((ViewGroup) layer).getChildAt(0)).getChildAt(0) instanceof android.widget.ProgressBar)
                return true;
        }
        return false;
    }
}
