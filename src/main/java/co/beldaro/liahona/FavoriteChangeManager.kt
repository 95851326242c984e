/*
 * Shared no-value LiveData; observers reload favorites whenever it emits.
 */
package co.beldaro.liahona

import androidx.lifecycle.MutableLiveData

object FavoriteChangeManager : MutableLiveData<Void>(null)
