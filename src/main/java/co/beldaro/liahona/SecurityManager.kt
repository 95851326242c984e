package co.beldaro.liahona

import android.content.Context
import android.util.Base64
import androidx.lifecycle.LiveData
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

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

    /**
     * The PIN is kept only as this hash, salted with the user id. PBKDF2WithHmacSHA256 needs API
     * 26, and the app runs from API 21.
     */
    fun hashPin(context: Context, pin: String): String {
        val spec = PBEKeySpec(pin.toCharArray(), UserManager.getUserId(context).toByteArray(), 10000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        return Base64.encodeToString(hash, Base64.NO_WRAP)
    }
}
