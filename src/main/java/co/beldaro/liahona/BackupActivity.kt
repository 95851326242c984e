/*
 * Shows backup status read from default shared preferences, with at most one warning banner, plus
 * buttons that open system backup settings or the Drive app. bindBackupStatus draws the view from
 * the stored flags. It is called again after a banner action writes hideWarning, so the screen
 * updates in place.
 */
package co.beldaro.liahona

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import kotlinx.android.synthetic.main.activity_backup.*
import java.io.File

class BackupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)

        SecurityManager.live.observe(this, Observer {
            Log.v("wtf_v", "$this")
        })

        btnOpenSettings.onThrottledClick {
            goSettings()
        }

        btnOpenDrive.onThrottledClick {
            startOpenGoogleDriveApp()
        }

        bindBackupStatus()

        btnBack.onThrottledClick { onBackPressed() }

    }

    private fun bindBackupStatus() {

        // A missing value reads as 0, which means no backup has been recorded.
        var lastBackup = PreferenceManager.getDefaultSharedPreferences(this)
                .getLong("lastBackup", 0)
        val installTime = PreferenceManager.getDefaultSharedPreferences(this)
            .getLong("installTime", 0)
        val hideWarning = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("hideWarning", false)
        val quotaExceeded = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("backupQuota", false)

        if (lastBackup != 0L)
        {
            lblLastBackup.text = "Last backup: " + DateUtils.getRelativeTimeSpanString(lastBackup)
        }
        else   {
            lblLastBackup.text = "Not backed up yet"
        }

        // Without a backup, age counts from install time, or from now if that is also 0, which
        // gives no warning. For example, installed 30 hours ago and never backed up gives a
        // warning.
        if (lastBackup == 0L)
            lastBackup = if (installTime == 0L) System.currentTimeMillis() else installTime

        // warn when there was no backup within the last 24 hours
        val isWarning = System.currentTimeMillis() - lastBackup > DateUtils.DAY_IN_MILLIS

        // Both views are hidden first so a rebind after setting hideWarning removes the banner.
        containerWarning.visibility = View.GONE
        btnAction.visibility = View.GONE

        // The quota banner wins: the second branch excludes quotaExceeded, so only one banner text
        // is set.
        if (quotaExceeded && !hideWarning) {
            containerWarning.visibility = View.VISIBLE
            lblReason.text = "Backup data amount exceeded quota"
            lblSecond.text = "Clear cache to reduce data amount"
            btnAction.visibility = View.VISIBLE
            btnAction.text = "Clear cache"
            btnAction.onThrottledClick {
                clearAppCache()
                // Only hideWarning is written; backupQuota stays true in preferences.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("hideWarning", true)
                    .apply()
                bindBackupStatus()
            }
        }

        if (isWarning && !quotaExceeded && !hideWarning) {
            containerWarning.visibility = View.VISIBLE
            lblReason.text = "Looks like backup is disabled"
            lblSecond.text = "Check conditions below to enable"
            btnAction.visibility = View.VISIBLE
            btnAction.text = "Don't show again"
            btnAction.onThrottledClick {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("hideWarning", true)
                    .apply()
                bindBackupStatus()
            }
        }
    }

    /**
     * Deletes depth-first because a directory must be empty before File.delete succeeds. The first
     * failure stops the walk and returns false, and null or missing paths also return false.
     */
    fun deleteDir(dir: File?): Boolean {
        return if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
            dir.delete()
        } else if (dir != null && dir.isFile) {
            dir.delete()
        } else {
            false
        }
    }

    private fun clearAppCache() {
        // Each directory gets its own try, so a failure in one still lets the other and the image
        // cache be cleared; return values are ignored.
        try {
            deleteDir(this.cacheDir)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            deleteDir(this.externalCacheDir)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        ImageManager.clearCache(this)
    }

    private fun startOpenGoogleDriveApp() {
        try {
            // The launch intent is null when Drive is not installed; any exception while starting
            // is printed instead of crashing.
            val i: Intent? = packageManager.getLaunchIntentForPackage("com.google.android.apps.docs")
            startActivity(i)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun goSettings() {
        val intent = Intent()
        // Targets the system privacy settings screen by explicit component, with \$ keeping the
        // inner class name literal; resolveActivity skips the launch on devices without that
        // screen.
        intent.component = ComponentName("com.android.settings", "com.android.settings.Settings\$PrivacySettingsActivity")
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

}
