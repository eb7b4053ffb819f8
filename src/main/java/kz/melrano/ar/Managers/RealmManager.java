package kz.melrano.ar.Managers;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.List;

/**
 * Opens the app's Realm and stores, loads and deletes its objects. Callers close the Realm they get.
 */
public class RealmManager {

    public static Realm getRealmAccess(Context context) {
        return Realm.getDefaultInstance();
    }

    /**
     * Objects with a primary key already stored are updated in place.
     */
    public static <T extends RealmObject> void storeObjectsIntoRealm(List<T> objects, Realm realm) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(objects);
        realm.commitTransaction();
    }

    /**
     * With ownTransaction the store runs in a transaction of its own; otherwise the caller's
     * transaction must be open.
     */
    public static <T extends RealmObject> void storeObjectIntoRealm(T object, Realm realm, boolean ownTransaction) {
        if (ownTransaction) realm.beginTransaction();
        realm.copyToRealmOrUpdate(object);
        if (ownTransaction) realm.commitTransaction();
    }

    public static <T extends RealmObject> RealmResults<T> loadObjectsFromRealm(Class<T> objectClass, Realm realm) {
        return realm.where(objectClass).findAll();
    }

    public static <T extends RealmObject> void deleteMatchesFromRealm(RealmResults<T> matches, Realm realm) {
        realm.beginTransaction();
        matches.deleteAllFromRealm();
        realm.commitTransaction();
    }
}
