/*
 * Drives the search screen and the two managers behind it, using the shared JournalTest helpers.
 * Entries are stored with addPost, the screen is reached from MainActivity's search button, and
 * each typed query is checked after the main looper's clock has been advanced with later. The
 * first test walks one screen instance through short, matching, failing and cleared queries, so
 * each step relies on the field text and recent searches left by the step before. The other two
 * tests call PostManager and RecentsManager directly, with no activity, to pin down ordering,
 * version and recents rules.
 */
package co.beldaro.liahona

import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.adroitandroid.chipcloud.ChipCloud
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchTest : JournalTest() {

    /**
     * Pairs each BackgroundColorSpan on the view's text with its start index. The text must be
     * Spanned, or the cast throws.
     */
    private fun spans(view: TextView) = (view.text as Spanned).let { text ->
        text.getSpans(0, text.length, BackgroundColorSpan::class.java).map { text.getSpanStart(it) to it.backgroundColor }
    }

    @Test
    fun searchShowsHighlightedMatchesAndKeepsRecentSearches() {
        // One text gives version 1 as the latest version, with the title "Long walk".
        val walk = addPost(at(2026, 12, 1), "I went for a walk. Then I ate. Walking home was nice.", title = "Long walk")
        // Only the older version contains "walk", so a search for WALK must not list this entry
        // and just one result is expected.
        addPost(at(2026, 12, 2), "A walk in an old version", "Nothing here now")
        val main = launchMain().get()
        click(main.findViewById(R.id.btnSearch))
        val search = open<SearchActivity>(started(main))
        val field = search.findViewById<EditText>(R.id.etSearch)
        val results = search.findViewById<RecyclerView>(R.id.rvSearch)
        val noResults = search.findViewById<TextView>(R.id.lblNoResults)
        val chips = search.findViewById<ChipCloud>(R.id.chipsRecents)
        fun chipTexts() = chips.children().map { (it as TextView).text.toString() }
        // Before any search, the recents cloud holds only the "Today" chip.
        assertEquals(listOf("Today"), chipTexts())

        field.setText("wa")
        // Each setText is followed by 1.5 s of looper time, so any delayed search has run before
        // the asserts.
        later(1500)
        // Two characters are expected to leave the results list hidden.
        assertEquals(View.GONE, results.visibility)

        // Upper case still matches the lower-case text, so matching is expected to ignore case.
        field.setText("WALK")
        later(1500)
        assertEquals(View.VISIBLE, results.visibility)
        assertEquals(1, results.adapter!!.itemCount)
        val row = results.getChildAt(0)
        val highlight = context.getColor(R.color.search_span)
        // In "Long walk" the match starts at index 5, after "Long ", and it is the title's only
        // highlighted span.
        assertEquals(listOf(5 to highlight), spans(row.find(R.id.tvTitle)))
        val phrases = row.find<LinearLayout>(R.id.llContent).children()
        assertEquals(listOf("I went for a walk.", "Walking home was nice."), phrases.map { it.find<TextView>(R.id.tvPhrase).text.toString() })
        // In the second phrase the match opens the sentence, so its span starts at 0.
        assertEquals(listOf(0 to highlight), spans(phrases[1].find(R.id.tvPhrase)))
        // A divider is shown under every phrase except the last.
        assertEquals(listOf(View.VISIBLE, View.GONE), phrases.map { it.find<View>(R.id.vDivider).visibility })
        click(row.find(R.id.card))
        assertEquals(walk.id, started(search).getStringExtra("post_id"))

        // A query with no match should show the empty label and hide the list.
        field.setText("zebra")
        later(1500)
        assertEquals(View.VISIBLE, noResults.visibility)
        assertEquals(View.GONE, results.visibility)

        // The clear button brings back the recent searches; a chip searches again.
        click(search.findViewById(R.id.btnDel))
        assertEquals("", field.text.toString())
        // Recents are newest first. "wa" is absent because it is under three characters.
        assertEquals(listOf("zebra", "WALK"), chipTexts())
        // Index 1 is the WALK chip. Tapping it refills the field and runs the search again.
        click(chips.getChildAt(1))
        later(1500)
        assertEquals("WALK", field.text.toString())
        assertEquals(1, results.adapter!!.itemCount)
    }

    @Test
    fun queryFindsLatestVersionsOnceEachOldestFirst() {
        // The latest version reads "sun", so this entry must be left out even though an older
        // version matched.
        addPost(at(2026, 1, 1), "rain", "sun")
        // The latest text matches twice, but the entry must appear only once.
        val both = addPost(at(2026, 3, 1), "rain and more rain", title = "Rain")
        // This entry was created earliest, so it should come first although it was stored last:
        // results go by creation time, oldest first.
        val first = addPost(at(2025, 5, 1), "Rain")
        PostManager.init()
        var found = listOf<Post>()
        // The assert that follows reads found straight away, so the callback is expected to have
        // run by then.
        PostManager.queryPosts("rAIn") { found = it }
        assertEquals(listOf(first.id, both.id), found.map { it.id })
    }

    @Test
    fun recentsNeedThreeCharactersAndReplaceTheSearchTheyExtend() {
        // "ab  " has only two characters without its spaces and should be dropped. "apple" extends
        // "app" and replaces it, which leaves pear and apple.
        for (query in listOf("ab  ", "app", "apple", "pear")) {
            RecentsManager.store(query)
            // The pause gives each stored recent its own timestamp, so newest-first order is well
            // defined.
            Thread.sleep(5)
        }
        assertEquals(listOf("pear", "apple"), RecentsManager.listRecents().map { it.query })

        // Past 50, the newest are listed.
        RealmManager.transaction { (1..60).forEach { realm().copyToRealm(Recent("query $it", System.currentTimeMillis() + it)) } }
        val listed = RecentsManager.listRecents()
        assertEquals(50, listed.size)
        // Query 60 gets the largest time offset, so it heads the list.
        assertEquals("query 60", listed.first().query)
    }
}
