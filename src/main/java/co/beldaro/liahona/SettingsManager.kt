/*
 * Keeps the app's settings in memory and mirrors each one to the default shared preferences, under
 * a key that matches the field's name. init reads every value back, so it has to run before the
 * fields are relied on; until then they hold the same defaults that init falls back to. Each store
 * method sets the field first and then writes with apply, so other code sees the new value at once
 * while the write finishes in the background.
 */
package co.beldaro.liahona

import android.content.Context
import androidx.preference.PreferenceManager

object SettingsManager {
    /**
     * Set once the welcome pages have been seen or skipped; storeShown sets it to true and nothing
     * here clears it.
     */
    var shown = false
    // 0 swipe cards, 1 list, 2 grid, in AppearanceActivity's order.
    var viewType = 0
    // null is the default wp_1, "res_<drawable>" a bundled one, anything else a picture's path.
    var wallpaper: String? = null
    var titles = true
    var prompts = true

    fun init(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        shown = prefs.getBoolean("shown", false)
        viewType = prefs.getInt("viewType", 0)
        wallpaper = prefs.getString("wallpaper", null)
        titles = prefs.getBoolean("titles", true)
        prompts = prefs.getBoolean("prompts", true)
    }

    fun storeShown(context: Context) {
        shown = true
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("shown", true).apply()
    }

    fun storeViewType(context: Context, viewType: Int) {
        this.viewType = viewType
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("viewType", viewType).apply()
    }

    fun setWallpaper(path: String?, context: Context) {
        wallpaper = path
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("wallpaper", path).apply()
    }

    fun storeTitles(titles: Boolean, context: Context) {
        this.titles = titles
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("titles", titles).apply()
    }

    fun storePrompts(prompts: Boolean, context: Context) {
        this.prompts = prompts
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prompts", prompts).apply()
    }
}
