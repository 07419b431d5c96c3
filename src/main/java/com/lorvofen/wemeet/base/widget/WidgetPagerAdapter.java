/*
 * Declares what a pager needs from its page source and maps the ViewGroup-typed callbacks onto
 * View-typed hooks. startUpdate, instantiateItem, destroyItem, setPrimaryItem and finishUpdate
 * each forward their arguments to the matching ...View method. Subclasses must implement getCount
 * and isViewFromObject. They must also override instantiateView and destroyView, whose defaults
 * throw. Observers are held in a DataSetObservable and added or removed only through the
 * package-private register and unregister methods.
 */
package com.lorvofen.wemeet.base.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base adapter that supplies pages to a pager view.
 */
public abstract class WidgetPagerAdapter {
    // observers notified of data set changes
    private DataSetObservable observable = new DataSetObservable();

    public WidgetPagerAdapter() {
    }

    // override methods for adapter
    public abstract int getCount();

    /**
     * Returns 1F for every position unless a subclass overrides it. getItemWidth has the same
     * default.
     */
    public float getPageWidth(int position) {
        return 1F;
    }

    public float getItemWidth(int position) {
        return 1F;
    }

    public abstract boolean isViewFromObject(
            View view, Object object);

    public void startUpdateView(View container) {
    }

    /**
     * Throws instead of returning null, so a subclass that forgets to supply pages fails on the
     * first page request.
     */
    public Object instantiateView(View container, int position) {
        throw new UnsupportedOperationException(
                "Required method instantiateItem was not overridden");
    }

    /**
     * Throws like instantiateView, so subclasses must override both of these methods to take part
     * in paging.
     */
    public void destroyView(View container, int position,
                            Object object) {
        throw new UnsupportedOperationException(
                "Required method destroyItem was not overridden");
    }

    public void setPrimaryView(View container, int position,
                               Object object) {
    }

    public void finishUpdateView(View container) {
    }

    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state,
                             ClassLoader loader) {
    }

    /**
     * Returns -1 for any object unless a subclass overrides it.
     */
    public int getItemPosition(Object object) {
        return -1;
    }

    /**
     * Package-private, so only classes in this package can attach or detach observers.
     */
    void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    public void startUpdate(ViewGroup container) {
        startUpdateView(container);
    }

    /**
     * A ViewGroup is a View, so the container passes straight through to the View-typed hook.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateView(container, position);
    }

    public void destroyItem(ViewGroup container, int position,
                             Object object) {
        destroyView(container, position, object);
    }

    public void setPrimaryItem(ViewGroup container, int position,
                               Object object) {
        setPrimaryView(container, position, object);
    }

    public void finishUpdate(ViewGroup container) {
        finishUpdateView(container);
    }
}
