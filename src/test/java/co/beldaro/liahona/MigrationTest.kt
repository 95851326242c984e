/*
 * Robolectric tests of upgrading a journal stored at schema version 0. storeVersion0 writes the
 * database file directly as JSON, one entry per passage, each holding its passage as plain text.
 * The tests check that opening the database moves it to version 3, and that each passage is split
 * into a title and numbered verses, which the entry screen then shows.
 */
package co.beldaro.liahona

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class MigrationTest : JournalTest() {

    /** A journal stored at schema version 0: passages as plain text, no Prompt class. */
    private fun storeVersion0(vararg passages: String) {
        // Passage i becomes entry p plus i, dated day i + 1 of one month, with a single version
        // whose text is "Entry i".
        val iterations = passages.mapIndexed { i, passage ->
            """{"version": 1, "postId": "p$i", "text": "Entry $i", "title": null, "image": null, "passage": ${JSONObject.quote(passage)}}"""
        }
        val posts = passages.indices.map { """{"id": "p$it", "created": ${at(2026, 10, it + 1)}, "monther": "2026_10", "favorite": false}""" }
        File(context.filesDir, "default.realm").writeText("""{"version": 0,
            "schema": {"Post": {"fields": {"id": "String", "created": "Long", "monther": "String", "favorite": "boolean"}, "primaryKey": "id"},
                "PostIteration": {"fields": {"version": "int", "postId": "String", "image": "String", "text": "String", "title": "String", "passage": "String"}}},
            "data": {"Post": [${posts.joinToString()}], "PostIteration": [${iterations.joinToString()}]}}""")
    }

    private fun iteration(id: String) = realm().where(PostIteration::class.java).equalTo("postId", id).findFirst()!!

    @Test
    fun olderDatabaseIsUpgradedAtStartAndItsPassageShown() {
        // The first line is the reference and each later non-blank line is a verse. The blank line
        // is skipped, so the three verses number 21, 22 and 23, and the title becomes 21-23.
        storeVersion0("Alma 32:21\nAnd now as I said concerning faith\n\nAnd now, behold\nAnd now, he imparteth his word")
        launchMain()
        assertEquals(3, JSONObject(File(context.filesDir, "default.realm").readText()).getInt("version"))
        // Migrated entries get no prompt.
        assertNull(realm().where(Post::class.java).findFirst()!!.prompt)
        waitFor { realm().where(Prompt::class.java).findAll().isNotEmpty() }

        val entry = open<PostActivity>(Intent(context, PostActivity::class.java).putExtra("post_id", "p0"))
        assertEquals("Alma 32:21-23", entry.findViewById<TextView>(R.id.tvPassageTitle).text)
        val verses = entry.findViewById<LinearLayout>(R.id.scriptureContainer).children()
        assertEquals(listOf("21", "22", "23"), verses.map { it.find<TextView>(R.id.tvRef).text.toString() })
        assertEquals("And now, behold", verses[1].find<TextView>(R.id.tvScript).text)
    }

    @Test
    fun passageTextIsSplitIntoNumberedVerses() {
        storeVersion0("Moroni 10:4,5\nFirst\nSecond", "John 3:16-18\nA\nB\nC", "Ether twelve\nNo colon")
        // Calling realm() here opens the stored database, and that is what upgrades it; no
        // activity is needed.
        realm()
        val comma = iteration("p0")
        // Comma-separated numbers are handed out in order, one per verse line: 4, then 5.
        assertEquals(listOf("4" to "First", "5" to "Second"), comma.passageRefs!!.map { it.ref to it.text })
        assertEquals("Moroni 10:4,5", comma.passageTitle)
        assertEquals("John 3:16-18", iteration("p1").passageTitle)
        assertEquals(listOf("16", "17", "18"), iteration("p1").passageRefs!!.map { it.ref })
        val noColon = iteration("p2")
        assertEquals("Ether twelve", noColon.passageTitle)
        // Without a colon the first line stays as the title and no verses are made, even though a
        // line follows.
        assertEquals(0, noColon.passageRefs!!.size)
    }
}
