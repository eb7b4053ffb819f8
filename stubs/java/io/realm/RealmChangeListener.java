/* Stand-in for Realm's change listener (see io.realm.Realm in this folder). */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
