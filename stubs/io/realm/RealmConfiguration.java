// Stand-in for the Realm database library (io.realm): where the store lives, its schema version and migration.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(File file, long schemaVersion, RealmMigration migration) {
        this.file = file;
        this.schemaVersion = schemaVersion;
        this.migration = migration;
    }

    public static class Builder {
        private long schemaVersion;
        private RealmMigration migration;

        public Builder schemaVersion(long version) {
            schemaVersion = version;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            // The check comes only at build() here; Realm makes it when the Builder is created.
            if (Realm.filesDir == null) throw new IllegalStateException("Call Realm.init(Context) first");
            return new RealmConfiguration(new File(Realm.filesDir, "default.realm"), schemaVersion, migration);
        }
    }
}
