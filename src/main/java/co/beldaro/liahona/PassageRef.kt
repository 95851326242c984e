/*
 * A Realm-stored pair of optional text and ref strings.
 */
package co.beldaro.liahona

import io.realm.RealmObject

open class PassageRef(
    var text: String? = null,
    var ref: String? = null
) : RealmObject()
