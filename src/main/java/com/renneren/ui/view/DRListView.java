/*
 * Builds a whole screen in code: a white vertical layout with a toolbar on top, whose navigation
 * click calls onBackPressed. Below it, a frame fills the height left and holds the list and a
 * hidden, centred progress bar. Owners set the rows through setObjects and setReverse. These write
 * straight into the nested adapter's private fields and then call notifyDataSetChanged so the list
 * redraws.
 */
package com.renneren.ui.view;

import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.renneren.ui.DRActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen with a title bar and a list whose rows the adapter fills; back returns to the view
 * given.
 */
public class DRListView extends DRView {

    /**
     * Rows of the list: each one is the layout given, filled by setView.
     */
    public static abstract class DRAdapter<T> extends BaseAdapter {

        private final DRActivity drActivity;
        private final int layout;
        private List<T> objects = new ArrayList<>();
        /**
         * Read only by getItem, so it changes the order of the rows and not their number.
         */
        private boolean reverse;

        public DRAdapter(DRActivity drActivity, int layout) {
            this.drActivity = drActivity;
            this.layout = layout;
        }

        public abstract void setView(View view, T object);

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public T getItem(int position) {
            // Mirrors the index when reversed: with 3 objects, position 0 reads index 2 and
            // position 2 reads index 0.
            return objects.get(reverse ? objects.size() - 1 - position : position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is filled again as it is. A new row is inflated against parent for
            // its layout params but not attached, because the ListView adds it itself.
            View row = convertView != null ? convertView : drActivity.getLayoutInflater().inflate(layout, parent, false);
            setView(row, getItem(position));
            return row;
        }
    }

    private final DRAdapter adapter;
    private final DRView viewToGoBack;
    private final Toolbar toolbar;
    private final ProgressBar progressBar;

    public DRListView(DRActivity drActivity, ViewGroup parentView, DRAdapter adapter, DRView viewToGoBack) {
        super(drActivity, parentView, new LinearLayout(drActivity));
        this.adapter = adapter;
        this.viewToGoBack = viewToGoBack;

        LinearLayout layout = (LinearLayout) view;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // A clickable layout consumes taps on its empty areas, so they do not reach the views
        // beneath it in the parent.
        layout.setClickable(true);

        toolbar = Views.toolbar(drActivity, "", v -> onBackPressed());
        layout.addView(toolbar);

        FrameLayout content = new FrameLayout(drActivity);
        ListView listView = new ListView(drActivity);
        listView.setAdapter(adapter);
        content.addView(listView);
        progressBar = new ProgressBar(drActivity);
        progressBar.setVisibility(View.GONE);
        // It is added after the list, so the frame draws it over the rows, centred.
        content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Height 0 with weight 1 gives the frame all the height the toolbar leaves.
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    public void loading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("unchecked")
    public void setObjects(List objects) {
        // A null list becomes an empty one, so getCount and getItem never meet null.
        adapter.objects = objects != null ? objects : new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    /**
     * reverse: the rows show the objects last first.
     */
    public void setReverse(boolean reverse) {
        adapter.reverse = reverse;
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onBackPressed() {
        // It goes back itself, so it returns false to keep the activity from leaving this view
        // again.
        drActivity.showView(viewToGoBack, false, true, null);
        return false;
    }
}
