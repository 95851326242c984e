/*
 * Shows and edits the app's PIN and biometric lock settings, which live in default shared
 * preferences as hasPin, hasFin and pin. The two switches write those keys, and bindPin redraws
 * every control from them, so the screen always ends up showing what was actually saved. Turning
 * the PIN on starts a two-step PinActivity flow: request 1 collects the new PIN and request 2
 * confirms it. Only a matching pair is saved. Changing an existing PIN uses the same flow with a
 * different title.
 */
package co.beldaro.liahona

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_security.*

class SecurityActivity : AppCompatActivity() {

    // Holds the first entry from request 1 until the request 2 result is compared against it; it
    // is reset to null after each comparison.
    var pinFirst: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security)

        // Observing makes SecurityManager.live active, and live posts a value on each activation,
        // so this logs every time the screen starts.
        SecurityManager.live.observe(this, Observer {
            Log.v("wtf_v", this.toString())
        })

        // The row also stays visible when hasFin was saved earlier, even if the device can no
        // longer authenticate now.
        if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS || PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "hasFin",
                false
            )
        ) {
            biometric.visibility = View.VISIBLE
        } else {
            biometric.visibility = View.GONE
        }

        btnChange.onThrottledClick {
            // With no PIN saved, the change button does nothing.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    "hasPin",
                    false
                )
            ) {
                askForNewPin(true)
            }
        }

        btnBack.onThrottledClick {
            onBackPressed()
        }

        bindPin()
    }

    private fun bindPin() {
        val hasPin = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hasPin", false)
        val hasFin = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hasFin", false)
        // Listeners are detached first so that setting isChecked below does not fire askForNewPin
        // or removePin again.
        swPin.setOnCheckedChangeListener(null)
        swFin.setOnCheckedChangeListener(null)
        swPin.isChecked = hasPin
        // Biometric unlock can only be toggled while a PIN exists.
        swFin.isEnabled = hasPin
        swFin.isChecked = hasFin

        if (!hasPin) {
            biometric.alpha = 0.5f
            btnChangeInternal.alpha = 0.5f
        } else {
            biometric.alpha = 1f
            btnChangeInternal.alpha = 1f
        }

        swPin.setOnCheckedChangeListener { _, b ->
            if (b) {
                askForNewPin()
            } else {
                // removePin also clears hasFin and the stored pin, so biometric unlock cannot stay
                // on without a PIN.
                removePin()
            }
        }

        swFin.setOnCheckedChangeListener { _, b ->
            if (b) {
                tryToEnableFinger()
            } else {
                removeFinger()
            }
        }
    }

    private fun removeFinger() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("hasFin", false)
            .apply()
    }

    private fun tryToEnableFinger() {
        // hasFin is saved only if the device can authenticate right now; otherwise rebinding turns
        // the switch back off.
        if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("hasFin", true)
                .apply()
        }
        bindPin()
    }

    private fun removePin() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("hasPin", false)
            .putBoolean("hasFin", false).putString("pin", null).apply()
        bindPin()
    }

    private fun askForNewPin(edit: Boolean = false) {
        val ttl = if (edit) "Change PIN" else "Set your PIN"
        startActivityForResult(
            Intent(this, PinActivity::class.java).putExtra(
                "ttl",
                ttl
            ).putExtra("lbl", "Enter your new PIN"), 1
        )
    }

    private fun confirmNewPin() {
        startActivityForResult(
            Intent(this, PinActivity::class.java).putExtra(
                "ttl",
                "Confirm PIN"
            ).putExtra("lbl", "Re-enter your new PIN"), 2
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val pin = data?.getStringExtra("pin")

        // A cancelled or empty result rebinds the controls, which turns the PIN switch back off if
        // no PIN was saved.
        if (resultCode == Activity.RESULT_CANCELED || pin == null) {
            bindPin()
        }

        if (resultCode == Activity.RESULT_OK && pin != null) {
            // Request 1 is the first entry, so it immediately chains into the confirmation screen
            // as request 2.
            if (requestCode == 1) {
                pinFirst = pin
                confirmNewPin()
            }

            if (requestCode == 2) {
                // Both outcomes clear pinFirst, and a mismatch saves nothing, so the user has to
                // start again from the switch.
                if (pinFirst == pin) {
                    Snackbar.make(swPin, "Pin set successfully", Snackbar.LENGTH_SHORT).show()
                    pinFirst = null
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(
                        "hasPin",
                        true
                    ).putString("pin", pin).apply()
                    bindPin()
                } else {
                    Snackbar.make(swPin, "Pin does not match", Snackbar.LENGTH_SHORT).show()
                    pinFirst = null
                    bindPin()
                }
            }
        }
    }
}
