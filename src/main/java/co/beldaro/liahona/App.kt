/*
 * At process start, loads the user id, initializes Realm and sets a default Realm configuration at
 * schema version 3, migrated by RealmMigrations.
 */
package co.beldaro.liahona

import androidx.multidex.MultiDexApplication
import io.realm.Realm
import io.realm.RealmConfiguration

class App: MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        UserManager.getUserId(this)

        Realm.init(this)

        val config = RealmConfiguration.Builder()
            .schemaVersion(3)
            .migration(RealmMigrations())
            .build()
        Realm.setDefaultConfiguration(config)
    }

}
