package co.beldaro.liahona

import android.content.Context
import androidx.preference.PreferenceManager
import java.util.UUID

object UserManager {

    /**
     * Made once as a random UUID and kept in the default preferences, so every later call returns
     * the same id.
     */
    fun getUserId(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString("userId", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("userId", it).apply()
        }
    }
}
