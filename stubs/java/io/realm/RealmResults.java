/*
 * Stand-in for Realm's live results (see io.realm.Realm in this folder). Without change listeners
 * they show what is stored now. With listeners they show a commit on their own thread at once, and
 * another thread's commit only when its change runs on the looper they were added on, just before
 * the listeners; a write still under way there is waited for, so it is never seen half done.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final RealmQuery<E> query;
    private final List<RealmChangeListener> listeners = new ArrayList<>();
    private Handler handler;
    private List<E> rows;
    private int rowsVersion = -1;
    private volatile int shownVersion;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    private synchronized List<E> rows() {
        int wanted = listeners.isEmpty() ? Realm.version : shownVersion;
        if (rows == null || rowsVersion != wanted) {
            rowsVersion = wanted;
            rows = query.evaluate();
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public boolean isValid() {
        return realm == null || !realm.isClosed();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, new RealmQuery.Source<E>() {
            @Override
            public List<E> get() {
                return new ArrayList<>(rows());
            }
        });
    }

    public Number max(String field) {
        Number max = null;
        for (E object : rows()) {
            Number value = (Number) Realm.read(field, object);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) max = value;
        }
        return max;
    }

    public boolean deleteAllFromRealm() {
        List<E> found = new ArrayList<>(rows());
        Realm.delete(found);
        return !found.isEmpty();
    }

    public void addChangeListener(RealmChangeListener listener) {
        if (handler == null) {
            Looper looper = Looper.myLooper();
            handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        }
        if (listeners.isEmpty()) shownVersion = Realm.version;
        listeners.add(listener);
        if (!Realm.observed.contains(this)) Realm.observed.add(this);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        Realm.observed.remove(this);
    }

    @SuppressWarnings("unchecked")
    void postChange() {
        if (handler.getLooper().isCurrentThread()) shownVersion = Realm.version;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isValid()) return;
                Realm.WRITE_LOCK.lock();
                try {
                    shownVersion = Realm.version;
                    rows();
                } finally {
                    Realm.WRITE_LOCK.unlock();
                }
                for (RealmChangeListener listener : new ArrayList<>(listeners)) listener.onChange(RealmResults.this);
            }
        });
    }

    @Override
    public boolean equals(Object other) {
        return this == other;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
