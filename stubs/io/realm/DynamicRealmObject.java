// Stand-in for the Realm database library (io.realm): one untyped row during a migration.
package io.realm;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicRealmObject {

    final JSONObject row;
    private final RealmObjectSchema schema;

    DynamicRealmObject(JSONObject row, RealmObjectSchema schema) {
        this.row = row;
        this.schema = schema;
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String field) {
        // An unknown field reads as null here, where Realm throws IllegalArgumentException.
        Object v = row.opt(field);
        if (v == JSONObject.NULL) return null;
        return (E) Realm.convert(v, schema == null ? null : schema.fields.optString(field));
    }

    public void set(String field, Object value) {
        Realm.put(row, field, value);
    }

    public void setList(String field, RealmList<DynamicRealmObject> list) {
        JSONArray array = new JSONArray();
        for (DynamicRealmObject o : list) array.put(o.row);
        Realm.put(row, field, array);
    }
}
