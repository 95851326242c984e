/*
 * Robolectric tests of app start-up and the PIN lock, run through helpers inherited from
 * JournalTest. They cover the first start: user id, install time, welcome pages, default
 * wallpaper, placeholder card, prompt fetch and database version. They also cover the welcome
 * pager's next and skip buttons, when the PIN screen is requested and how its answer is handled,
 * and how the PIN dots follow the digits typed.
 */
package co.beldaro.liahona

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class AppTest : JournalTest() {

    @Test
    fun firstStartShowsHomeAndOpensTheWelcomePages() {
        // The id already exists before the main screen starts; the relaunch at the end must return
        // this same value.
        val userId = prefs().getString("userId", null)
        assertNotNull(userId)
        val controller = launchMain(firstRun = true)
        val main = controller.get()
        val installTime = prefs().getLong("installTime", 0)
        assertTrue(installTime > 0)
        // On a first run the main screen starts the welcome pages and requests a permission
        // straight away.
        assertEquals(WelcomeActivity::class.java.name, started(main).component!!.className)
        assertNotNull(shadowOf(main).lastRequestedPermission)
        assertEquals(R.drawable.wp_1, shadowOf(main.findViewById<ImageView>(R.id.ivWall).drawable).createdFromResId)
        // With no entries, the pager shows a single placeholder card carrying this title.
        val card = main.findViewById<KKViewPager>(R.id.vp).currentPage()
        assertEquals("About my day", card.find<TextView>(R.id.tvTextCenter).text)

        // The prompts fetched at start are stored in the database at schema version 3.
        waitFor { realm().where(Prompt::class.java).findAll().isNotEmpty() }
        assertEquals(3, JSONObject(File(context.filesDir, "default.realm").readText()).getInt("version"))

        // A later start keeps the user id and install time.
        controller.pause().stop().destroy()
        // Launched without firstRun this time, so only what was stored on the first start is
        // carried over.
        launchMain()
        assertEquals(userId, UserManager.getUserId(context))
        assertEquals(installTime, prefs().getLong("installTime", 0))
    }

    @Test
    fun welcomePagesAdvanceToStartAndAreNotShownAgain() {
        val welcome = start(WelcomeActivity::class.java).get()
        val pager = welcome.findViewById<ViewPager>(R.id.vpWelcome)
        val next = welcome.findViewById<TextView>(R.id.btnNext)
        // There are six pages, so five clicks reach index 5. There the button reads as the start
        // button, and the sixth click finishes the activity.
        assertEquals(6, pager.adapter!!.count)
        repeat(5) { click(next) }
        assertEquals(5, pager.currentItem)
        assertEquals(context.getString(R.string.start_btn), next.text)
        click(next)
        assertTrue(welcome.isFinishing)
        // Finishing the pages must have recorded that they were seen, so even a first-run launch
        // doesn't start them again.
        val main = launchMain(firstRun = true).get()
        // Drains every activity started at launch, because a first run may start more than one and
        // the welcome pages must be in none of them.
        val starts = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(WelcomeActivity::class.java.name in starts)
    }

    @Test
    fun skipClosesTheWelcomePages() {
        val welcome = start(WelcomeActivity::class.java).get()
        click(welcome.findViewById(R.id.btnSkip))
        assertTrue(welcome.isFinishing)
        assertTrue(prefs().getBoolean("shown", false))
    }

    @Test
    fun pinIsAskedAtStartOnlyWhenSet() {
        // With no PIN set, nothing is started for a result at launch.
        val unlocked = launchMain()
        assertNull(shadowOf(unlocked.get()).nextStartedActivityForResult)
        unlocked.pause().stop().destroy()

        // A PIN stored in plain text by an earlier version still unlocks, and is then kept hashed.
        prefs().edit().putBoolean("hasPin", true).putString("pin", "1234").apply()
        val controller = launchMain()
        // Launch alone has already replaced the plain PIN with its hash, before any digits are
        // typed.
        assertEquals(SecurityManager.hashPin(context, "1234"), prefs().getString("pin", null))
        val main = controller.get()
        val ask = shadowOf(main).nextStartedActivityForResult
        // 234 is the request code the PIN screen is started with, and the results below are
        // matched against it.
        assertEquals(234, ask.requestCode)

        // The PIN screen has no back button and answers with what was typed at four digits; coming
        // back with the right PIN asks no more.
        controller.pause().stop()
        // The PIN screen is started with the exact intent the main screen asked for, and its
        // result is later handed back by hand.
        val pinController = start(PinActivity::class.java, ask.intent)
        val pin = pinController.get()
        assertEquals(android.view.View.GONE, pin.findViewById<ImageView>(R.id.btnBack).visibility)
        pin.findViewById<EditText>(R.id.etFake).setText("1234")
        // The fourth digit finishes the screen at once; there is no confirm step.
        assertTrue(pin.isFinishing)
        pinController.pause().stop().destroy()
        shadowOf(main).receiveResult(ask.intent, shadowOf(pin).resultCode, shadowOf(pin).resultIntent)
        controller.restart().resume()
        idle()
        assertFalse(main.isFinishing)
        assertNull(shadowOf(main).nextStartedActivityForResult)

        // Once the 5 s have passed the next return asks again, except once after picture picking.
        prefs().edit().putLong("lastCheck", System.currentTimeMillis() - 6000).apply()
        SecurityManager.fromImages = true
        controller.pause().stop().restart().resume()
        idle()
        assertNull(shadowOf(main).nextStartedActivityForResult)
        // This return asks again, so the return skipped through fromImages left lastCheck in the
        // past.
        controller.pause().stop().restart().resume()
        idle()
        assertEquals(234, shadowOf(main).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun wrongPinOrCancelClosesTheApp() {
        prefs().edit().putBoolean("hasPin", true).putString("pin", "1234").apply()
        val main = launchMain().get()
        val ask = shadowOf(main).nextStartedActivityForResult
        // A PIN that doesn't match shows this toast and closes the main screen.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, Intent().putExtra("pin", "4321"))
        assertEquals("Incorrect pin", ShadowToast.getTextOfLatestToast())
        assertTrue(main.isFinishing)

        val other = launchMain().get()
        // Cancelling the PIN screen closes the main screen too.
        shadowOf(other).receiveResult(shadowOf(other).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(other.isFinishing)
    }

    @Test
    fun pinDotsFollowTheDigits() {
        val pin = start(PinActivity::class.java).get()
        val field = pin.findViewById<EditText>(R.id.etFake)
        val dots = listOf(R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4).map { pin.findViewById<ImageView>(it) }
        field.setText("12")
        // Each typed digit lights its dot at full alpha, and the rest stay at 0.3.
        assertEquals(listOf(1f, 1f, .3f, .3f), dots.map { it.alpha })
        assertFalse(pin.isFinishing)
        field.setText("")
        assertEquals(listOf(.3f, .3f, .3f, .3f), dots.map { it.alpha })
        field.setText("9876")
        assertTrue(pin.isFinishing)
        // The result carries the hash of the digits, not the digits themselves.
        assertEquals(SecurityManager.hashPin(context, "9876"), shadowOf(pin).resultIntent.getStringExtra("pin"))
    }
}
