/*
 * Feeds a ViewPager from Realm query results. The page count and items are read from the held
 * results, and a listener on those results calls notifyDataSetChanged so the pages refresh when
 * the data changes. setPagerData swaps the results and moves the listener from the old results to
 * the new ones. Null or invalid results count as empty.
 */
package kz.melrano.ar.Helpers;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import io.realm.RealmChangeListener;
import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * Pager adapter backed by Realm results, refreshed when the data changes
 *
 * @param <T> Entity type of data response
 */
public abstract class RealmPagerAdapter<T extends RealmObject> extends PagerAdapter {

    private RealmResults<T> pagerItems;
    private RealmChangeListener pagerChangeListener;

    public RealmPagerAdapter() {
    }

    public RealmPagerAdapter(RealmResults<T> data){
        this.setPagerData(data);
    }

    public void setPagerData(RealmResults<T> data) {
        if (this.pagerChangeListener == null) {
            this.pagerChangeListener = new RealmChangeListener() {
                @Override
                public void onChange(Object o) {
                    RealmPagerAdapter.this.notifyDataSetChanged();
                }
            };
        }

        // Removes every listener on the old results, including ones added elsewhere, before
        // replacing them; this is skipped when the old results are null or invalid.
        if (isDataValid()) {
            this.pagerItems.removeAllChangeListeners();
        }
        this.pagerItems = data;
        if (this.pagerItems != null) {
            this.pagerItems.addChangeListener(this.pagerChangeListener);
        }
    }

    /**
     * Affects only later setPagerData calls; results already held keep the listener registered
     * earlier.
     */
    public void setPagerChangeListener(RealmChangeListener pagerChangeListener) {
        this.pagerChangeListener = pagerChangeListener;
    }

    public T getItem(int position) {
        return (isDataValid() ? pagerItems.get(position) : null);
    }

    @Override
    public int getCount() {
        return (isDataValid() ? pagerItems.size() : 0);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    protected boolean isDataValid() {
        return (pagerItems != null) && pagerItems.isValid();
    }

    public RealmResults<T> getPagerData() {
        return pagerItems;
    }

    public void clearListeners() {
        if (isDataValid()) pagerItems.removeAllChangeListeners();
    }

}
