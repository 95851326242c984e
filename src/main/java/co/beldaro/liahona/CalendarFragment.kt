/*
 * Shows a month calendar beside a list of the posts whose monther key matches the selected month,
 * and marks every post's day on the calendar. The month comes from the constructor's "year_month"
 * string or from today, and later from the calendar's month changes and arrow buttons. Each
 * emission of PostManager.postsLive replaces unFilteredPosts, and fillFiltered then rebuilds
 * filteredPosts, refreshes the adapter and re-marks the calendar. Tapping a marked day scrolls the
 * list to that day's first post.
 */
package co.beldaro.liahona

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_calendar.*
import kotlinx.android.synthetic.main.item_feed_calendar.view.*
import sun.bob.mcalendarview.listeners.OnDateClickListener
import sun.bob.mcalendarview.listeners.OnMonthChangeListener
import sun.bob.mcalendarview.vo.DateData

class CalendarFragment(var monther: String? = null) : Fragment(){

    var selectedMonth : String? = null
    var unFilteredPosts = arrayListOf<Post>()
    var filteredPosts = arrayListOf<Post>()

    private val monthFormat = SimpleDateFormat("MMMM", Locale.ENGLISH)
    private val shortMonthFormat = SimpleDateFormat("MMM", Locale.ENGLISH)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_calendar, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter must be set before onSelectedMonth runs, because fillFiltered casts
        // rv.adapter to CalendarAdapter.
        rv.layoutManager = LinearLayoutManager(activity)
        rv.adapter = CalendarAdapter {
            onOpenPost(it)
        }

        // The first fill runs before the observer is registered, so the list starts empty until
        // postsLive delivers posts.
        if (monther == null) {
            val cal = Calendar.getInstance()
            onSelectedMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
        } else {
            // monther has the form "year_month"
            onSelectedMonth(monther?.split("_")!![0].toInt(), monther?.split("_")!![1].toInt())
        }

        PostManager.postsLive.observe(this@CalendarFragment.viewLifecycleOwner, Observer {
            unFilteredPosts.clear()
            unFilteredPosts.addAll(it ?: emptyList())
            fillFiltered()
        })

        calendar.hasTitle(false)

        btnLeft.setOnClickListener {
            calendar.setCurrentItem(calendar.currentItem - 1)
        }

        btnRight.setOnClickListener {
            calendar.setCurrentItem(calendar.currentItem + 1)
        }

        calendar.setOnMonthChangeListener(object : OnMonthChangeListener() {
            override fun onMonthChange(year: Int, month: Int) {
                onSelectedMonth(year, month)
            }
        })

