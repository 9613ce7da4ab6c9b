package com.renneren.ui.view;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.renneren.ui.DRActivity;
import com.renneren.ui.UIManager;

/**
 * A screen, or a part of one, shown in a parent view. Its layout is inflated when it is built and
 * goes into the parent when it is shown. Lifecycle: viewWillLoad (in the parent, before it shows),
 * viewDidLoad (shown and laid out), viewDidUnload (taken out of the parent).
 */
public class DRView {

    private static final int ANIMATION_DURATION = 300;

    public View view;
    protected DRActivity drActivity;
    protected ViewGroup parentView;

    /** The pending viewDidLoad of a view shown without animation. */
    private Runnable loading;

    public DRView(DRActivity drActivity, ViewGroup parentView, int layout) {
        this(drActivity, parentView, drActivity.getLayoutInflater().inflate(layout, parentView, false));
    }

    /**
     * For the views the framework builds in code.
     */
    protected DRView(DRActivity drActivity, ViewGroup parentView, View view) {
        this.drActivity = drActivity;
        this.parentView = parentView;
        this.view = view;
        if (view.getLayoutParams() == null)
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public <T extends View> T findViewById(int id) {
        return view.findViewById(id);
    }

    /**
     * Puts the view into its parent (on top) and loads it; animated slides it in from the right.
     * delegate runs after viewDidLoad.
     */
    public void show(final boolean animated, final UIManager.UIManagerAnimationDelegate delegate) {
        if (view.getParent() == null)
            parentView.addView(view);
        viewWillLoad();
        if (animated) {
            view.setTranslationX(parentView.getWidth());
            drActivity.uiManager.translate(view, ANIMATION_DURATION, 0, 0, finished -> didLoad(true, delegate));
        } else {
            view.setTranslationX(0);
            // Posted so that it runs after the layout pass: the views read their sizes there.
            loading = () -> didLoad(false, delegate);
            view.post(loading);
        }
    }

    private void didLoad(boolean animated, UIManager.UIManagerAnimationDelegate delegate) {
        loading = null;
        viewDidLoad();
        if (delegate != null)
            delegate.onAnimationFinished(animated);
    }

    /**
     * Takes the view out of its parent (animated slides it out to the right first) and unloads it;
     * then delegate runs.
     */
    public void quit(boolean animated, final UIManager.UIManagerAnimationDelegate delegate) {
        if (animated && view.getParent() != null) {
            drActivity.uiManager.translate(view, ANIMATION_DURATION, view.getWidth(), 0, finished -> {
                unload();
                if (delegate != null)
                    delegate.onAnimationFinished(finished);
            });
        } else {
            unload();
            if (delegate != null)
                delegate.onAnimationFinished(false);
        }
    }

    /**
     * Takes the view out of its parent at once; viewDidUnload runs if it was in it.
     */
    public void unload() {
        if (loading != null) {
            view.removeCallbacks(loading);
            loading = null;
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            viewDidUnload();
        }
    }

    protected void viewWillLoad() {
    }

    protected void viewDidLoad() {
    }

    protected void viewDidUnload() {
    }

    public void onResume() {
    }

    /**
     * Back pressed while this view is shown. Returns whether to leave it: the activity then goes
     * back to the view this one was shown over, or closes.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * The activity's options menu, already inflated, while this view is shown.
     */
    public void onCreateOptionsMenu(Menu menu) {
    }

    public void onOptionsItemSelected(int id) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
