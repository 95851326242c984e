// Stand-in for the Realm database library (io.realm): a list field of a model class, stored as nested rows.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
