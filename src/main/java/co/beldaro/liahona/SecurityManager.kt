package co.beldaro.liahona

import androidx.lifecycle.LiveData

object SecurityManager {
    var fromImages = false;
    var live = object : LiveData<Void>() {
        override fun onActive() {
            super.onActive()
            // Emits once each time the first active observer appears.
            postValue(null)
        }

        override fun onInactive() {
            super.onInactive()
        }
    }
}
