/* Stand-in for Realm's list field (see io.realm.Realm in this folder). */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmList<E extends RealmObject> extends ArrayList<E> {
    public RealmQuery<E> where() {
        return new RealmQuery<>(null, new RealmQuery.Source<E>() {
            @Override
            public List<E> get() {
                return new ArrayList<>(RealmList.this);
            }
        });
    }
}
