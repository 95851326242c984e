// Stand-in for the Realm database library (io.realm): the list of objects a query found.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final Realm realm;

    RealmResults(Realm realm, Collection<E> items) {
        super(items);
        this.realm = realm;
    }

    public RealmResults<E> sort(String field, Sort order) {
        RealmResults<E> sorted = new RealmResults<>(realm, this);
        sorted.sort(RealmQuery.comparator(field, order));
        return sorted;
    }

    public void deleteAllFromRealm() {
        for (E e : this) realm.delete(e);
        clear();
    }
}
