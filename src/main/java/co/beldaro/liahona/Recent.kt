/*
 * A search query and the time it was saved, stored in Realm.
 */
package co.beldaro.liahona

import io.realm.RealmObject

/**
 * Open, with default values, so Realm can subclass it and build it without arguments.
 */
open class Recent (
        var query: String? = null,
        var timestamp: Long? = null
) : RealmObject()
