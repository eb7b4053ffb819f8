/*
 * Stand-in for the Realm database (io.realm). The served Realm AAR loads a native library built
 * for Android's libc only, and its API no longer has findAllSorted, so it cannot run under
 * Robolectric. This is a small in-memory replacement with only the members the app calls, doing
 * the real work: objects stored by primary key (linked objects and lists too), queries, live
 * results whose change listeners run on the looper they were added on, one write transaction at a
 * time, copyFromRealm and delete. Realm.init starts an empty database, as a fresh install does.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    static final List<RealmResults<?>> observed = new CopyOnWriteArrayList<>();
    static volatile int version;

    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        store = new HashMap<>();
        observed.clear();
        version++;
    }

    /**
     * Returns a new Realm on every call, unlike the real library, which hands back one
     * reference-counted instance per thread; here closing one instance leaves the others open.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public <E extends RealmObject> RealmQuery<E> where(final Class<E> clazz) {
        return new RealmQuery<>(this, new RealmQuery.Source<E>() {
            @Override
            public List<E> get() {
                return stored(clazz);
            }
        });
    }

    /**
     * Nesting is allowed here because the lock is reentrant, whereas Realm throws
     * IllegalStateException when a write transaction is already open.
     */
    public void beginTransaction() {
        WRITE_LOCK.lock();
    }

    public void commitTransaction() {
        version++;
        if (WRITE_LOCK.isHeldByCurrentThread()) WRITE_LOCK.unlock();
        for (RealmResults<?> results : observed) {
            // Results of a closed Realm lose their listeners, as with the real library.
            if (results.isValid()) results.postChange();
            else observed.remove(results);
        }
    }

    /**
     * If the transaction throws, the writes it already made stay in the store and no listener is
     * told; the real executeTransaction cancels the transaction and rolls them back.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            WRITE_LOCK.unlock();
            throw e;
        }
        commitTransaction();
    }

    /**
     * Unlike Realm, there is no check for an open write transaction, a null object or a primary
     * key: null comes back as null, and a class without a key gets a new row on every call.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store(object);
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) managed.add(store(object));
        return managed;
    }

    /**
     * Realm throws for objects that are not managed and valid; this copies any object given.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copy(object));
        return copies;
    }

    @SuppressWarnings("unchecked")
    static synchronized <E> List<E> stored(Class<E> clazz) {
        List<RealmObject> objects = store.get(clazz);
        return objects == null ? new ArrayList<E>() : new ArrayList<>((List<E>) objects);
    }

    static synchronized void delete(List<? extends RealmObject> objects) {
        for (RealmObject object : objects) {
            List<RealmObject> table = store.get(object.getClass());
            if (table != null && table.remove(object)) {
                object.deleted = true;
                object.managed = false;
            }
        }
        // Deleted objects leave every list that linked to them.
        for (List<RealmObject> table : store.values()) {
            for (RealmObject owner : table) {
                for (Field field : fields(owner.getClass())) {
                    Object value = read(field, owner);
                    if (value instanceof RealmList) ((RealmList<?>) value).removeAll(objects);
                }
            }
        }
        version++;
    }

    @SuppressWarnings("unchecked")
    private static synchronized <E extends RealmObject> E store(E object) {
        if (object == null || object.managed) return object;
        Class<E> clazz = (Class<E>) object.getClass();
        List<RealmObject> table = store.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            store.put(clazz, table);
        }
        E target = null;
        Field key = primaryKey(clazz);
        if (key != null) {
            Object id = read(key, object);
            for (RealmObject candidate : table) {
                if (id != null && id.equals(read(key, candidate))) target = (E) candidate;
            }
        }
        if (target == null) {
            target = newInstance(clazz);
            target.managed = true;
            table.add(target);
        }
        for (Field field : fields(clazz)) {
            Object value = read(field, object);
            if (value instanceof RealmObject) {
                value = store((RealmObject) value);
            } else if (value instanceof RealmList || (value == null && field.getType() == RealmList.class)) {
                RealmList<RealmObject> list = new RealmList<>();
                if (value != null) {
                    for (Object element : (RealmList<?>) value) list.add(store((RealmObject) element));
                }
                value = list;
            }
            write(field, target, value);
        }
        return target;
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E object) {
        E copy = newInstance((Class<E>) object.getClass());
        for (Field field : fields(object.getClass())) {
            Object value = read(field, object);
            if (value instanceof RealmObject) {
                value = copy((RealmObject) value);
            } else if (value instanceof RealmList) {
                RealmList<RealmObject> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) list.add(copy((RealmObject) element));
                value = list;
            }
            write(field, copy, value);
        }
        return copy;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    static Object read(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object read(String fieldName, Object owner) {
        for (Field field : fields(owner.getClass())) {
            if (field.getName().equals(fieldName)) return read(field, owner);
        }
        throw new IllegalArgumentException("Field not found: " + fieldName);
    }

    private static void write(Field field, Object owner, Object value) {
        try {
            field.set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
