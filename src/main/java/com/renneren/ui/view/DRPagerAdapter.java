/*
 * Serves a fixed list of DRViews as the pages of a ViewPager. instantiateItem adds a page's view
 * to the container and returns the DRView itself as the page's key. isViewFromObject matches that
 * key back to its view, and destroyItem takes the view out again.
 */
package com.renneren.ui.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.renneren.ui.DRActivity;

import java.util.List;

/**
 * Pages of a ViewPager, each one a DRView whose view is the page (the activity is not needed to
 * build them).
 */
public class DRPagerAdapter<T extends DRView> extends PagerAdapter {

    private final List<T> views;

    public DRPagerAdapter(DRActivity drActivity, List<T> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    public int getIndexOf(T drView) {
        // -1 when drView is not one of the pages.
        return views.indexOf(drView);
    }

    public T getViewAtIndex(int index) {
        return views.get(index);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T page = views.get(position);
        container.addView(page.view);
        // The DRView, not its view, is the key the pager later hands to destroyItem and
        // isViewFromObject.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((DRView) object).view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((DRView) object).view == view;
    }
}
