/*
 * Covers the settings tab, the appearance, security and backup screens it opens, and the backup
 * agent. The screens write to the default SharedPreferences, and the tests read the same store, so
 * the asserts check both what is shown and the stored keys: prompts, titles, wallpaper, hasPin,
 * pin, hasFin, backupQuota, lastBackup and hideWarning. Screens started for a result are driven by
 * hand. The test takes the pending request from the Robolectric shadow, starts the target activity
 * with that request's intent, then hands the outcome back with receiveResult. The tests run on a
 * 1000dp-tall screen with native graphics.
 */
package co.beldaro.liahona

import android.app.Activity
import android.app.backup.FullBackupDataOutput
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import co.beldaro.liahona.calendar.CustomBackupAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import java.io.File

@Config(qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : JournalTest() {

    /**
     * Shown text of the TextView with this id.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Text of the Material snackbar currently attached to the activity's views.
     */
    private fun snackbar(activity: Activity) = activity.text(com.google.android.material.R.id.snackbar_text)

    @Test
    fun settingsTabOpensItsScreensAndLinks() {
        val main = launchMain().get()
        click(main.findViewById(R.id.btnSettings))
        mapOf(R.id.btnAppearance to AppearanceActivity::class.java, R.id.btnSecurity to SecurityActivity::class.java,
            R.id.btnBackup to BackupActivity::class.java).forEach { (row, screen) ->
            click(main.findViewById(row))
            // started returns the next intent sent, so each row is checked before the next is
            // clicked.
            assertEquals(screen.name, started(main).component!!.className)
        }
        // The app's Config is written out in full because the Robolectric Config annotation is
        // imported under the same name.
        mapOf(R.id.btnPrivacy to co.beldaro.liahona.Config.PRIVACY, R.id.btnTerms to co.beldaro.liahona.Config.TERMS_OF_SERVICE).forEach { (row, url) ->
            click(main.findViewById(row))
            assertEquals(url, started(main).dataString)
        }
        val prompts = main.findViewById<SwitchCompat>(R.id.swPrompts)
        // Prompts are on by default. One tap should turn off both the in-memory setting and the
        // stored key.
        assertTrue(prompts.isChecked)
        click(prompts)
        assertFalse(SettingsManager.prompts)
        assertFalse(prefs().getBoolean("prompts", true))
    }

    @Test
    fun appearanceChoicesReachTheHomeScreenOnReturn() {
        val controller = launchMain()
        val main = controller.get()
        // MainActivity is paused and stopped, so the changes are made while it is in the
        // background and checked on restart.
        controller.pause().stop()
        val appearance = open<AppearanceActivity>(Intent(main, AppearanceActivity::class.java))
        click(appearance.findViewById(R.id.btnSelectLayout))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        // Item 1 of the layout dialog is expected to read "List".
        idle()
        assertEquals("List", appearance.text(R.id.lblLayout))
        click(appearance.findViewById(R.id.swTitles))
        // Titles are on by default, and the switch stores them as off.
        assertFalse(prefs().getBoolean("titles", true))

        click(appearance.findViewById(R.id.btnSelectWallpaper))
        // The wallpaper screen is started for a result. The request is kept so that results can be
        // delivered to it later.
        val request = shadowOf(appearance).nextStartedActivityForResult
        val walls = open<SelectWallpaperActivity>(request.intent)
        val tiles = walls.findViewById<RecyclerView>(R.id.rv).children()
        // The third tile should store res_wp_3 and show its selection mark at once.
        click(tiles[2].find(R.id.ivImage))
        assertEquals("res_wp_3", SettingsManager.wallpaper)
        assertEquals(View.VISIBLE, walls.findViewById<RecyclerView>(R.id.rv).getChildAt(2).find<View>(R.id.ivSelected).visibility)
        // The result comes back cancelled. The choice still has to take effect, because it was
        // already saved to settings.
        shadowOf(appearance).receiveResult(request.intent, Activity.RESULT_CANCELED, null)

        controller.restart().resume()
        idle()
        // After the restart the feed fragment is shown. With titles off, the first row's centred
        // text is invisible, and the wallpaper view is built from wp_3.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is FeedFragment)
        val fake = main.findViewById<RecyclerView>(R.id.rv).getChildAt(0)
        assertEquals(View.INVISIBLE, fake.find<View>(R.id.tvTextCenter).visibility)
        val wall = main.findViewById<ImageView>(R.id.ivWall)
        assertEquals(R.drawable.wp_3, shadowOf(wall.drawable).createdFromResId)

        // An own picture from the picker becomes the wallpaper.
        controller.pause().stop()
        val pick = open<SelectWallpaperActivity>(request.intent)
        // The eighth tile opens a picture picker with request code 12 instead of choosing a
        // built-in wallpaper.
        click(pick.findViewById<RecyclerView>(R.id.rv).getChildAt(7).find(R.id.ivImage))
        val picker = shadowOf(pick).nextStartedActivityForResult
        assertEquals(12, picker.requestCode)
        val path = picture("own")
        // Returning a file URI finishes the wallpaper screen and stores the file's path as the
        // wallpaper.
        shadowOf(pick).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(path))))
        assertTrue(pick.isFinishing)
        assertEquals(path, prefs().getString("wallpaper", null))
        shadowOf(appearance).receiveResult(request.intent, Activity.RESULT_OK, null)
        controller.restart().resume()
        // The picture loads off the main thread, so the test waits until the view holds a drawable
        // not built from wp_3.
        waitFor { wall.drawable != null && shadowOf(wall.drawable).createdFromResId != R.drawable.wp_3 }
    }

    /**
     * Sets whether the shadow BiometricManager reports that it can authenticate, which decides
     * whether the fingerprint row is offered.
     */
    private fun biometrics(capable: Boolean) =
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(capable)

    @Test
    fun pinIsSetWithConfirmationChangedAndRemoved() {
        // With no biometrics, the fingerprint row is expected to be hidden.
        biometrics(false)
        val security = start(SecurityActivity::class.java).get()
        val pin = security.findViewById<SwitchCompat>(R.id.swPin)
        assertEquals(View.GONE, security.findViewById<View>(R.id.biometric).visibility)
        // Completes one PIN pad request. It checks the request code and the ttl extra, types the
        // value into etFake of a fresh PinActivity, and hands that pad's result and intent back to
        // SecurityActivity.
        fun answer(code: Int, title: String, value: String) {
            val request = shadowOf(security).nextStartedActivityForResult
            assertEquals(code, request.requestCode)
            assertEquals(title, request.intent.getStringExtra("ttl"))
            val pad = start(PinActivity::class.java, request.intent).get()
            pad.findViewById<EditText>(R.id.etFake).setText(value)
            shadowOf(security).receiveResult(request.intent, shadowOf(pad).resultCode, shadowOf(pad).resultIntent)
            idle()
        }
        pin.performClick()
        // Code 1 is the entry step and code 2 the confirm step. A mismatch should show a snackbar
        // and leave the switch and hasPin off.
        answer(1, "Set your PIN", "1234")
        answer(2, "Confirm PIN", "4321")
        assertEquals("Pin does not match", snackbar(security))
        assertFalse(pin.isChecked)
        assertFalse(prefs().getBoolean("hasPin", false))

        pin.performClick()
        answer(1, "Set your PIN", "1234")
        answer(2, "Confirm PIN", "1234")
        assertEquals("Pin set successfully", snackbar(security))
        assertTrue(pin.isChecked)
        val stored = prefs().getString("pin", null)
        assertNotNull(stored)
        // The stored value must differ from the typed PIN, so the PIN is not kept as entered.
        assertNotEquals("1234", stored)

        // Changing the PIN reuses codes 1 and 2 with a different title and must replace the stored
        // value.
        click(security.findViewById(R.id.btnChange))
        answer(1, "Change PIN", "5555")
        answer(2, "Confirm PIN", "5555")
        assertNotEquals(stored, prefs().getString("pin", null))
        assertNotEquals("5555", prefs().getString("pin", null))

        // Tapping the checked switch removes both the flag and the stored value.
        pin.performClick()
        assertFalse(prefs().getBoolean("hasPin", true))
        assertNull(prefs().getString("pin", null))
    }

    @Test
    fun fingerprintNeedsAPinAndACapableDeviceAndIsOfferedAtTheLock() {
        biometrics(true)
        // A PIN is set beforehand, which the fingerprint switch requires.
        prefs().edit().putBoolean("hasPin", true).putString("pin", "1234").apply()
        val security = start(SecurityActivity::class.java).get()
        val fin = security.findViewById<SwitchCompat>(R.id.swFin)
        assertEquals(View.VISIBLE, security.findViewById<View>(R.id.biometric).visibility)
        assertTrue(fin.isEnabled)
        fin.performClick()
        assertTrue(prefs().getBoolean("hasFin", false))

        // With real set to true, PinActivity acts as the lock and is expected to add the androidx
        // biometric prompt fragment on start.
        val lock = start(PinActivity::class.java, Intent().putExtra("real", true)).get()
        idle()
        assertNotNull(lock.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))

        // Turning the PIN off also clears hasFin and disables the fingerprint switch.
        security.findViewById<SwitchCompat>(R.id.swPin).performClick()
        assertFalse(prefs().getBoolean("hasFin", true))
        assertFalse(fin.isEnabled)
    }

    @Test
    fun backupScreenWarnsWhenNotBackedUpOrOverQuota() {
        // The install time is set two days back with no lastBackup, so the not-backed-up warning
        // shows, and its action hides it.
        prefs().edit().putLong("installTime", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).apply()
        val first = start(BackupActivity::class.java).get()
        assertEquals("Not backed up yet", first.text(R.id.lblLastBackup))
        assertEquals("Looks like backup is disabled", first.text(R.id.lblReason))
        assertEquals("Don't show again", first.text(R.id.btnAction))
        click(first.findViewById(R.id.btnAction))
        assertEquals(View.GONE, first.findViewById<View>(R.id.containerWarning).visibility)

        // This second state allows the warning again, sets the quota flag and records a backup an
        // hour ago, so the quota reason and the Clear cache action are expected.
        prefs().edit().putBoolean("hideWarning", false).putBoolean("backupQuota", true)
            .putLong("lastBackup", System.currentTimeMillis() - 3600 * 1000L).apply()
        // A nested cache file that Clear cache must delete.
        val cached = File(context.cacheDir, "old/file").apply { parentFile!!.mkdirs(); writeText("x") }
        val backup = start(BackupActivity::class.java).get()
        assertTrue(backup.text(R.id.lblLastBackup).startsWith("Last backup: "))
        assertEquals("Backup data amount exceeded quota", backup.text(R.id.lblReason))
        assertEquals("Clear cache", backup.text(R.id.btnAction))
        click(backup.findViewById(R.id.btnAction))
        assertFalse(cached.exists())
        assertEquals(View.GONE, backup.findViewById<View>(R.id.containerWarning).visibility)

        val settings = ComponentName("com.android.settings", "com.android.settings.Settings\$PrivacySettingsActivity")
        val drive = ComponentName("com.google.android.apps.docs", "com.google.android.apps.docs.Drive")
        val packages = shadowOf(context.packageManager)
        // Both activities are registered with the package manager so the open buttons can resolve
        // them. The Drive entry also gets a launcher filter.
        packages.addActivityIfNotPresent(settings)
        packages.addActivityIfNotPresent(drive)
        packages.addIntentFilterForActivity(drive, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        click(backup.findViewById(R.id.btnOpenSettings))
        assertEquals(settings, started(backup).component)
        click(backup.findViewById(R.id.btnOpenDrive))
        assertEquals(drive, started(backup).component)
    }

    @Test
    fun deleteDirRemovesNestedFilesAndRefusesMissingOnes() {
        val backup = start(BackupActivity::class.java).get()
        // Builds a/b/c so that deletion must recurse. A second call on the removed directory
        // returns false, and so does a call with null.
        val dir = File(context.cacheDir, "a").apply { File(this, "b").mkdirs(); File(this, "b/c").writeText("x") }
        assertTrue(backup.deleteDir(dir))
        assertFalse(dir.exists())
        assertFalse(backup.deleteDir(dir))
        assertFalse(backup.deleteDir(null))
    }

    @Test
    fun backupAgentStampsBackupsAndClearsTheLockOnRestore() {
        // The agent is created through Robolectric, and its callbacks are called directly.
        val agent = Robolectric.buildBackupAgent(CustomBackupAgent::class.java).create().get()
        // Exceeding the quota sets backupQuota. A full backup then records lastBackup and clears
        // the flag.
        agent.onQuotaExceeded(2000, 1000)
        assertTrue(prefs().getBoolean("backupQuota", false))
        // Long.MAX_VALUE is the quota given to the backup output.
        agent.onFullBackup(FullBackupDataOutput(Long.MAX_VALUE))
        assertTrue(prefs().getLong("lastBackup", 0) > 0)
        assertFalse(prefs().getBoolean("backupQuota", true))

        prefs().edit().putBoolean("hasPin", true).putBoolean("hasFin", true).apply()
        // A restore should turn off both the PIN and fingerprint flags, so the restored app starts
        // without a lock.
        agent.onRestoreFinished()
        assertFalse(prefs().getBoolean("hasPin", true))
        assertFalse(prefs().getBoolean("hasFin", true))
    }
}
