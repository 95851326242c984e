/*
 * Records Android backup and restore events in default shared preferences and Firebase Analytics.
 * A full backup stores its finish time and clears the quota flag, exceeding quota sets that flag,
 * and a finished restore clears hasFin and hasPin.
 */
package co.beldaro.liahona.calendar

import android.app.backup.BackupAgent
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.app.backup.FullBackupDataOutput
import android.os.ParcelFileDescriptor

import androidx.preference.PreferenceManager

import com.google.firebase.analytics.FirebaseAnalytics

class CustomBackupAgent : BackupAgent() {

    override fun onBackup(oldState: ParcelFileDescriptor?, data: BackupDataOutput?, newState: ParcelFileDescriptor?) {

    }

    override fun onRestore(data: BackupDataInput?, appVersionCode: Int, newState: ParcelFileDescriptor?) {

    }

    override fun onFullBackup(data: FullBackupDataOutput) {
        super.onFullBackup(data)
        // These writes follow super.onFullBackup, so lastBackup holds epoch milliseconds taken
        // after the platform's file copy returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("lastBackup", System.currentTimeMillis()).apply()
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("backupQuota", false).apply()
        FirebaseAnalytics.getInstance(this).logEvent("backup", null)
    }

    override fun onRestoreFinished() {
        super.onRestoreFinished()
        // This runs after restored data is in place, so these false values replace any restored
        // copies.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("hasFin", false).putBoolean("hasPin", false).apply()
        FirebaseAnalytics.getInstance(this).logEvent("restore", null)
    }

    override fun onQuotaExceeded(backupDataBytes: Long, quotaBytes: Long) {
        super.onQuotaExceeded(backupDataBytes, quotaBytes)
        FirebaseAnalytics.getInstance(this).logEvent("backup_quota_exceed", null)
        // This flag stays true until a later full backup succeeds and resets it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("backupQuota", true).apply()
    }

}
