// Stand-in for the Realm database library (io.realm): base class of the model classes.
package io.realm;

public abstract class RealmObject {

    Realm realm;

    public final void deleteFromRealm() {
        if (realm == null) throw new IllegalStateException("Object is not stored in a Realm");
        realm.delete(this);
    }
}
