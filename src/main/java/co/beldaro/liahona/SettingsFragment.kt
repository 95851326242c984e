/*
 * Shows the settings screen. Three rows open the appearance, security and backup screens, and a
 * switch turns writing prompts on or off through SettingsManager, which caches the value and
 * writes it to preferences. Two more rows open the privacy and terms pages through a view intent.
 * Each row's click is wired through onThrottledClick rather than a plain click listener.
 */
package co.beldaro.liahona

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnAppearance.onThrottledClick {
            startActivity(Intent(requireContext(), AppearanceActivity::class.java))
        }
        btnSecurity.onThrottledClick {
            startActivity(Intent(requireContext(), SecurityActivity::class.java))
        }
        btnBackup.onThrottledClick {
            startActivity(Intent(requireContext(), BackupActivity::class.java))
        }

        // The switch is set from SettingsManager's cached value before its listener is attached,
        // so this first set doesn't write the same value back to preferences.
        swPrompts.isChecked = SettingsManager.prompts
        swPrompts.setOnCheckedChangeListener { _, isChecked ->
            SettingsManager.storePrompts(isChecked, requireContext())
        }

        btnPrivacy.onThrottledClick {
            openWeb(Config.PRIVACY)
        }
        btnTerms.onThrottledClick {
            openWeb(Config.TERMS_OF_SERVICE)
        }
    }

    private fun openWeb(url: String) {
        // If no app can open the link, the failure is swallowed.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
        }
    }
}
