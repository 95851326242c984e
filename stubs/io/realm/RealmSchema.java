// Stand-in for the Realm database library (io.realm): the classes of a store during a migration.
package io.realm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class RealmSchema {

    private final Map<String, JSONObject> schema;
    private final Map<String, JSONArray> rows;

    RealmSchema(Map<String, JSONObject> schema, Map<String, JSONArray> rows) {
        this.schema = schema;
        this.rows = rows;
    }

    public boolean contains(String className) {
        return schema.containsKey(className);
    }

    /**
     * An existing class is replaced here, where Realm throws IllegalArgumentException.
     */
    public RealmObjectSchema create(String className) {
        JSONObject s = new JSONObject();
        Realm.put(s, "fields", new JSONObject());
        schema.put(className, s);
        return get(className);
    }

    public RealmObjectSchema get(String className) {
        if (!contains(className)) return null;
        rows.putIfAbsent(className, new JSONArray());
        return new RealmObjectSchema(className, schema.get(className), rows.get(className));
    }
}
