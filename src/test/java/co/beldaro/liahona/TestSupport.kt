package co.beldaro.liahona

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import co.beldaro.liahona.server.GraphQLServer
import com.bumptech.glide.Glide
import io.realm.Realm
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.junit.runners.model.FrameworkMethod
import sun.bob.mcalendarview.MCalendarView
import sun.bob.mcalendarview.views.MonthView
import sun.bob.mcalendarview.vo.DateData
import sun.bob.mcalendarview.vo.DayData
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date

/**
 * The server stand-in runs once per test sandbox; the app is pointed at it before its client is built.
 */
object StandIn {
    val server = GraphQLServer()
    val port: Int

    init {
        System.setProperty("liahona.server", server.start())
        port = server.port
    }
}

/**
 * Each test starts as a fresh install: the app's own singletons outlive a test inside Robolectric's
 * sandbox, so every activity a test opens is closed after it and the picture flag is cleared.
 */
@RunWith(JournalRunner::class)
abstract class JournalTest {
    @Before
    fun freshInstall() {
        StandIn.port
        SecurityManager.fromImages = false
        SettingsManager.init(context)
    }

    // Work left on the main looper runs first: a LiveData value posted but dropped with the queue
    // would stop that LiveData from posting again in later tests.
    @After
    fun closeActivities() {
        idle()
        controllers.reversed().forEach { it.close() }
        idle()
        controllers.clear()
        Glide.tearDown()
    }
}

/**
 * Robolectric never loads "sun." classes into its sandbox, so the calendar stand-in (sun.bob.mcalendarview,
 * the package the app imports) would not see the sandbox's Android views: this runner lets it in.
 */
class JournalRunner(cls: Class<*>) : RobolectricTestRunner(cls) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration {
        val config = super.createClassLoaderConfig(method)
        fun <T> field(name: String): T = InstrumentationConfiguration::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(config) as T
        return object : InstrumentationConfiguration(field("classNameTranslations"), field("interceptedMethods"),
            field("instrumentedPackages"), field("instrumentedClasses"), field("classesToNotAcquire"),
            field("packagesToNotAcquire"), field("classesToNotInstrument"), field("packagesToNotInstrument"),
            field("classesToNotInstrumentRegex")) {
            override fun shouldAcquire(name: String) = name.startsWith("sun.bob.") || super.shouldAcquire(name)
        }
    }
}

val controllers = mutableListOf<ActivityController<*>>()

fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(cls, intent).also { controllers.add(it) }.setup().also { idle() }

val context: Context get() = RuntimeEnvironment.getApplication()

fun prefs() = PreferenceManager.getDefaultSharedPreferences(context)

fun realm(): Realm = Realm.getDefaultInstance()

/** Runs what is due on the main looper, with a frame's time for pending layouts. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

/** Lets the main looper's clock run on, e.g. past the 1 s throttle of a click. */
fun later(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun click(view: View) {
    view.performClick()
    later()
}

/** Runs the main looper until the condition holds, for work that comes back from other threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

/** Starts the app the way the launcher does; unless it is a first run, welcome pages and storage access are done. */
fun launchMain(firstRun: Boolean = false): ActivityController<MainActivity> {
    StandIn.port
    if (!firstRun) {
        prefs().edit().putBoolean("shown", true).apply()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
    return start(MainActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName))
}

/** Starts the activity an intent that the app sent names, as Android would. */
fun <T : Activity> open(intent: Intent): T {
    @Suppress("UNCHECKED_CAST")
    return start(Class.forName(intent.component!!.className) as Class<T>, intent).get()
}

fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

fun at(year: Int, month: Int, day: Int): Long = Calendar.getInstance().apply { clear(); set(year, month - 1, day, 12, 0) }.timeInMillis

/** Stores an entry the way PostActivity does: an empty version 0, then one version a text; the last is the latest. */
fun addPost(created: Long, vararg texts: String, title: String? = null, favorite: Boolean = false, image: String? = null): Post {
    val post = Post("p$created", created, SimpleDateFormat("yyyy_MM").format(Date(created)), favorite, null)
    RealmManager.transaction {
        realm().copyToRealmOrUpdate(post)
        realm().copyToRealm(PostIteration(0, post.id))
        texts.forEachIndexed { i, text -> realm().copyToRealm(PostIteration(i + 1, post.id, image, text, title)) }
    }
    PostManager.postsLive.reload()
    return post
}

/** A picture file of the given size, as the picker leaves one. */
fun picture(name: String, width: Int = 200, height: Int = 400): String {
    val file = File(context.filesDir, "$name.png")
    file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.path
}

fun <T : View> View.find(id: Int): T = findViewById(id)

fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

/** The page a pager shows now. */
fun ViewGroup.currentPage(): View = children().first { it.left == scrollX }

fun MCalendarView.tapDay(date: DateData) {
    val grid = (currentPage() as ViewGroup).children().first { it is MonthView } as MonthView
    val i = (0 until grid.count).first { (grid.adapter.getItem(it) as DayData).date == date }
    grid.performItemClick(grid.getChildAt(i), i, 0)
    idle()
}
