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
    public abstract int getCount2();

    /**
     * Default pages take the full pager size; override to show fractions of pages.
     */
    public float getPageWidth(int position) {
        return 1F;
    }

    public float getItemWidth(int position) {
        return 1F;
    }

    public abstract boolean isViewFromObject2(
            View paramTargetViewVo, Object paramClassVo);

    public void startUpdateView(View paramTargetViewVo) {
    }

    /**
     * Subclasses must override this and destroyView; the defaults throw so a missing override
     * fails on first use.
     */
    public Object instantiateView(View paramTargetViewVo, int paramInt) {
        throw new UnsupportedOperationException(
                "Required method instantiateItem was not overridden");
    }

    public void destroyView(View paramTargetViewVo, int paramInt,
                            Object object) {
        throw new UnsupportedOperationException(
                "Required method destroyItem was not overridden");
    }

    public void setPrimaryView(View paramTargetViewVo, int paramInt,
                               Object object) {
    }

    public void finishUpdateView(View paramTargetViewVo) {
    }

    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable paramFragmentStatusVo,
                             ClassLoader paramClassLoader) {
    }

    /**
     * Returns -1 by default; what the pager does with this value is decided by the pager.
     */
    public int getItemPosition(Object paramClassVo) {
        return -1;
    }

    /**
     * Package-private so only the pager in this package can attach observers.
     */
    void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * Each ViewGroup method forwards to its View counterpart, so subclasses override the
     * View-based methods only.
     */
    public void startUpdate(ViewGroup paramViewGroup) {
        startUpdateView((View) paramViewGroup);
    }

    public Object instantiateItem2(ViewGroup paramViewGroup, int paramInt) {
        return instantiateView((View) paramViewGroup, paramInt);
    }

    public void destroyItem2(ViewGroup paramViewGroup, int paramInt,
                             Object object) {
        destroyView((View) paramViewGroup, paramInt, object);
    }

    public void setPrimaryItem(ViewGroup paramViewGroup, int paramInt,
                               Object object) {
        setPrimaryView((View) paramViewGroup, paramInt, object);
    }

    public void finishUpdate(ViewGroup paramViewGroup) {
        finishUpdateView((View) paramViewGroup);
    }
}
