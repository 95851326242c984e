/*
 * Shows posts as a horizontally paged card carousel, with a header that shows the month and year
 * of the selected post. onViewCreated wires the header buttons to MainActivity and installs a
 * FeedPagerAdapter. It then observes PostManager.postsLive, and each emission passes the list
 * through wrapWithFake and builds a new adapter from it. The page field is shared state: openPost
 * stores the current index before navigating away, and the next emission scrolls back to it and
 * clears it. The adapter inflates one card per post and styles it by the post's id, its image, the
 * titles setting and the favorite flag.
 */
package co.beldaro.liahona

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CarouselFragment : Fragment() {

    /**
     * Pager index saved by openPost, restored and reset to null by the next postsLive emission;
     * while null, that emission binds the header to the first post instead.
     */
    var page: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.fragment_carousel, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Switches the feed type and then navigates home, in that order.
        requireView().findViewById<ImageView>(R.id.btnFeedType)
            .setOnClickListener {
                (activity as MainActivity).nextFeedType()
                (activity as MainActivity).goHome()
            }

        requireView().findViewById<ImageView>(R.id.btnSearch).onThrottledClick {
            (activity as MainActivity).goSearch()
        }

        requireView().findViewById<KKViewPager>(R.id.vp).apply {
            // Installs an empty adapter so the pager has one before postsLive first emits; its
            // click callback is the same openPost as later adapters.
            adapter = FeedPagerAdapter(openPost = {
                openPost(it)
            })
        }



        // Each emission replaces the whole adapter instead of updating its data, so the pager
        // starts again at item 0 unless page restores a position.
        PostManager.postsLive.observe(viewLifecycleOwner, Observer<List<Post>?> { posts ->
            val postList = (posts ?: listOf()).wrapWithFake()
            requireView().findViewById<KKViewPager>(R.id.vp).apply {
                adapter = FeedPagerAdapter(
                    postList,
                    openPost = {
                        openPost(it)
                    }
                )
            }

            if (page == null) {
                bindDater(postList.getOrNull(0))
            }

            // For example, if openPost saved 4, the pager jumps back to item 4 and page is cleared
            // so later emissions do not jump again.
            if (page != null) {
                requireView().findViewById<KKViewPager>(R.id.vp).currentItem = page!!
                page = null
            }
        })

        // Stays hidden until bindDater receives a non-null post, so an empty list leaves the
        // header hidden.
        requireView().findViewById<LinearLayout>(R.id.cntCur).visibility = View.INVISIBLE

        requireView().findViewById<KKViewPager>(R.id.vp)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    // Reads the adapter at selection time because every emission swaps it;
                    // getOrNull yields null for an out-of-range position, which bindDater ignores.
                    bindDater((requireView().findViewById<KKViewPager>(R.id.vp).adapter as FeedPagerAdapter).data.getOrNull(position))
                }
            })
    }

    /**
     * Abbreviated English month, upper-cased and stripped of dots in bindDater, e.g. "Mar" becomes
     * "MAR".
     */
    private val timeFormatter = SimpleDateFormat("MMM", Locale.ENGLISH)

    private val yearFormatter = SimpleDateFormat("yyyy", Locale.ENGLISH)
    /**
     * Does nothing for a null post; created is read as epoch milliseconds and must be non-null or
     * the !! throws.
     */
    private fun bindDater(post: Post?) {
        post?.let {
            requireView().findViewById<TextView>(R.id.tvCurMonth).text = timeFormatter.format(
                Date(it.created!!)
            ).toUpperCase(Locale.ENGLISH).replace(".", "")

            requireView().findViewById<LinearLayout>(R.id.cntCur).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.tvCounter).text =
                yearFormatter.format(Date(it.created!!))
            // Re-registers the listener on every bind so tapping the month opens the month of the
            // post now shown.
            requireView().findViewById<TextView>(R.id.tvCurMonth).onThrottledClick {
                (activity as MainActivity).openMonth(post.monther)
            }
        }
    }

    private fun openPost(post: Post) {
        // Saves the position first so the next postsLive emission can return the pager to this
        // card.
        page = requireView().findViewById<KKViewPager>(R.id.vp).currentItem
        (activity as MainActivity).openPost(post)
    }

    /**
     * Holds the post list and the tap callback; a new instance is made for each list emission.
     */
    class FeedPagerAdapter(var data: List<Post> = listOf(), var openPost: (Post) -> Unit) :
        PagerAdapter() {

        /**
         * Two-digit day of month, e.g. the 5th shows as "05".
         */
        private val timeFormatter = SimpleDateFormat("dd", Locale.ENGLISH)


        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Each page's key object is the View returned by instantiateItem.
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val view = LayoutInflater.from(container.context)
                .inflate(R.layout.item_feed_pager, null, false)

            val post = data[position]

            // A post with id "fake" gets a placeholder card: fixed centered text, fixed colors, no
            // image, and only its day shown.
            if (post.id == "fake") {
                view.findViewById<TextView>(R.id.tvText).visibility = View.GONE
                view.findViewById<TextView>(R.id.tvTextCenter).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivImage).visibility = View.GONE
                view.findViewById<TextView>(R.id.tvTextCenter).text = "About my day"
                // card background color fake_card_color set
                view.findViewById<CardView>(R.id.card).setCardBackgroundColor(view.resources.getColor(
                    R.color.fake_card_color))
                // card text color fake_text_color set
                view.findViewById<TextView>(R.id.tvTextCenter).setTextColor(view.resources.getColor(
                    R.color.fake_text_color))
                view.findViewById<TextView>(R.id.tvDateItem).text =
                    timeFormatter.format(Date(post.created!!))
            } else {
                view.findViewById<TextView>(R.id.tvTextCenter).setTextColor(Color.parseColor("#707070"))

                // without an iteration the page is returned unfilled
                val lastIteration = post.lastIteration ?: return view
                view.findViewById<TextView>(R.id.tvText).text = lastIteration.betterTitle
                view.findViewById<TextView>(R.id.tvTextCenter).text = lastIteration.betterTitle
                view.findViewById<TextView>(R.id.tvDateItem).text = timeFormatter.format(
                    Date(post.created!!)
                )

                // Without an image the card uses the iteration's background color with the title
                // centered; with one, the image is loaded and the title shown in tvText.
                if (lastIteration.image == null) {
                    view.findViewById<CardView>(R.id.card)
                        .setCardBackgroundColor(lastIteration.getBgColor(view.context))
                    view.findViewById<TextView>(R.id.tvText).visibility = View.GONE
                    view.findViewById<View>(R.id.fakeBottom).visibility = View.GONE
                    view.findViewById<TextView>(R.id.tvTextCenter).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.ivImage).visibility = View.GONE
                } else {
                    view.findViewById<TextView>(R.id.tvText).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.fakeBottom).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.tvTextCenter).visibility = View.GONE
                    ImageManager.loadInto(lastIteration, view.findViewById<ImageView>(R.id.ivImage))
                    view.findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE
                }
            }

            // Runs after styling so the setting overrides any branch; INVISIBLE keeps the text
            // views' space in the layout.
            if (!SettingsManager.titles) {
                view.findViewById<TextView>(R.id.tvTextCenter).visibility = View.INVISIBLE
                view.findViewById<TextView>(R.id.tvText).visibility = View.INVISIBLE
            }

            if (post.favorite) {
                view.findViewById<ImageView>(R.id.ivFav).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.ivFav).visibility = View.GONE
            }

            // Added at index 0 before the click listener is set; destroyItem removes this same
            // view.
            container.addView(view, 0)

            view.onThrottledClick {
                openPost.invoke(post)
            }

            return view
        }

        override fun getItemPosition(obj: Any): Int {
            // Any object not found in data yields POSITION_NONE, which makes the pager destroy and
            // re-create that page on a data change.
            val index = data.indexOf(obj)
            return if (index == -1) {
                PagerAdapter.POSITION_NONE
            } else {
                index
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getCount() : Int {
            return data.size
        }

        /**
         * Each page takes the full pager width.
         */
        override fun getPageWidth(position: Int): Float {
            return 1f
        }
    }
}
