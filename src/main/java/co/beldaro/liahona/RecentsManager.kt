package co.beldaro.liahona

import io.realm.Realm
import io.realm.Sort

object RecentsManager {
    fun store(query: String) {
        val s = query.trimEnd()
        // Queries shorter than three characters, ignoring trailing whitespace, are not kept.
        if (s.length < 3) return
        // An earlier entry that this query extends is replaced by the new one
        val similar = listRecents(false).firstOrNull { s.startsWith(it.query ?: "", true) }
        RealmManager.transaction {
            similar?.deleteFromRealm()
            Realm.getDefaultInstance().copyToRealm(Recent(s, System.currentTimeMillis()))
        }
    }

    fun listRecents(limited: Boolean = true): List<Recent> {
        // Newest first, sorted before the limit so the 50 newest are kept, as a plain list rather
        // than live results.
        var where = Realm.getDefaultInstance().where(Recent::class.java).sort("timestamp", Sort.DESCENDING)
        if (limited) where = where.limit(50)
        return where.findAll().toList()
    }
}
