/*
 * PIN entry runs through a hidden EditText, etFake: each text change runs bindInput, which lights
 * one of four dot images per typed character and, at exactly four, hashes the text with
 * SecurityManager.hashPin and finishes. The extras "real", "ttl" and "lbl" pick the mode, header
 * and label. In real mode the back button is hidden and, when the "hasFin" preference is set and
 * biometrics are available, a biometric prompt opens at once; success returns the stored "pin"
 * preference unchanged. Back returns RESULT_CANCELED.
 */
package co.beldaro.liahona

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager

/**
 * Collects a four-digit PIN and returns its hash as the "pin" extra with RESULT_OK. In real mode a
 * successful biometric check returns the stored hash instead.
 */
class PinActivity : AppCompatActivity() {

    /**
     * Initialized only in real mode, and goFingerPrint is reached only through checkMe, which also
     * runs only in real mode, so the lateinit is never read unset.
     */
    private lateinit var biometricPrompt: BiometricPrompt
    var realMode = false
    var header = "PIN"
    var label = "Enter pin"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        realMode = intent.getBooleanExtra("real", false)
        // A missing "ttl" or "lbl" extra keeps the defaults "PIN" and "Enter pin".
        val ttl = intent.getStringExtra("ttl")
        header = if (ttl != null) ttl else header
        val lbl = intent.getStringExtra("lbl")
        label = if (lbl != null) lbl else label


        if (realMode) {
            biometricPrompt = createBiometricPrompt()
        }

        setContentView(R.layout.activity_pin)
        val ttlView = findViewById<TextView>(R.id.ttl)
        ttlView.text = header
        val lblView = findViewById<TextView>(R.id.lbl)
        lblView.text = label

        if (realMode) {
            findViewById<ImageView>(R.id.btnBack).visibility = View.GONE
        }

        // The listener is attached even in real mode, where the button is GONE and so cannot be
        // tapped.
        findViewById<ImageView>(R.id.btnBack).onThrottledClick {
            onBackPressed()
        }
        // The observer only logs and changes no state.
        SecurityManager.live.observe(this, Observer {
            Log.v("wtf_v", this.toString())
        })
        // Every keystroke in the hidden field redraws the dots, so typing the fourth character
        // finishes the activity right away.
        findViewById<EditText>(R.id.etFake).addTextChangedListener(object :
            Utils.SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                bindInput()
            }

        })


        // The first call dims all four dots to 0.3 for the empty field.
        bindInput()
        if (realMode) {
            checkMe()
        }

    }

    private fun createBiometricPrompt(): BiometricPrompt {
        val executor = ContextCompat.getMainExecutor(this)

        val callback = object : BiometricPrompt.AuthenticationCallback() {

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Cancelling, or choosing "Input pin instead", is silent and leaves the user on
                // the PIN screen; any other error is shown as a toast.
                if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON && errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                    Toast.makeText(
                        this@PinActivity,
                        errString, Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }

            // Only a toast; the activity stays open, so the PIN can still be typed.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Toast.makeText(
                    this@PinActivity,
                    "Biometric failure", Toast.LENGTH_SHORT
                )
                    .show()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                // The callback runs on the main executor, so the view and result calls in
                // onFingerSuccess run on the main thread.
                onFingerSuccess()
            }
        }

        return BiometricPrompt(this, executor, callback)
    }

    private fun checkMe() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // "hasFin" defaults to false, so biometrics stay off until it is set; canAuthenticate must
        // also report BIOMETRIC_SUCCESS, otherwise only the typed PIN is used.
        if (prefs.getBoolean("hasFin", false)) {
            if (BiometricManager.from(this)
                    .canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
            ) {
                goFingerPrint()
            }
        }

    }

    private fun goFingerPrint() {
        val promptInfo = createPromptInfo()
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Without a device-credential fallback, the builder needs negative button text; here it labels
     * the way back to typing the PIN.
     */
    private fun createPromptInfo(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle("Verify your identity")
            .setConfirmationRequired(false)
            .setNegativeButtonText("Input pin instead")
            .build()
    }

    /**
     * Length n lights the first n dots at alpha 1 and dims the rest to 0.3; for example "12"
     * lights pin1 and pin2. A length above four matches no branch and changes nothing.
     */
    private fun bindInput() {
        val etFake = findViewById<EditText>(R.id.etFake)
        val len = etFake.text.toString().length
        when (len) {
            0 -> {

                findViewById<ImageView>(R.id.pin1).alpha = .3f
                findViewById<ImageView>(R.id.pin2).alpha = .3f
                findViewById<ImageView>(R.id.pin3).alpha = .3f
                findViewById<ImageView>(R.id.pin4).alpha = .3f
            }
            1 -> {

                findViewById<ImageView>(R.id.pin1).alpha = 1f
                findViewById<ImageView>(R.id.pin2).alpha = .3f
                findViewById<ImageView>(R.id.pin3).alpha = .3f
                findViewById<ImageView>(R.id.pin4).alpha = .3f
            }
            2 -> {

                findViewById<ImageView>(R.id.pin1).alpha = 1f
                findViewById<ImageView>(R.id.pin2).alpha = 1f
                findViewById<ImageView>(R.id.pin3).alpha = .3f
                findViewById<ImageView>(R.id.pin4).alpha = .3f
            }
            3 -> {

                findViewById<ImageView>(R.id.pin1).alpha = 1f
                findViewById<ImageView>(R.id.pin2).alpha = 1f
                findViewById<ImageView>(R.id.pin3).alpha = 1f
                findViewById<ImageView>(R.id.pin4).alpha = .3f

            }
            4 -> {

                findViewById<ImageView>(R.id.pin1).alpha = 1f
                findViewById<ImageView>(R.id.pin2).alpha = 1f
                findViewById<ImageView>(R.id.pin3).alpha = 1f
                findViewById<ImageView>(R.id.pin4).alpha = 1f

                // Only reached on the fourth character; onAll sets the result and finishes.
                onAll()
            }
        }
    }

    private fun onFingerSuccess() {
        val etFake = findViewById<EditText>(R.id.etFake)

        Utils.hideKeyboardFrom(etFake)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The stored value goes back as is; when no "pin" preference exists the extra is null but
        // the result is still RESULT_OK.
        val pin = prefs.getString("pin", null)
        setResult(Activity.RESULT_OK, Intent().putExtra("pin", pin))

        finish()
    }

    private fun onAll() {
        val etFake = findViewById<EditText>(R.id.etFake)

        Utils.hideKeyboardFrom(etFake)

        // The result carries the hash of the four typed characters, never the raw digits.
        setResult(
            Activity.RESULT_OK,
            Intent().putExtra("pin", SecurityManager.hashPin(this, findViewById<EditText>(R.id.etFake).text.toString()))
        )

        finish()
    }

    override fun onBackPressed() {
        val etFake = findViewById<EditText>(R.id.etFake)

        Utils.hideKeyboardFrom(etFake)

        // Set before super.onBackPressed so the cancel result is in place when the activity
        // finishes.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()

    }
}
