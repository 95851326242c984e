/*
 * Checks the features that call the GraphQL server held by StandIn: the passage lookup in the post
 * editor, the prompts fetched at launch, and parsing of the bibles query through the app's Apollo
 * client. Edits open through an explicit PostActivity intent carrying post_id. Network failure is
 * simulated by stopping the StandIn server for the length of a block and restarting it afterwards
 * on the same port. Replies come back on other threads, so the tests poll with waitFor or wait on
 * a latch instead of idling once.
 */
package co.beldaro.liahona

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ServerTest : JournalTest() {

    /**
     * Opens the editor for an existing entry, passing its id as post_id the way the app does.
     */
    private fun edit(post: Post) =
        open<PostActivity>(Intent(context, PostActivity::class.java).putExtra("post_id", post.id))

    /**
     * Texts of every Prompt row currently stored in Realm.
     */
    private fun prompts() = realm().where(Prompt::class.java).findAll().map { it.text }

    /** Runs with the server stand-in stopped, as when the network fails. */
    private fun offline(block: () -> Unit) {
        // Restarting in finally brings the server back even when the block fails an assertion. It
        // reuses StandIn.port, so the address the app was given stays valid for later tests.
        StandIn.server.stop()
        try {
            block()
        } finally {
            StandIn.server.start(StandIn.port)
        }
    }

    @Test
    fun passageIsChosenForTheStoryAndKeptWithTheVersion() {
        val post = addPost(at(2026, 12, 1), "x")
        val activity = edit(post)
        val button = activity.findViewById<View>(R.id.btnAddPassage)
        val passage = activity.findViewById<View>(R.id.containerPassage)
        // The passage is chosen from the story text, and a story this long enables the button.
        activity.findViewById<CustomAreText>(R.id.etStory).setText("I will go and do what the Lord hath commanded")
        assertTrue(button.isEnabled)
        // The button should be disabled while the request is out and enabled again once the reply
        // is handled.
        button.performClick()
        assertFalse(button.isEnabled)
        // The reply arrives from another thread, so the main looper is polled until the passage
        // box shows.
        waitFor { passage.visibility == View.VISIBLE }

        assertEquals("1 Nephi 3:7-8", activity.findViewById<TextView>(R.id.tvPassageTitle).text)
        val verses = activity.findViewById<LinearLayout>(R.id.scriptureContainer).children()
        assertEquals(listOf("7", "8"), verses.map { it.find<TextView>(R.id.tvRef).text.toString() })
        assertTrue(verses[0].find<TextView>(R.id.tvScript).text.startsWith("And it came to pass that I, Nephi"))
        // The title and both verse references are expected on the entry's latest version, not only
        // on screen.
        val kept = post.lastIteration!!
        assertEquals("1 Nephi 3:7-8", kept.passageTitle)
        assertEquals(2, kept.passageRefs!!.size)
        assertTrue(button.isEnabled)

        // The link button should start a VIEW intent for the passageLink stored on that version.
        click(activity.findViewById(R.id.btnLink))
        val browser = started(activity)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(kept.passageLink, browser.dataString)
    }

    @Test
    fun failedPassageRequestFreesTheButton() {
        val activity = edit(addPost(at(2026, 12, 1), "x"))
        val button = activity.findViewById<View>(R.id.btnAddPassage)
        activity.findViewById<CustomAreText>(R.id.etStory).setText("A long enough story")
        // With the server stopped, the request fails. The button must still come back enabled, and
        // the passage box must stay hidden.
        offline {
            button.performClick()
            assertFalse(button.isEnabled)
            waitFor { button.isEnabled }
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.containerPassage).visibility)
    }

    @Test
    fun passageButtonNeedsALongerStoryAndNoIntro() {
        val activity = edit(addPost(at(2026, 12, 1), "x"))
        val button = activity.findViewById<View>(R.id.btnAddPassage)
        val story = activity.findViewById<CustomAreText>(R.id.etStory)
        // "Hi" is too short and "A long enough story" passes. Any intro text disables the button
        // again.
        story.setText("Hi")
        assertFalse(button.isEnabled)
        story.setText("A long enough story")
        assertTrue(button.isEnabled)
        activity.findViewById<EditText>(R.id.etIntro).setText("An intro")
        assertFalse(button.isEnabled)
    }

    @Test
    fun promptsAreFetchedAtStartAndKeptOnEmptyOrFailedReplies() {
        launchMain()
        // Launching MainActivity fetches prompts in the background, so the test waits until six
        // are stored.
        waitFor { prompts().size == 6 }
        val stored = prompts()
        assertTrue(stored.all { !it.isNullOrBlank() })
        // An empty reply must leave the stored prompts untouched.
        PostManager.storePrompts(emptyList())
        idle()
        assertEquals(stored, prompts())
        // A failed fetch must leave them untouched too. The sleep lets the failing call return
        // before idle runs its callbacks.
        offline {
            PostManager.listPrompts()
            Thread.sleep(500)
            idle()
        }
        assertEquals(stored, prompts())
    }

    @Test
    fun biblesQueryParsesTheBiblesAndTheirBooks() {
        // Reading the port forces StandIn's init, which starts the server and sets liahona.server
        // before the client is built.
        StandIn.port
        val done = CountDownLatch(1)
        var data: BiblesQuery.Data? = null
        // Both callbacks count down, so await also returns on failure. In that case data stays
        // null and the next !! throws.
        Apollo.client().query(BiblesQuery()).enqueue(object : ApolloCall.Callback<BiblesQuery.Data>() {
            override fun onResponse(response: Response<BiblesQuery.Data>) {
                data = response.data()
                done.countDown()
            }

            override fun onFailure(e: ApolloException) = done.countDown()
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // The reply should hold exactly one bible, since single throws otherwise.
        val bible = data!!.bibles!!.single()!!
        assertEquals("The Book of Mormon", bible.name)
        val books = bible.books!!.map { it!!.name }
        assertEquals("1 Nephi", books.first())
        assertTrue("Moroni" in books)
    }
}
