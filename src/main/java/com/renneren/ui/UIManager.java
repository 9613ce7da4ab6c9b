/*
 * Builds the activity's dialogs, a dimmed overlay with a progress spinner and optional caption
 * that blocks touches while visible, and thin wrappers over ViewPropertyAnimator. lockScreen,
 * setLoadingText and unlockScreen share the one overlay. It is created on first use and added over
 * android.R.id.content, so it sits above the content the activity set. The animation helpers
 * report their end through UIManagerAnimationDelegate.
 */
package com.renneren.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The activity's alerts, its loading overlay (lockScreen) and the animations of its views.
 */
public class UIManager {

    public interface UIManagerAnimationDelegate {
        /**
         * finished is false when the animation was cancelled or did not run.
         */
        void onAnimationFinished(boolean finished);
    }

    /**
     * Context for the dialogs and views, and the owner of the content view that the overlay joins.
     */
    private final DRActivity drActivity;
    private FrameLayout loadingView;
    private TextView loadingTextView;

    public UIManager(DRActivity drActivity) {
        this.drActivity = drActivity;
    }

    //region Alerts

    public void showAlert(String title, String message) {
        // A single "Aceptar" button whose null listener just dismisses the dialog.
        alert(title, message).setPositiveButton("Aceptar", null).show();
    }

    public void showAlert(String title, String message, String button, DialogInterface.OnClickListener listener) {
        alert(title, message).setPositiveButton(button, listener).show();
    }

    public void showAlert(String title, String message, String button, DialogInterface.OnClickListener listener,
                          String secondButton, DialogInterface.OnClickListener secondListener) {
        alert(title, message).setPositiveButton(button, listener).setNegativeButton(secondButton, secondListener).show();
    }

    private AlertDialog.Builder alert(String title, String message) {
        return new AlertDialog.Builder(drActivity).setTitle(title).setMessage(message);
    }

    //endregion

    //region Loading overlay

    /**
     * Covers the screen with a progress overlay that takes every touch until unlockScreen.
     */
    public void lockScreen(boolean animated) {
        View loading = loadingView();
        // Raised on every call, so views added to the content after the overlay was created do not
        // end up above it.
        loading.bringToFront();
        // A second lockScreen while the overlay is already visible only raises it again; it does
        // not restart the fade.
        if (loading.getVisibility() != View.VISIBLE) {
            loading.setVisibility(View.VISIBLE);
            // Without animation the alpha is set to 1, so a partial alpha left by an interrupted
            // fade does not stay.
            loading.setAlpha(animated ? 0 : 1);
            if (animated)
                alpha(loading, 200, 1, null);
        }
    }

    /**
     * The text under the overlay's progress; an empty text shows none.
     */
    public void setLoadingText(String text) {
        // Built first, because loadingTextView exists only once the overlay does.
        loadingView();
        loadingTextView.setText(text);
        loadingTextView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void unlockScreen() {
        if (loadingView != null) {
            // Stops a fade-in that is still running, so it does not go on animating the hidden
            // overlay.
            loadingView.animate().cancel();
            loadingView.setVisibility(View.GONE);
            // Clears the caption so the next lockScreen starts without the previous text.
            setLoadingText("");
        }
    }

    private View loadingView() {
        if (loadingView == null) {
            // 16 dp converted to pixels: at density 2.0 this is 32 px.
            int padding = Math.round(16 * drActivity.getResources().getDisplayMetrics().density);
            LinearLayout box = new LinearLayout(drActivity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER_HORIZONTAL);
            box.setPadding(padding, padding, padding, padding);
            box.addView(new ProgressBar(drActivity));
            loadingTextView = new TextView(drActivity);
            loadingTextView.setTextColor(Color.WHITE);
            loadingTextView.setGravity(Gravity.CENTER);
            loadingTextView.setPadding(0, padding, 0, 0);
            loadingTextView.setVisibility(View.GONE);
            box.addView(loadingTextView);

            loadingView = new FrameLayout(drActivity);
            loadingView.setBackgroundColor(0x99000000);
            // Clickable so touches stop here and never reach the views beneath.
            loadingView.setClickable(true);
            // Hidden until lockScreen shows it, so creating it (for example from setLoadingText)
            // does not cover the screen.
            loadingView.setVisibility(View.GONE);
            loadingView.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ((ViewGroup) drActivity.findViewById(android.R.id.content)).addView(loadingView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return loadingView;
    }

    //endregion

    //region Animations (durations in ms)

    public void alpha(View view, int duration, float alpha, UIManagerAnimationDelegate delegate) {
        run(view.animate().alpha(alpha), duration, delegate);
    }

    /**
     * Moves view to the translation (x, y) from its place in the layout.
     */
    public void translate(View view, int duration, float x, float y, UIManagerAnimationDelegate delegate) {
        run(view.animate().translationX(x).translationY(y), duration, delegate);
    }

    public void translateY(View view, int duration, float y, UIManagerAnimationDelegate delegate) {
        run(view.animate().translationY(y), duration, delegate);
    }

    /**
     * A view's animator keeps its listener for later animations, so it is set (or cleared) every
     * time.
     */
    private static void run(ViewPropertyAnimator animator, int duration, final UIManagerAnimationDelegate delegate) {
        // onAnimationEnd also fires after a cancel, so the cancelled flag, not the end callback
        // itself, decides the result; a new listener per run starts each animation with the flag
        // false.
        animator.setDuration(duration).setListener(delegate == null ? null : new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                delegate.onAnimationFinished(!cancelled);
            }
        });
    }

    //endregion
}
