/*
 * Stand-in for Realm's model base class (see io.realm.Realm in this folder). A stored object is
 * "managed": queries hand out that very instance, so its setters change the stored data. It is
 * invalid once deleted. Fields are transient so Gson leaves them alone.
 */
package io.realm;

public abstract class RealmObject {
    transient boolean managed;
    transient boolean deleted;

    public final boolean isValid() {
        return !deleted;
    }
}
