package co.beldaro.liahona

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A writing prompt from the server, kept until a non-empty list replaces it.
 */
open class Prompt(
    @PrimaryKey
    var id: String? = null,
    var text: String? = null
) : RealmObject()
