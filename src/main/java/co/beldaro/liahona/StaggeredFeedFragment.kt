/*
 * Shows the posts from PostManager in a two-column staggered grid. Each card shows the post's
 * latest iteration, and a month header is added where a post's monther differs from the one before
 * it. The fragment binds the adapter to PostManager.postsLive and sends taps on cards, month
 * headers, the feed-type button and search to MainActivity. The adapter keeps its own copy of the
 * list and replaces it in full on each update, while each bound card sets its image height from
 * the image file's bounds.
 */
package co.beldaro.liahona

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import kotlinx.android.synthetic.main.fragment_staggered_feed.view.*
import kotlinx.android.synthetic.main.item_feed_list_st.view.*
import java.io.File
import java.io.FileDescriptor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StaggeredFeedFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_staggered_feed, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Two columns stacked vertically, so cards of different heights interleave instead of
        // lining up in rows.
        requireView().rv.layoutManager = StaggeredGridLayoutManager(2, RecyclerView.VERTICAL)

        // Both callbacks cast the host activity to MainActivity, so this fragment only works
        // inside MainActivity.
        val adapter = FeedListAdapter({ onOpenPost(it) }, { onOpenMonth(it) })
        requireView().rv.adapter = adapter

        // Switches the feed type first, then navigates home.
        requireView().btnFeedType.setOnClickListener {
            (activity as MainActivity).nextFeedType()
            (activity as MainActivity).goHome()
        }

        requireView().btnSearch.onThrottledClick {
            (activity as MainActivity).goSearch()
        }

        // Bound to viewLifecycleOwner, so updates stop when this view is destroyed. A null list
        // becomes an empty grid.
        PostManager.postsLive.observe(viewLifecycleOwner, Observer {
            (requireView().rv.adapter as FeedListAdapter).update((it ?: emptyList()).wrapWithFake())
        })

        (requireView().rv.adapter as FeedListAdapter).update(PostManager.postsLive.value ?: emptyList())
    }

    private fun onOpenMonth(month: String?) {
        (activity as MainActivity).openMonth(month)
    }

    private fun onOpenPost(post: Post) {
        (activity as MainActivity).openPost(post)
    }

    /**
     * Callbacks are vars that the view holders read at tap time, so reassigning them affects cards
     * already on screen.
     */
    class FeedListAdapter(
            var openPost: (Post) -> Unit, var openMonth: (String?) -> Unit) : RecyclerView.Adapter<FeedListAdapter.VH>() {
        /**
         * English-locale patterns for day of month, short month name and four-digit year.
         */
        private val timeFormatter = SimpleDateFormat("dd", Locale.ENGLISH)
        private var monthFormatter = SimpleDateFormat("MMM", Locale.ENGLISH)
        private var yearFormatter = SimpleDateFormat("yyyy", Locale.ENGLISH)
        private val data = ArrayList<Post>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_feed_list_st, parent, false))
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * Copies the items rather than keeping the caller's list, then redraws every item.
         */
        fun update(newData: List<Post>) {
            data.clear()
            data.addAll(newData)
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // A header shows at position 0 and wherever monther changes: monthers A, A, B give
            // headers at positions 0 and 2.
            if (position < data.size) holder.bind(data[position], (position == 0 || data[position].monther != data[position - 1].monther))
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(post: Post, showCur: Boolean) {
                itemView.cardView.visibility = View.VISIBLE
                if (showCur) itemView.cntCur.visible() else itemView.cntCur.gone()

                // Real posts without a last iteration get an empty one, so the card doesn't keep
                // the holder's previous post.
                val item = if (post.id == "fake") PostIteration(-1, "fake", null, "", "About my day", null, null, null, null, null) else post.lastIteration ?: PostIteration(0, post.id)

                itemView.tvText.text = item.betterTitle
                itemView.tvTextCenter.text = item.betterTitle
                // created must be non-null, since the !! throws otherwise. Date reads it as
                // milliseconds since the epoch.
                itemView.tvDateItem.text = timeFormatter.format(Date(post.created!!))
                val context = itemView.context
                // One column is half the screen width and the image is 30 dp narrower. On a 1080
                // px screen at density 3, that is 540 − 90 = 450 px.
                val widthFull = (Utils.screenWidth(context) / 2).toInt()
                val ivWidth = widthFull - Utils.dpToPx(context, 30).toInt()

                if (post.favorite) itemView.ivFav.visibility = View.VISIBLE else itemView.ivFav.visibility = View.GONE

                val card = itemView.card

                // Without an image the title is centred. The image view stays invisible at 160 dp
                // so the card keeps a fixed height, and it is cleared so the recycled holder shows
                // no old bitmap.
                if (item.image == null) {
                    itemView.fakeBottom.gone()
                    itemView.tvText.gone()
                    itemView.tvTextCenter.visible()
                    itemView.ivImage.invisible()
                    itemView.ivImage.layoutParams.height = Utils.dpToPx(context, 160).toInt()
                    itemView.ivImage.setImageResource(android.R.color.transparent)

                    if (item.postId == "fake") {
                        card.setCardBackgroundColor(itemView.resources.getColor(R.color.fake_card_color))
                        itemView.tvTextCenter.setTextColor(itemView.resources.getColor(R.color.fake_text_color))
                    } else {
                        itemView.tvTextCenter.setTextColor(Color.parseColor("#707070"))
                        card.setCardBackgroundColor(item.getBgColor(context))
                    }
                } else {
                    itemView.tvText.visible()
                    itemView.tvTextCenter.gone()
                    itemView.fakeBottom.visible()
                    itemView.ivImage.visible()
                    // Fallback height, used whenever reading the bounds fails.
                    var ivHeight = Utils.dpToPx(context, 250).toInt()
                    try {
                        // Read only the image bounds to size the view by the image's aspect ratio
                        val bmOptions = BitmapFactory.Options()
                        bmOptions.inJustDecodeBounds = true
                        // The image field can list several paths joined by a separator. The first
                        // non-blank one is used, and if there is none the placeholder path fails
                        // to open.
                        val contentUri = Uri.fromFile(File(item.image?.split("<OMGIMG>")?.firstOrNull { it.isNotBlank() } ?: "empty"))
                        val parcelFileDescriptor = context.contentResolver.openFileDescriptor(contentUri, "r")
                        val fileDescriptor: FileDescriptor? = parcelFileDescriptor?.fileDescriptor
                        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bmOptions)
                        parcelFileDescriptor?.close()

                        // Keeps the aspect ratio: a 1000×2000 image in a 450 px wide view gives
                        // 450 / 1000 × 2000 = 900 px.
                        ivHeight = (ivWidth.toFloat() / bmOptions.outWidth * bmOptions.outHeight).toInt()
                    } catch (e: Exception) {
                        // Any failure is logged at verbose level and leaves the 250 dp default.
                        Log.v("wtf_image", e.toString())
                    }
                    itemView.ivImage.layoutParams.height = ivHeight
                    ImageManager.loadInto(item, itemView.ivImage, ivWidth, ivHeight)
                }

                // Listeners are set again on each bind, so a recycled card opens its current post.
                itemView.card.onThrottledClick {
                    openPost(post)
                }
                itemView.tvCurMonth.onThrottledClick {
                    openMonth(post.monther)
                }
                if (showCur) {
                    // Uppercases the month and strips dots, so "Mar" becomes "MAR". Skipped when
                    // the header is hidden.
                    itemView.tvCurMonth.text = monthFormatter.format(Date(post.created!!)).toUpperCase().replace(".", "")
                    itemView.tvCounter.text = yearFormatter.format(Date(post.created!!))
                }

                // Runs last, so it overrides the title visibility set above. Invisible keeps the
                // titles' space in the layout.
                if (!SettingsManager.titles) {
                    itemView.tvTextCenter.invisible()
                    itemView.tvText.invisible()
                }
            }
        }
    }
}
