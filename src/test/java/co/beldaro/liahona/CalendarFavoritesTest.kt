/*
 * Robolectric tests of the calendar tab and the favourites tab. The calendar test checks the month
 * header and the neighbouring-month buttons, the entry list for the month shown, and day marks
 * coloured differently for this month and the previous one. It also checks that tapping a day
 * scrolls the list, and which fragment is present after the activity is recreated. The favourites
 * tests check grouping by month with entry counts, the month rows' picture and title slots, what
 * tapping a month opens, the month list closing once empty, and the empty state.
 */
package co.beldaro.liahona

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import sun.bob.mcalendarview.MCalendarView
import sun.bob.mcalendarview.vo.DateData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CalendarFavoritesTest : JournalTest() {

    @Test
    fun calendarTabShowsTheMonthItsMarkedDaysAndEntries() {
        val now = Calendar.getInstance()
        val year = now.get(Calendar.YEAR)
        val month = now.get(Calendar.MONTH) + 1
        val days = listOf(3, 9, 14, 20)
        days.forEach { addPost(at(year, month, it), "Day $it") }
        // Day 8 of the previous month, so it lies outside the month first shown and must be left
        // out of that month's list.
        val before = Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 8) }
        addPost(before.timeInMillis, "Last month")
        val controller = launchMain()
        val main = controller.get()
        click(main.findViewById(R.id.btnCalendar))

        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
        // Formats the current month shifted by offset in English, so offset -1 gives the name on
        // the left button and 1 the name on the right.
        fun month(offset: Int, pattern: String) = SimpleDateFormat(pattern, Locale.ENGLISH)
            .format(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, offset) }.time)
        assertEquals(month(0, "MMMM"), text(R.id.tvCurMonth))
        assertEquals("$year", text(R.id.tvYear))
        assertEquals(month(-1, "MMM"), text(R.id.btnLeft))
        assertEquals(month(1, "MMM"), text(R.id.btnRight))

        val rv = main.findViewById<RecyclerView>(R.id.rv)
        // Only this month's four entries are listed; last month's entry is left out.
        assertEquals(4, rv.adapter!!.itemCount)
        val calendar = main.findViewById<MCalendarView>(R.id.calendar)
        // Maps each marked date to its colour so that single days can be looked up by DateData.
        val marks = calendar.markedDates.all.associate { it to it.markColor }
        assertEquals(Color.parseColor("#f19d2e"), marks[DateData(year, month, 9)])
        // Last month's entry is marked as well, in a different colour from this month's days.
        assertEquals(Color.parseColor("#f2f2f2"), marks[DateData(before.get(Calendar.YEAR), before.get(Calendar.MONTH) + 1, 8)])

        // Newest first, so the 9th is the third entry.
        calendar.tapDay(DateData(year, month, 9))
        // The wait gives the list time to scroll before its first visible row is read.
        later(200)
        assertEquals(2, (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())

        click(main.findViewById(R.id.btnLeft))
        assertEquals(month(-1, "MMMM"), text(R.id.tvCurMonth))
        // The previous month holds only the one entry stored above.
        assertEquals(1, rv.adapter!!.itemCount)

        // The tab survives the activity being made anew, as on turning the device.
        controller.recreate()
        idle()
        assertTrue(controller.get().supportFragmentManager.fragments.any { it is CarouselFragment })
    }

    @Test
    fun favouritesGroupByMonthNewestFirstWithPicturesFirst() {
        // The stored entry is kept so its id can be compared with what tapping its month opens.
        val november = addPost(at(2026, 11, 3), "November", favorite = true)
        addPost(at(2026, 12, 4), "Plain", title = "Plain", favorite = true)
        addPost(at(2026, 12, 6), "Pic", favorite = true, image = "<OMGIMG>" + picture("pic"))
        addPost(at(2026, 12, 7), "Not a favourite")
        val main = launchMain().get()
        click(main.findViewById(R.id.btnFavorite))
        val rows = main.findViewById<RecyclerView>(R.id.rvFavs).children()
        // Months run newest first, and each header counts its favourites in singular or plural
        // form; the entry that isn't a favourite is not counted.
        assertEquals(listOf("2 entries December 2026", "1 entry November 2026"), rows.map { it.find<TextView>(R.id.lblMonther).text.toString() })
        // In the two-entry month, the picture entry hides the first slot's text, the plain entry's
        // title fills the third slot, and the second slot is hidden.
        assertEquals(View.GONE, rows[0].find<View>(R.id.ivFav1Text).visibility)
        assertEquals("Plain", rows[0].find<TextView>(R.id.ivFav3Text).text)
        assertEquals(View.GONE, rows[0].find<View>(R.id.ivFav2).visibility)

        click(rows[1])
        // A month with a single favourite opens that entry directly instead of a list.
        assertEquals(november.id, started(main).getStringExtra("post_id"))

        // A month of several opens its list, which closes once none are left.
        click(rows[0])
        val list = open<FavoriteEntriesActivity>(started(main))
        assertEquals("2 entries December 2026", list.findViewById<TextView>(R.id.lblMonther).text)
        assertEquals(2, list.findViewById<RecyclerView>(R.id.rvFavs).adapter!!.itemCount)
        // The database change is followed by a post to FavoriteChangeManager, which is what the
        // open list reacts to.
        RealmManager.transaction { FavoritesManager.queryFavoritesListForMonth("2026_12").forEach { it.favorite = false } }
        FavoriteChangeManager.postValue(null)
        idle()
        assertTrue(list.isFinishing)
    }

    @Test
    fun noFavouritesShowsTheEmptyState() {
        addPost(at(2026, 12, 7), "Not a favourite")
        val main = launchMain().get()
        click(main.findViewById(R.id.btnFavorite))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.lblEmptyFavorites).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.rvFavs).visibility)
        // Opened for a month with no favourites, the list closes itself at once.
        val list = open<FavoriteEntriesActivity>(Intent(context, FavoriteEntriesActivity::class.java).putExtra("monther", "2026_12"))
        assertTrue(list.isFinishing)
    }
}
