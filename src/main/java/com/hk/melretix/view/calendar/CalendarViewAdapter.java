package com.hk.melretix.view.calendar;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages over a few reused views: page n shows views[n % views.length]. The range is 997 pages so
 * that page 498 sits in its middle.
 */
public class CalendarViewAdapter<V extends View> extends PagerAdapter {

    /**
     * Must not be empty: every page takes its view by the modulo below, which throws on a zero
     * length.
     */
    private V[] views;

    public CalendarViewAdapter(V[] views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return 997;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages n and n + views.length share one view, so it is taken out of its old parent before
        // being added here.
        V view = views[position % views.length];
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is reused by another page; instantiateItem moves it.
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so identity is the match.
        return view == object;
    }

    public V[] getAllItems() {
        return views;
    }
}
