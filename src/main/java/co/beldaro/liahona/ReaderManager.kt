/*
 * A singleton LiveData that carries no values; it logs activity changes and runs the optional
 * callback each time it becomes inactive.
 */
package co.beldaro.liahona

import android.util.Log
import androidx.lifecycle.LiveData

object ReaderManager : LiveData<Void>() {

  var callback: (() -> Unit)? = null

  override fun onActive() {
    super.onActive()
    Log.v("wtf_reader", "onActive")
  }

  override fun onInactive() {
    super.onInactive()
    Log.v("wtf_reader", "onInactive")
    callback?.invoke()
  }

}
