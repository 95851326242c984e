/*
 * Hosts the main screen: a bottom bar of five buttons swaps fragments in R.id.container, and other
 * screens open as separate activities. onCreate migrates the stored PIN, gates access through a
 * PIN prompt, records the install time, initializes settings and posts, applies the wallpaper and
 * shows the home view. The PIN gate uses the checkin flag and the lastCheck preference together:
 * checkPinIfNeeded launches the prompt with request code 234, and onActivityResult clears the flag
 * and then either finishes or stamps lastCheck. Static flags in the companion let other screens
 * ask for a wallpaper or home-layout refresh on the next onResume.
 */
package co.beldaro.liahona

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_main.*
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Consumed and cleared in onResume, so each time it is set it produces one refresh.
         */
        var onWallpaper = false
        var onLayout = false
    }

    /**
     * True while the PIN prompt is open, so another trigger in that time does not launch a second
     * prompt; cleared in onActivityResult.
     */
    var checkin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A PIN that an earlier version stored in plain text is kept as its hash from now on.
        val storedPin = PreferenceManager.getDefaultSharedPreferences(this).getString("pin", null)
        // Only a value of exactly four characters is rewritten; a missing value or any other
        // length is left untouched.
        if (storedPin?.length == 4) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pin", SecurityManager.hashPin(this, storedPin)).apply()
        }

        // Runs before the layout is set, so the prompt is requested before any content is shown.
        checkPinIfNeeded()

        setContentView(R.layout.activity_main)

        val context = this
        // 0 means nothing was stored yet, so the install time is written once and kept on later
        // launches.
        if (PreferenceManager.getDefaultSharedPreferences(context).getLong("installTime", 0) == 0L) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong("installTime", System.currentTimeMillis()).apply()
        }

        // Each emission from SecurityManager.live re-runs the PIN check while this activity is at
        // least started.
        SecurityManager.live.observe(this, Observer<Void> {
            checkPinIfNeeded()
        })

        val bundle = Bundle()
        bundle.putString("test", "test")

        FirebaseAnalytics.getInstance(context).logEvent("test_event", bundle)

        SettingsManager.init(context)
        PostManager.listPrompts()

        checkPermissions()

        onWallpaper()

        // The welcome screen opens on top when shown is false; this activity still finishes its
        // own setup underneath.
        if (!SettingsManager.shown) {
            startActivity(Intent(context, WelcomeActivity::class.java))
        }
        btnHome.setOnClickListener {
            goHome()
        }
        btnCalendar.setOnClickListener {
            goCalendar()
        }
        btnPlus.setOnClickListener {
            goNew()
        }
        btnSettings.setOnClickListener {
            goSettings()
        }
        btnFavorite.setOnClickListener {
            goFavorite()
        }
        PostManager.postsLive.reload()

        goHome()
    }

    private fun checkPinIfNeeded() {
        val context = this

        val pin = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hasPin", false)
        val lastCheck = PreferenceManager.getDefaultSharedPreferences(context).getLong("lastCheck", 0)

        val fromImages = SecurityManager.fromImages

        // The prompt opens only when the launch is not flagged fromImages, a PIN is enabled, more
        // than 5000 ms have passed since the last successful check and no prompt is already open.
        // Example: lastCheck 1,000,000 and now 1,004,000 give 4000, so no prompt.
        if (!fromImages && pin
                && System.currentTimeMillis() - lastCheck > 5000
                && !checkin) {

            checkin = true

            startActivityForResult(Intent(context, PinActivity::class.java)
                .putExtra("ttl", "Liahona").putExtra("lbl", "Enter your PIN")
                .putExtra("real", true), 234)
        }

        // fromImages skips exactly one check and is then cleared.
        if (fromImages) {
            SecurityManager.fromImages = false
        }
    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared before acting, so the wallpaper is reapplied once per request.
        if (onWallpaper) {
            onWallpaper = false

            onWallpaper()
        }

        if (onLayout) {
            onLayout = false

            goHome()
        }
    }

    private fun checkPermissions() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Request code 123; the outcome arrives in onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, "Need for showing images", 123, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 234) {
            checkin = false

            val pin = data?.getStringExtra("pin")

            // A cancelled prompt, or a result without a pin extra, closes the activity.
            if (resultCode == Activity.RESULT_CANCELED || pin == null) {
                finish()
            }

            if (resultCode == Activity.RESULT_OK) {
                val context = this
                // The stored string is compared directly with the pin extra. A mismatch shows a
                // toast and closes the activity. A match stamps lastCheck, which starts the 5000
                // ms window in checkPinIfNeeded.
                if (PreferenceManager.getDefaultSharedPreferences(context).getString("pin", null) != pin) {
                    Toast.makeText(context, "Incorrect pin", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putLong("lastCheck", System.currentTimeMillis()).apply()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Posts are reloaded for every request code and whatever was granted.
        PostManager.postsLive.reload()
    }

    private fun goFavorite() {
        lblHome.isSelected = false
        btnHome.isSelected = false
        lblCalendar.isSelected = false
        btnCalendar.isSelected = false
        lblSettings.isSelected = false
        btnSettings.isSelected = false
        lblFavorite.isSelected = true
        btnFavorite.isSelected = true

        // Only the settings tab applies the "#B17C28" tint to ivSettings; every other tab resets
        // it to "#B5B5B5".
        ivSettings.setColorFilter(Color.parseColor("#B5B5B5"))
        supportFragmentManager.beginTransaction().replace(R.id.container, FavoritesFragment())
            .commit()
    }

    private fun goCalendar(monther: String? = null) {
        lblHome.isSelected = false
        btnHome.isSelected = false
        lblCalendar.isSelected = true
        btnCalendar.isSelected = true
        lblSettings.isSelected = false
        btnSettings.isSelected = false
        lblFavorite.isSelected = false
        btnFavorite.isSelected = false

        ivSettings.setColorFilter(Color.parseColor("#B5B5B5"))
        // monther is passed straight to CalendarFragment, including null when called from the
        // calendar button.
        supportFragmentManager.beginTransaction().replace(R.id.container, CalendarFragment(monther))
            .commit()
    }

    fun onWallpaper() {
        val wallpaper = SettingsManager.wallpaper

        if (wallpaper == null) {
            ivWall.setImageResource(R.drawable.wp_1)
        } else if (wallpaper.startsWith("res_")) {
            ivWall.setImageResource(Utils.getResourceId(this, wallpaper.split("res_")[1], "drawable"))
        } else {
            ImageManager.loadInto(wallpaper, ivWall)
        }
    }

    fun goSearch() {
        startActivity(Intent(this, SearchActivity::class.java))
    }

    private fun goSettings() {
        lblHome.isSelected = false
        btnHome.isSelected = false
        lblCalendar.isSelected = false
        btnCalendar.isSelected = false
        lblSettings.isSelected = true
        btnSettings.isSelected = true
        lblFavorite.isSelected = false
        btnFavorite.isSelected = false

        ivSettings.setColorFilter(Color.parseColor("#B17C28"))
        supportFragmentManager.beginTransaction().replace(R.id.container, SettingsFragment())
            .commit()
    }

    fun goHome() {
        lblHome.isSelected = true
        btnHome.isSelected = true
        lblCalendar.isSelected = false
        btnCalendar.isSelected = false
        lblSettings.isSelected = false
        btnSettings.isSelected = false
        lblFavorite.isSelected = false
        btnFavorite.isSelected = false

        ivSettings.setColorFilter(Color.parseColor("#B5B5B5"))

        val current = supportFragmentManager.findFragmentById(R.id.container)
        var new:Fragment ?= null

        // viewType 0, 1 and 2 select the carousel, the feed and the staggered feed. If the
        // container already holds that fragment, nothing is replaced. Any other value leaves the
        // container as it is.
        if (SettingsManager.viewType == 0) {
            if (current is CarouselFragment) return

            new = CarouselFragment()
        }

        if (SettingsManager.viewType == 1) {
            if (current is FeedFragment ) return

            new = FeedFragment()
        }

        if (SettingsManager.viewType == 2) {
            if (current is StaggeredFeedFragment) return

            new = StaggeredFeedFragment()
        }

        if (new != null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, new)
                .commit()
        }
    }

    fun goNew() {
        startActivity(Intent(this, PostActivity::class.java))
    }

    fun openPost(post: Post) {
        // A post with id "fake" opens the editor with no post_id, the same as goNew.
        if (post.id == "fake") {
            goNew()
            return
        }

        startActivity(Intent(this, PostActivity::class.java).putExtra("post_id", post.id))
    }

    fun openPost(post: String) {
        startActivity(Intent(this, PostActivity::class.java).putExtra("post_id", post))
    }

    fun openFavoritesForMonth(monther: String) {
        startActivity(Intent(this, FavoriteEntriesActivity::class.java).putExtra("monther", monther))
    }

    fun nextFeedType() {
        // Cycles 0, 1, 2 and back to 0; for example 2 + 1 = 3 exceeds 2 and resets to 0. The new
        // value is stored, but the home view is not rebuilt here.
        SettingsManager.viewType = SettingsManager.viewType + 1

        if (SettingsManager.viewType > 2) {
            SettingsManager.viewType = 0
        }

        SettingsManager.storeViewType(this, SettingsManager.viewType)
    }

    fun openMonth(monther: String?) {
        goCalendar(monther)
    }
}
