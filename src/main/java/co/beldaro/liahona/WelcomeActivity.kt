/*
 * Runs a six-page onboarding pager with a skip icon and a next button, both limited to one click
 * per second. Each page change restyles the buttons: white on the first page, the other styling
 * afterwards, and a start label on the last page. Skipping, or pressing next on the last page,
 * records that the welcome was shown and closes the activity.
 */
package co.beldaro.liahona

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.activity_welcome.*

class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        findViewById<ImageView>(R.id.btnSkip).setColorFilter(Color.WHITE)

        findViewById<ImageView>(R.id.btnSkip).onThrottledClick {
            skip()
        }

        findViewById<TextView>(R.id.btnNext).onThrottledClick {
            // Index 5 is the last of WelcomePager's six pages, so next acts like skip there.
            if (vpWelcome.currentItem == 5) skip()
            else vpWelcome.currentItem = vpWelcome.currentItem + 1
        }

        // Observed with this activity as lifecycle owner, so the log fires only while it is
        // started, and the observer is removed on destroy.
        SecurityManager.live.observe(this, Observer<Void> {

            Log.v("wtf_v", this.toString())
        })

        vpWelcome.adapter = WelcomePager(supportFragmentManager)
        ci.setViewPager(vpWelcome)
        vpWelcome.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    findViewById<ImageView>(R.id.btnSkip).setColorFilter(Color.WHITE)
                    findViewById<TextView>(R.id.btnNext).setTextColor(resources.getColor(R.color.cpi))
                    findViewById<TextView>(R.id.btnNext).setBackgroundResource(R.drawable.btn_welcome_white)
                } else {
                    findViewById<TextView>(R.id.btnNext).setBackgroundResource(R.drawable.btn_welcome)
                    findViewById<TextView>(R.id.btnNext).setTextColor(Color.WHITE)
                    findViewById<ImageView>(R.id.btnSkip).colorFilter = null
                }

                if (position == 5) findViewById<TextView>(R.id.btnNext).text = getString(R.string.start_btn)
                else findViewById<TextView>(R.id.btnNext).text = "Next"
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
    }

    private fun skip() {
        // Both the skip icon and next on the last page come through here, so the shown state is
        // stored before the activity closes.
        SettingsManager.storeShown(this)
        finish()
    }
}
