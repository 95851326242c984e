/*
 * Robolectric tests of the main feed in its three layouts, run with native graphics on a tall
 * screen. Before each test three entries are stored: two in one month and one in the month before,
 * with one of them a favourite with a picture. The tests cover the swipe cards and their month
 * header, the single card shown for an empty journal, and cycling the layout button. They also
 * cover the list's month headers, colours, favourite marks and pictures, the titles setting, the
 * grid's picture heights, and wrapWithFake.
 */
package co.beldaro.liahona

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.util.Date

@Config(qualifiers = "w360dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedTest : JournalTest() {
    /**
     * Stored fresh for each test by entries(), and used to match the ids that taps open.
     */
    lateinit var nov: Post
    lateinit var lunch: Post
    lateinit var walk: Post

    @Before
    fun entries() {
        nov = addPost(at(2026, 11, 10), "<p>A quiet day at home</p>")
        // Two versions, the last being "Lunch", so rows show the latest text; it is the only
        // favourite and the only entry with a picture.
        lunch = addPost(at(2026, 12, 5), "old", "Lunch", favorite = true, image = "<OMGIMG>" + picture("lunch"))
        walk = addPost(at(2026, 12, 12), "We walked", title = "Walk")
    }

    /**
     * Rows are read as the list's laid-out children, not from its adapter.
     */
    private fun rows(main: MainActivity) = (main.findViewById<RecyclerView>(R.id.rv)).children()

    @Test
    fun swipeCardsShowNewestFirstAndFollowThePage() {
        val main = launchMain().get()
        val vp = main.findViewById<KKViewPager>(R.id.vp)
        val month = main.findViewById<TextView>(R.id.tvCurMonth)
        assertEquals(3, vp.adapter!!.count)
        // The newest entry is the first card and shows its title.
        assertEquals("Walk", vp.currentPage().find<TextView>(R.id.tvTextCenter).text)
        assertEquals("DEC", month.text)
        // This view shows the current card's year.
        assertEquals("2026", main.findViewById<TextView>(R.id.tvCounter).text)

        vp.setCurrentItem(2, false)
        idle()
        assertEquals("NOV", month.text)
        // HTML tags are stripped and the text is shortened, ending in three dots.
        assertEquals("A quiet day at ...", vp.currentPage().find<TextView>(R.id.tvTextCenter).text)
        click(vp.currentPage())
        assertEquals(nov.id, started(main).getStringExtra("post_id"))

        // The month header opens the calendar at that month.
        click(month)
        idle()
        val calendar = main.supportFragmentManager.findFragmentById(R.id.container) as CalendarFragment
        // monther is held in the yyyy_MM form, the same pattern wrapWithFake uses.
        assertEquals("2026_11", calendar.monther)
        assertEquals("November", main.findViewById<TextView>(R.id.tvCurMonth).text)
    }

    @Test
    fun emptyJournalShowsOneCardThatOpensANewEntry() {
        RealmManager.transaction { listOf(nov, lunch, walk).forEach { it.deleteFromRealm() } }
        val main = launchMain().get()
        val vp = main.findViewById<KKViewPager>(R.id.vp)
        // With no entries a single placeholder card stands in; tapping it starts a new entry with
        // no post id.
        assertEquals(1, vp.adapter!!.count)
        assertEquals("About my day", vp.currentPage().find<TextView>(R.id.tvTextCenter).text)
        click(vp.currentPage())
        val intent = started(main)
        assertEquals(PostActivity::class.java.name, intent.component!!.className)
        assertEquals(null, intent.getStringExtra("post_id"))

        click(main.findViewById(R.id.btnSearch))
        assertEquals(SearchActivity::class.java.name, started(main).component!!.className)
    }

    @Test
    fun layoutButtonCyclesSwipeCardsListAndGrid() {
        val main = launchMain().get()
        val expected = listOf(FeedFragment::class.java, StaggeredFeedFragment::class.java, CarouselFragment::class.java)
        expected.forEachIndexed { i, fragment ->
            click(main.findViewById(R.id.btnFeedType))
            assertEquals(fragment, main.supportFragmentManager.findFragmentById(R.id.container)!!.javaClass)
            // Starting from viewType 0, each click stores (i + 1) % 3: the first click stores 1
            // and the list, the second 2 and the grid, and the third 0 and the cards again.
            assertEquals((i + 1) % 3, prefs().getInt("viewType", -1))
        }
    }

    @Test
    fun listShowsMonthHeadersColoursFavouritesAndPictures() {
        // The view type is read at launch, so it is stored before launchMain.
        prefs().edit().putInt("viewType", 1).apply()
        val main = launchMain().get()
        val rows = rows(main)
        assertEquals(3, rows.size)
        val headers = rows.map { it.find<View>(R.id.cntCur).visibility == View.VISIBLE }
        // A header shows only on the first row of each month, so the two rows of the newer month
        // share one header.
        assertEquals(listOf(true, false, true), headers)
        assertEquals("NOV", rows[2].find<TextView>(R.id.tvCurMonth).text)

        // "Walk" sums to 399, so it takes the tenth colour.
        assertEquals(context.getColor(R.color.ph_10), rows[0].find<CardView>(R.id.card).cardBackgroundColor.defaultColor)
        assertEquals(View.GONE, rows[0].find<View>(R.id.ivFav).visibility)
        assertEquals(View.VISIBLE, rows[1].find<View>(R.id.ivFav).visibility)
        assertEquals(View.VISIBLE, rows[1].find<ImageView>(R.id.ivImage).visibility)
        // Walk has a title and shows it centred, while Lunch has none and shows its shortened
        // text.
        assertEquals("Lunch...", rows[1].find<TextView>(R.id.tvText).text)
        assertEquals(View.VISIBLE, rows[0].find<TextView>(R.id.tvTextCenter).visibility)

        // An entry without versions shows as itself in a reused row, not as the row's last entry.
        RealmManager.transaction { realm().copyToRealm(Post("bare", at(2026, 12, 20), "2026_12", false, null)) }
        // Reloading the live list rebinds the reused rows, putting the new entry first.
        PostManager.postsLive.reload()
        idle()
        val first = rows(main)[0]
        // The bare entry is dated the 20th, the newest of the month, so it becomes the top row.
        assertEquals("20", first.find<TextView>(R.id.tvDateItem).text)
        click(first.find(R.id.card))
        assertEquals("bare", started(main).getStringExtra("post_id"))
    }

    @Test
    fun titlesSettingHidesTitles() {
        prefs().edit().putInt("viewType", 1).putBoolean("titles", false).apply()
        val rows = rows(launchMain().get())
        // Hidden titles use INVISIBLE, keeping their space, both for the centred title and for the
        // text.
        assertEquals(View.INVISIBLE, rows[0].find<TextView>(R.id.tvTextCenter).visibility)
        assertEquals(View.INVISIBLE, rows[1].find<TextView>(R.id.tvText).visibility)
    }

    @Test
    fun gridSizesPicturesByTheirAspectRatio() {
        prefs().edit().putInt("viewType", 2).apply()
        val main = launchMain().get()
        val rows = rows(main)
        assertEquals(3, rows.size)
        val row = rows.first { it.find<TextView>(R.id.tvText).text == "Lunch..." }
        val picture = row.find<ImageView>(R.id.ivImage)
        // The grid has two columns, so a cell is half the screen width minus 30 dp. The picture's
        // height is set from that width through the picture's aspect ratio, here twice the width.
        val width = (Utils.screenWidth(main) / 2).toInt() - Utils.dpToPx(main, 30).toInt()
        assertEquals(width * 2, picture.layoutParams.height)
        // Both months show a header in the grid as well.
        assertTrue(rows.count { it.find<View>(R.id.cntCur).visibility == View.VISIBLE } == 2)
        click(row.find(R.id.card))
        assertEquals(lunch.id, started(main).getStringExtra("post_id"))
    }

    @Test
    fun emptyListIsWrappedWithOnePlaceholder() {
        // An empty list becomes one placeholder with id "fake", dated in the current month.
        val fake = emptyList<Post>().wrapWithFake().single()
        assertEquals("fake", fake.id)
        assertEquals(SimpleDateFormat("yyyy_MM").format(Date()), fake.monther)
        val posts = listOf(walk)
        // A non-empty list comes back as the same instance, not a copy.
        assertSame(posts, posts.wrapWithFake())
    }
}
