// Stand-in for the Realm database library (io.realm): base class of the model classes.
package io.realm;

public abstract class RealmObject {

    Realm realm;
    // A deleted object is no longer valid and can't be stored again.
    boolean deleted;

    public final void deleteFromRealm() {
        if (realm == null) throw new IllegalStateException("Object is not stored in a Realm");
        realm.delete(this);
    }
}
