// Stand-in for the Realm database library (io.realm): upgrades a store written at an older schema version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
