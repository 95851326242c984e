// Stand-in for the Realm database library (io.realm): one class of a store and its rows during a migration.
package io.realm;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    final String name;
    final JSONObject fields;
    private final JSONObject schema;
    private final JSONArray rows;

    RealmObjectSchema(String name, JSONObject schema, JSONArray rows) {
        this.name = name;
        this.schema = schema;
        this.fields = schema.optJSONObject("fields");
        this.rows = rows;
    }

    public RealmObjectSchema addField(String field, Class<?> type) {
        return addField(field, type.getSimpleName(), JSONObject.NULL);
    }

    public RealmObjectSchema addRealmListField(String field, RealmObjectSchema elementSchema) {
        return addField(field, "list:" + elementSchema.name, null);
    }

    // Adds the field to the schema and to every row, with the given value or else a new empty list.
    private RealmObjectSchema addField(String field, String type, Object value) {
        Realm.put(fields, field, type);
        for (int i = 0; i < rows.length(); i++) Realm.put(rows.optJSONObject(i), field, value == null ? new JSONArray() : value);
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String field) {
        Realm.put(schema, "primaryKey", field);
        return this;
    }

    public boolean hasField(String field) {
        return fields.has(field);
    }

    public RealmObjectSchema transform(Function function) {
        for (int i = 0; i < rows.length(); i++) function.apply(new DynamicRealmObject(rows.optJSONObject(i), this));
        return this;
    }
}
