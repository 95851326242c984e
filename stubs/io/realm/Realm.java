// Stand-in for the Realm database library (io.realm): an in-memory object store persisted to one JSON file.
// File format (<filesDir>/default.realm):
// {"version": n, "schema": {Class: {"fields": {name: type}, "primaryKey": name}}, "data": {Class: [{field: value}, ...]}}
// Types are "String", "Integer", "int", "Long", "long", "Boolean", "boolean" or "list:Element" (a nested array of rows).
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    static File filesDir;
    private static RealmConfiguration defaultConfig;
    private static Realm defaultInstance;

    private final RealmConfiguration config;
    private final Map<String, List<RealmObject>> tables = new HashMap<>();
    private final Map<String, JSONArray> rows = new HashMap<>();
    private final Map<String, JSONObject> schema = new HashMap<>();
    private long version;
    private boolean inTransaction;

    /**
     * Only the files directory is recorded; unlike Realm's init, no default configuration is set,
     * so getDefaultInstance throws until setDefaultConfiguration is called.
     */
    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static void setDefaultConfiguration(RealmConfiguration config) {
        defaultConfig = config;
        defaultInstance = null;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfig == null) throw new IllegalStateException("No default RealmConfiguration set");
        if (defaultInstance == null) defaultInstance = new Realm(defaultConfig);
        return defaultInstance;
    }

    private Realm(RealmConfiguration config) {
        this.config = config;
        load();
    }

    private void load() {
        tables.clear();
        rows.clear();
        schema.clear();
        version = config.schemaVersion;
        if (!config.file.exists()) return;
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(config.file.toPath()), StandardCharsets.UTF_8));
            JSONObject s = root.getJSONObject("schema");
            JSONObject d = root.getJSONObject("data");
            for (Iterator<String> it = s.keys(); it.hasNext(); ) {
                String name = it.next();
                schema.put(name, s.getJSONObject(name));
            }
            for (Iterator<String> it = d.keys(); it.hasNext(); ) {
                String name = it.next();
                rows.put(name, d.getJSONArray(name));
                schema.putIfAbsent(name, new JSONObject("{\"fields\": {}}"));
            }
            long stored = root.getLong("version");
            // A file with a higher stored version than the configured one loads without error here
            // and is later rewritten with the lower version, where Realm throws
            // IllegalArgumentException.
            if (stored < config.schemaVersion) {
                config.migration.migrate(new DynamicRealm(schema, rows), stored, config.schemaVersion);
                write();
            }
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Cannot read " + config.file, e);
        }
    }

    private void write() {
        try {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, JSONArray> e : rows.entrySet()) if (e.getValue().length() > 0) data.put(e.getKey(), e.getValue());
            for (Map.Entry<String, List<RealmObject>> e : tables.entrySet()) {
                JSONArray array = new JSONArray();
                for (RealmObject o : e.getValue()) array.put(toJson(o));
                data.put(e.getKey(), array);
            }
            JSONObject root = new JSONObject().put("version", version).put("schema", new JSONObject(schema)).put("data", data);
            Files.write(config.file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Cannot write " + config.file, e);
        }
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        if (inTransaction) throw new IllegalStateException("A transaction is already open");
        inTransaction = true;
    }

    public void commitTransaction() {
        checkWrite();
        write();
        inTransaction = false;
    }

    // Drops the unsaved changes by reloading the store from the file.
    public void cancelTransaction() {
        checkWrite();
        inTransaction = false;
        load();
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        // The transaction runs later on the calling thread's own looper, not on a background
        // thread as in Realm, so it holds that thread while it runs.
        new Handler(Looper.myLooper()).post(() -> {
            beginTransaction();
            try {
                transaction.execute(this);
            } catch (RuntimeException e) {
                // As with the library's background thread, a failed async transaction is rolled back and only logged.
                cancelTransaction();
                Log.e("Realm", "Async transaction failed", e);
                return;
            }
            commitTransaction();
            onSuccess.onSuccess();
        });
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> cls) {
        return new RealmQuery<>(this, table(cls));
    }

    public <E extends RealmObject> E copyToRealm(E obj) {
        return store(obj, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E obj) {
        return store(obj, true);
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objs) {
        List<E> out = new ArrayList<>();
        for (E o : objs) out.add(store(o, true));
        return out;
    }

    private <E extends RealmObject> E store(E obj, boolean update) {
        checkWrite();
        if (obj.deleted) throw new IllegalStateException("Only valid objects can be copied to Realm");
        if (obj.realm == this) return obj;
        List<RealmObject> table = table(obj.getClass());
        Field pk = null;
        for (Field f : fields(obj.getClass())) if (f.isAnnotationPresent(PrimaryKey.class)) pk = f;
        for (int i = 0; pk != null && i < table.size(); i++) {
            if (Objects.equals(get(table.get(i), pk), get(obj, pk))) {
                if (!update) throw new IllegalArgumentException("Primary key value already exists: " + get(obj, pk));
                // The stored object is swapped for the new one and the old instance is detached,
                // whereas Realm updates the existing object in place so its references see the new
                // values.
                table.get(i).realm = null;
                table.remove(i);
                break;
            }
        }
        // The caller's own instance becomes the stored one; Realm instead returns a managed copy
        // and leaves the passed object unmanaged.
        table.add(obj);
        obj.realm = this;
        return obj;
    }

    void delete(RealmObject obj) {
        checkWrite();
        if (obj.realm != this) throw new IllegalStateException("Object is not stored in this Realm");
        table(obj.getClass()).remove(obj);
        obj.realm = null;
        obj.deleted = true;
    }

    private void checkWrite() {
        if (!inTransaction) throw new IllegalStateException("Not in a transaction");
    }

    // The stored objects of a model class, made from the raw rows the first time the class is used.
    @SuppressWarnings("unchecked")
    private <E> List<E> table(Class<?> cls) {
        String name = cls.getSimpleName();
        List<RealmObject> table = tables.get(name);
        if (table == null) {
            table = new ArrayList<>();
            JSONArray raw = rows.remove(name);
            for (int i = 0; raw != null && i < raw.length(); i++) {
                RealmObject o = (RealmObject) fromJson(cls, raw.optJSONObject(i));
                o.realm = this;
                table.add(o);
            }
            tables.put(name, table);
            putSchema(cls);
        }
        return (List<E>) table;
    }

    private void putSchema(Class<?> cls) {
        JSONObject types = new JSONObject();
        JSONObject s = new JSONObject();
        put(s, "fields", types);
        for (Field f : fields(cls)) {
            put(types, f.getName(), typeName(f));
            if (f.isAnnotationPresent(PrimaryKey.class)) put(s, "primaryKey", f.getName());
            if (RealmList.class.isAssignableFrom(f.getType())) putSchema(elementClass(f));
        }
        schema.put(cls.getSimpleName(), s);
    }

    private static Object fromJson(Class<?> cls, JSONObject row) {
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            Object o = c.newInstance();
            for (Field f : fields(cls)) {
                Object v = row.opt(f.getName());
                if (v == null || v == JSONObject.NULL) {
                    if (v != null && !f.getType().isPrimitive()) f.set(o, null);
                } else if (v instanceof JSONArray) {
                    RealmList<Object> list = new RealmList<>();
                    JSONArray array = (JSONArray) v;
                    for (int i = 0; i < array.length(); i++) list.add(fromJson(elementClass(f), array.getJSONObject(i)));
                    f.set(o, list);
                } else {
                    f.set(o, convert(v, typeName(f)));
                }
            }
            return o;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new RuntimeException("Cannot load " + cls.getSimpleName(), e);
        }
    }

    private static JSONObject toJson(Object o) {
        JSONObject row = new JSONObject();
        for (Field f : fields(o.getClass())) {
            Object v = get(o, f);
            if (v instanceof RealmList) {
                JSONArray array = new JSONArray();
                // List elements are saved only nested inside the parent row, so where() on the
                // element class doesn't see them, while Realm stores them in their own table.
                for (Object e : (RealmList<?>) v) array.put(toJson(e));
                v = array;
            }
            put(row, f.getName(), v);
        }
        return row;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // Turns a number read from JSON into the Java type a field of the given type holds.
    static Object convert(Object v, String type) {
        if (!(v instanceof Number)) return v;
        if ("int".equals(type) || "Integer".equals(type)) return ((Number) v).intValue();
        if ("long".equals(type) || "Long".equals(type)) return ((Number) v).longValue();
        return v;
    }

    private static String typeName(Field f) {
        if (RealmList.class.isAssignableFrom(f.getType())) return "list:" + elementClass(f).getSimpleName();
        return f.getType().getSimpleName();
    }

    private static Class<?> elementClass(Field f) {
        return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
    }

    // Persisted fields of a model class and its superclasses below RealmObject.
    static List<Field> fields(Class<?> cls) {
        List<Field> out = new ArrayList<>();
        for (Class<?> c = cls; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out;
    }

    static Object get(Object o, Field f) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object o, String field) {
        for (Field f : fields(o.getClass())) if (f.getName().equals(field)) return get(o, f);
        throw new IllegalArgumentException("No field " + field + " in " + o.getClass().getSimpleName());
    }
}