        calendar.setOnDateClickListener(object : OnDateClickListener() {
            override fun onDateClick(view: View, date: DateData) {
                // Only days that bindCalendar marked lead to a scroll; other days are ignored.
                if (calendar.markedDates.all.contains(date)) {
                    scrollToDate(date)
                }
            }
        })
    }

    private fun scrollToDate(date: DateData?) {
        if (date != null) {
            // Takes the earliest post in list order whose creation day matches, so the list
            // scrolls to the top of that day's run.
            filteredPosts.firstOrNull { inDate(it.created!!, date) }?.let { p ->
                filteredPosts.indexOf(p).takeIf { it != -1 }?.let { index ->
                    Handler().postDelayed({
                        (rv.layoutManager as LinearLayoutManager)
                            .scrollToPositionWithOffset(index, 0)
                    }, 100)
                }
            }
        }
    }

    private fun fillFiltered() {
        // A fresh list is assigned, not cleared in place; the adapter copies the contents into its
        // own list in update.
        filteredPosts = arrayListOf()
        filteredPosts.addAll(
            if (selectedMonth != null) {
                // Matching is exact and case-sensitive against the padded key built in
                // onSelectedMonth.
                unFilteredPosts.filter { it.monther.equals(selectedMonth, ignoreCase = false) }
            }
            else arrayListOf()
        )
        (rv.adapter as CalendarAdapter).update(filteredPosts)
        // Re-marks from all posts, not only the filtered ones, so other months' days stay marked
        // in a different colour.
        bindCalendar(unFilteredPosts)
    }

    private fun inDate(created: Long, selectedDate: DateData): Boolean {
        val cal = Calendar.getInstance()
        cal.timeInMillis = created
        val y = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based; adding 1 gives the 1-based month that DateData is compared
        // with.
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        return selectedDate == DateData(y, m, d)
    }

    private fun onSelectedMonth(year: Int, month: Int) {
        // month arrives 1-based from the calendar listener or the split string, while Calendar
        // expects 0-based.
        val m = month - 1

        val cal = Calendar.getInstance()
        // The day is set to 1 before the month so a later day such as the 31st cannot roll the
        // month forward, e.g. into March when February is set.
        cal.set(Calendar.DAY_OF_MONTH, 1)
        // The year argument is never applied, so these labels are built from the current year;
        // only the month names are shown.
        cal.set(Calendar.MONTH, m)
        tvCurMonth.text = monthFormat.format(Date(cal.timeInMillis))

        val prevCalendar = Calendar.getInstance()
        prevCalendar.set(Calendar.DAY_OF_MONTH, 1)
        // Lenient Calendar wraps m - 1 = -1 to December and m + 1 = 12 to January, so the arrow
        // labels work at year ends.
        prevCalendar.set(Calendar.MONTH, m - 1)
        btnLeft.text = shortMonthFormat.format(Date(prevCalendar.timeInMillis))

        val nextCalendar = Calendar.getInstance()
        nextCalendar.set(Calendar.DAY_OF_MONTH, 1)
        nextCalendar.set(Calendar.MONTH, m + 1)
        btnRight.text = shortMonthFormat.format(Date(nextCalendar.timeInMillis))

        tvYear.text = year.toString()

        // Builds the filter key with a two-digit month, e.g. month 3 gives the suffix "_03".
        selectedMonth = year.toString() + "_" + month.toString().padStart(2, '0')
        calendar.measureCurrentView(calendar.currentItem)

        fillFiltered()
    }

    private fun bindCalendar(posts: List<Post>?) {
        posts?.forEach { p ->
            val c = Calendar.getInstance()
            c.timeInMillis = p.created!!
            val y = c.get(Calendar.YEAR)
            val m = c.get(Calendar.MONTH) + 1
            val d = c.get(Calendar.DAY_OF_MONTH)
            val date = DateData(y, m, d)
            // Unmarking first clears any earlier style for the day, so a later markDate applies
            // the new colour.
            calendar.unMarkDate(date)

            // Orange marks days with posts in the selected month; light grey marks all other
            // posted days.
            if (filteredPosts.contains(p)) {
                date.setMarkStyle(1, Color.parseColor("#f19d2e"))
            } else {
                date.setMarkStyle(1, Color.parseColor("#f2f2f2"))
            }
            calendar.markDate(date)
        }
    }

    private fun onOpenPost(post: Post) {
        (activity as MainActivity).openPost(post)
    }

    /**
     * Lists the filtered posts as cards and reports a card tap through onPost.
     */
    class CalendarAdapter(var onPost: (Post)->Unit) : RecyclerView.Adapter<CalendarAdapter.VH>() {

        private var timeStamper = SimpleDateFormat("MMM dd", Locale.ENGLISH)

        private var data = arrayListOf<Post>()

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {

            fun bind(post: Post) {
                // Finds the highest version stored for this post, or 0 when there is none, then
                // loads that iteration below.
                val latestIterIndex = Realm.getDefaultInstance()
                    .where(PostIteration::class.java)
                    .equalTo("postId", post.id)
                    .max("version")?.toInt() ?: 0

                val iter = Realm.getDefaultInstance()
                    .where(PostIteration::class.java)
                    .equalTo("postId", post.id)
                    .equalTo("version", latestIterIndex)
                    .findFirst()

                itemView.tvTitle.text = iter?.betterTitle
                // "MMM dd" in English, with any dots removed and upper-cased.
                itemView.tvDate.text = timeStamper.format(Date(post.created!!)).replace(".", "").toUpperCase()

                if (post.favorite) {
                    itemView.ivFav.visibility = View.VISIBLE
                } else {
                    itemView.ivFav.visibility = View.GONE
                }

                // Without an image the view is cleared and filled with the iteration's background
                // colour, or white when there is no iteration.
                if (iter?.image == null) {
                    itemView.ivImage.setImageResource(android.R.color.transparent)
                    itemView.ivImage.setBackgroundColor(
                        iter?.getBgColor(itemView.context) ?: Color.WHITE
                    )
                } else {
                    ImageManager.loadInto(iter, itemView.ivImage)
                }

                // The click is rebound on every bind so a recycled card opens the post it now
                // shows.
                itemView.card.onThrottledClick {
                    onPost(post)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_feed_calendar, parent, false))
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(data[position])
        }

        /**
         * Replaces the whole list and redraws every row; no per-item diff is made.
         */
        fun update(filtered: List<Post>) {
            data.clear()
            data.addAll(filtered)
            notifyDataSetChanged()
        }
    }
}
