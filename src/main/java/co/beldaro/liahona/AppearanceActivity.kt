/*
 * Appearance settings screen: it picks a layout from a dialog, toggles titles and opens the
 * wallpaper picker. It saves choices through SettingsManager and raises MainActivity's onLayout or
 * onWallpaper flag to mark a change.
 */
package co.beldaro.liahona

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_appearance.*

class AppearanceActivity : AppCompatActivity() {

    // Positions match SettingsManager.viewType values, so picking "Grid" stores 2.
    val items = arrayOf<CharSequence>("Swipe cards","List", "Grid")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appearance)

        btnSelectLayout.setOnClickListener {
            showSelectLayout()
        }

        btnBack.onThrottledClick {
            onBackPressed()
        }

        btnSelectWallpaper.setOnClickListener {
            selectWallpaper()
        }

        swTitles.isChecked = SettingsManager.titles
        swTitles.setOnCheckedChangeListener { _, isChecked ->
            SettingsManager.storeTitles(isChecked, this)
        }

        bindViewType()
    }

    private fun showSelectLayout() {
        val mBuilder = AlertDialog.Builder(this)

        mBuilder.setItems(items) { di, i ->
            SettingsManager.viewType = i
            SettingsManager.storeViewType(this, SettingsManager.viewType)
            bindViewType()
            MainActivity.onLayout = true
            di.cancel()
        }

        val mDialog = mBuilder.create()
        mDialog.show()
    }

    private fun bindViewType() {
        // viewType must stay within 0..2, since it indexes items directly.
        lblLayout.text = items[SettingsManager.viewType]
    }

    private fun selectWallpaper() {
        startActivityForResult(Intent(this, SelectWallpaperActivity::class.java), 13)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 13 matches the request code in selectWallpaper; the flag is set whatever resultCode is,
        // even when the picker is cancelled.
        if (requestCode == 13) {
            MainActivity.onWallpaper = true
        }
    }

}
