/*
 * Runs a block inside a write transaction on the default Realm and then commits it; any exception
 * is logged rather than rethrown.
 */
package co.beldaro.liahona

import android.util.Log
import io.realm.Realm

object RealmManager {

  fun transaction(transaction: () -> Unit) {
    try {
      if (!Realm.getDefaultInstance().isInTransaction) Realm.getDefaultInstance().beginTransaction()
      transaction()
      Realm.getDefaultInstance().commitTransaction()
    } catch (e: Exception) {
      Log.v("wtf_realm", "${e.message}")
    }

  }

}
