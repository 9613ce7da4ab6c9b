package com.renneren.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.renneren.entity.Entity;
import com.renneren.location.Location;
import com.renneren.settings.Preferences;
import com.renneren.ui.view.DRView;
import com.renneren.util.Interfaces;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity of the app. Its content is a container (view) in which one DRView at a time is
 * shown, optionally with others stacked over it (showViewOver), and above it a container for the
 * presentation image. The activity hands the options menu, results and back presses to the view
 * shown.
 */
public abstract class DRActivity extends AppCompatActivity {

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE};

    /** Container in which the DRViews are shown. */
    public static ViewGroup view;
    /** The app's location service, shared with the messaging service. */
    public static Location location;

    /** The state onCreate received; the embedded maps are created with it. */
    public Bundle bundle;
    public UIManager uiManager;
    public boolean isInBackground;

    protected ViewGroup presentationViewContainer;
    /** The view on top, the one the user sees. */
    public DRView currentView;
    /** The views in view, bottom to top; all but the first were shown over the one below. */
    private final List<DRView> views = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = savedInstanceState;
        create();
    }

    /**
     * Builds the content: the view container and, above it, the presentation container.
     */
    protected void create() {
        uiManager = new UIManager(this);
        if (location == null)
            location = new Location(getApplicationContext());

        FrameLayout root = new FrameLayout(this);
        view = new FrameLayout(this);
        presentationViewContainer = new FrameLayout(this);
        // The presentation takes the touches while it is up.
        presentationViewContainer.setClickable(true);
        root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(presentationViewContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        requestPermissions();
    }

    public abstract void updateStatus(Entity.EnumInterface status);

    protected void hidePresentation() {
        uiManager.alpha(presentationViewContainer, 300, 0, finished -> presentationViewContainer.setVisibility(View.GONE));
    }

    /**
     * There is no update server, so the installed version is always the current one and the
     * continuation runs at once.
     */
    protected void checkForUpdate(Runnable continuation) {
        continuation.run();
    }

    //region Views

    /**
     * Shows drView in place of the views shown: animated brings it in with a slide, quitAnimated
     * slides the leaving view out (over the new one when this is not animated). A view that was
     * under the current one comes back as it was, without loading again. task runs once drView is
     * shown.
     */
    public void showView(DRView drView, boolean animated, boolean quitAnimated, Interfaces.TaskNoParamNoReturn task) {
        DRView leaving = currentView;
        boolean loaded = views.remove(drView);
        views.remove(leaving);
        for (DRView under : views)
            under.unload();
        views.clear();
        views.add(drView);
        currentView = drView;
        invalidateOptionsMenu();

        if (leaving != null && leaving != drView) {
            if (!loaded && !animated && drView.view.getParent() == null)
                view.addView(drView.view, 0);
            // Posted: the caller may still use the leaving view once this returns.
            view.post(() -> leaving.quit(quitAnimated, null));
        }
        if (loaded)
            run(task);
        else
            drView.show(animated, finished -> run(task));
    }

    /**
     * Shows drView over the current view, which stays loaded and comes back when drView is left.
     */
    public void showViewOver(DRView drView, boolean animated, boolean quitAnimated, Interfaces.TaskNoParamNoReturn task) {
        views.add(drView);
        currentView = drView;
        invalidateOptionsMenu();
        drView.show(animated, finished -> run(task));
    }

    private static void run(Interfaces.TaskNoParamNoReturn task) {
        if (task != null)
            task.run();
    }

    protected DRView getActivityActionListener() {
        return currentView;
    }

    /**
     * The current view handles back first; when it returns true (leave) the view it was shown
     * over comes back, or the activity closes when there is none.
     */
    @Override
    public void onBackPressed() {
        if (currentView == null || currentView.onBackPressed()) {
            if (views.size() > 1)
                showView(views.get(views.size() - 2), false, true, null);
            else
                super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (currentView != null)
            currentView.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentView != null)
            currentView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentView != null)
            currentView.onResume();
    }

    @Override
    public void onDestroy() {
        for (DRView drView : views)
            drView.unload();
        views.clear();
        currentView = null;
        super.onDestroy();
    }

    //endregion

    //region Screen and window

    /**
     * Wakes the device and shows the activity over the lock screen, so the driver sees what
     * arrived.
     */
    public void unlockScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    public void setPortraitMode() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void unlockOrientationMode() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * adjust: the window is resized for the soft keyboard; otherwise it is panned.
     */
    public void setAdjustMode(boolean adjust) {
        getWindow().setSoftInputMode(adjust ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public void dismissKeyBoard() {
        View focus = getCurrentFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                (focus != null ? focus : getWindow().getDecorView()).getWindowToken(), 0);
    }

    public int getRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    public boolean isTablet() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Asks for the permissions the app works with (location, phone calls) that are not granted yet.
     */
    public void requestPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
    }

    //endregion

    /**
     * The server's clock, which the rates depend on; the device keeps the same time.
     */
    public static long getServerTime() {
        return System.currentTimeMillis();
    }

    /**
     * An alert pushed by the company: it is shown once, and its stored id is cleared so that the
     * next resume does not show it again.
     */
    public void onAlertReceived(int alertId) {
        Preferences.saveValue(this, "ALERT", "0");
        uiManager.showAlert("Aviso", "Tienes una nueva alerta de la empresa. Comunícate con ella para más información.");
    }
}
