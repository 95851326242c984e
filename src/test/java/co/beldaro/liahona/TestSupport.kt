package co.beldaro.liahona

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import co.beldaro.liahona.server.GraphQLServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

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

val context: Context get() = RuntimeEnvironment.getApplication()

fun prefs() = PreferenceManager.getDefaultSharedPreferences(context)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, for work that comes back from other threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

/** Starts the app the way the launcher does; the welcome pages are marked seen unless asked for. */
fun launchMain(welcome: Boolean = false): ActivityController<MainActivity> {
    StandIn.port
    if (!welcome) prefs().edit().putBoolean("shown", true).apply()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

/** Stores an entry and its versions the way PostActivity does; the last text is the latest version. */
fun addPost(created: Long, vararg texts: String, title: String? = null, favorite: Boolean = false, image: String? = null): Post {
    val post = Post("p$created", created, java.text.SimpleDateFormat("yyyy_MM").format(java.util.Date(created)), favorite, null)
    RealmManager.transaction {
        io.realm.Realm.getDefaultInstance().copyToRealmOrUpdate(post)
        texts.forEachIndexed { i, text ->
            io.realm.Realm.getDefaultInstance().copyToRealm(PostIteration(i + 1, post.id, image, text, title))
        }
    }
    PostManager.postsLive.reload()
    return post
}

fun <T : View> View.find(id: Int): T = findViewById(id)
