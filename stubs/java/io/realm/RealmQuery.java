/* Stand-in for Realm's query (see io.realm.Realm in this folder): equality filters and a sort. */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    interface Source<E> {
        List<E> get();
    }

    private final Realm realm;
    private final Source<E> source;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private String sortField;
    private Sort sortOrder = Sort.ASCENDING;

    RealmQuery(Realm realm, Source<E> source) {
        this.realm = realm;
        this.source = source;
    }

    private RealmQuery<E> filter(String field, Object value) {
        fields.add(field);
        values.add(value);
        return this;
    }

    /**
     * Field names are checked only when the query runs, and only against direct fields: a linked
     * path such as "owner.name", which Realm accepts, throws IllegalArgumentException here once an
     * object is stored. Realm also rejects unknown names as soon as the filter is added.
     */
    public RealmQuery<E> equalTo(String field, String value) {
        return filter(field, value);
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return filter(field, value);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return filter(field, value);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return filter(field, value);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        this.sortField = field;
        this.sortOrder = order;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this);
    }

    public RealmResults<E> findAllSorted(String field, Sort order) {
        return sort(field, order).findAll();
    }

    public E findFirst() {
        List<E> found = evaluate();
        return found.isEmpty() ? null : found.get(0);
    }

    List<E> evaluate() {
        List<E> found = new ArrayList<>();
        for (E object : source.get()) {
            boolean matches = true;
            for (int i = 0; i < fields.size() && matches; i++) {
                matches = same(Realm.read(fields.get(i), object), values.get(i));
            }
            if (matches) found.add(object);
        }
        if (sortField != null) {
            Comparator<E> comparator = new Comparator<E>() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public int compare(E a, E b) {
                    Comparable x = (Comparable) Realm.read(sortField, a);
                    Comparable y = (Comparable) Realm.read(sortField, b);
                    if (x == null || y == null) return x == y ? 0 : (x == null ? -1 : 1);
                    return x.compareTo(y);
                }
            };
            Collections.sort(found, sortOrder == Sort.ASCENDING ? comparator : Collections.reverseOrder(comparator));
        }
        return found;
    }

    private static boolean same(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number) {
            return ((Number) stored).longValue() == ((Number) wanted).longValue();
        }
        return stored == null ? wanted == null : stored.equals(wanted);
    }
}
