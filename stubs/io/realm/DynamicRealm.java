// Stand-in for the Realm database library (io.realm): untyped access to the stored rows during a migration.
package io.realm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(Map<String, JSONObject> schema, Map<String, JSONArray> rows) {
        this.schema = new RealmSchema(schema, rows);
    }

    public RealmSchema getSchema() {
        return schema;
    }

    // A new row that is stored only where it is put, e.g. into a list field with setList.
    public DynamicRealmObject createObject(String className) {
        return new DynamicRealmObject(new JSONObject(), schema.get(className));
    }
}
