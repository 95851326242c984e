/*
 * Shows the user's posts as a vertical list of cards and passes taps on a post, a month header or
 * the top buttons to MainActivity. onViewCreated attaches FeedListAdapter to the RecyclerView,
 * then feeds it the PostManager.postsLive list after wrapWithFake, both on every change and once
 * right away. The adapter shows a month header on a row when its monther differs from the previous
 * row's, and VH.bind sets the visibility of its views on each call so a recycled row shows only
 * the post it is bound to. The fragment casts its activity to MainActivity, so it must be hosted
 * there.
 */
package co.beldaro.liahona

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FeedFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feed, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(requireContext())
        // The method references send card taps to onOpenPost and month-header taps to onOpenMonth,
        // which both forward to MainActivity.
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = FeedListAdapter(this::onOpenPost, this::onOpenMonth)

        // The feed type is advanced before goHome, so the home screen is reopened with the new
        // type.
        requireView().findViewById<ImageView>(R.id.btnFeedType).setOnClickListener {
            (activity as MainActivity).nextFeedType()
            (activity as MainActivity).goHome()
        }

        requireView().findViewById<ImageView>(R.id.btnSearch).onThrottledClick {
            (activity as MainActivity).goSearch()
        }

        // Tied to viewLifecycleOwner, so updates stop when this view is destroyed; a null list is
        // shown as an empty feed.
        PostManager.postsLive.observe(viewLifecycleOwner, Observer {
            (requireView().findViewById<RecyclerView>(R.id.rv).adapter as FeedListAdapter).update((it ?: listOf()).wrapWithFake())
        })
        (requireView().findViewById<RecyclerView>(R.id.rv).adapter as FeedListAdapter).update((PostManager.postsLive.value ?: listOf()).wrapWithFake())
    }

    private fun onOpenMonth(month: String?) {
        (activity as MainActivity).openMonth(month)
    }

    private fun onOpenPost(post: Post) {
        (activity as MainActivity).openPost(post)
    }

    /**
     * Open so a subclass can override showCur and change which rows get a month header.
     */
    open class FeedListAdapter(var openPost: (Post) -> Unit, var openMonth: (String?) -> Unit): RecyclerView.Adapter<FeedListAdapter.VH>() {
        inner class VH(view: View): RecyclerView.ViewHolder(view) {
            /**
             * showCur decides whether this row shows the month and year header above the card.
             */
            fun bind(post: Post, showCur: Boolean) {
                // The image height is fixed at 160dp on every bind, converted to pixels for the
                // current screen density.
                itemView.findViewById<ImageView>(R.id.ivImage).layoutParams.height = Utils.dpToPx(itemView.context, 160).toInt()
                itemView.findViewById<FrameLayout>(R.id.cardView).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.fakeView).visibility = View.GONE
                if (showCur) {
                    itemView.findViewById<LinearLayout>(R.id.cntCur).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.cntCur).visibility = View.GONE
                }
                // The "fake" post gets a placeholder iteration. A real post with no lastIteration
                // gets an empty one, so the row doesn't keep the holder's previous post.
                val iteration = if (post.id == "fake") {
                    PostIteration(-1, "fake", null, "", "About my day", null, null, null, null, null)
                } else {
                    post.lastIteration ?: PostIteration(0, post.id)
                }
                if (post.favorite) {
                    itemView.findViewById<ImageView>(R.id.ivFav).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.ivFav).visibility = View.GONE
                }
                itemView.findViewById<TextView>(R.id.tvText).text = iteration.betterTitle
                itemView.findViewById<TextView>(R.id.tvTextCenter).text = iteration.betterTitle
                // Shows the day of the month; created must be non-null here, or the !! throws.
                itemView.findViewById<TextView>(R.id.tvDateItem).text = timeFormatter.format(Date(post.created!!))

                // Without an image the title is shown centred on a coloured card instead of over
                // the picture.
                if (iteration.image == null) {
                    itemView.findViewById<ImageView>(R.id.ivImage).visibility = View.INVISIBLE
                    itemView.findViewById<TextView>(R.id.tvText).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.tvTextCenter).visibility = View.VISIBLE
                    // The placeholder row takes its card and text colours from resources, while a
                    // real post uses grey text and a background from getBgColor.
                    if (iteration.postId == "fake") {
                        itemView.findViewById<CardView>(R.id.card).setCardBackgroundColor(itemView.resources.getColor(R.color.fake_card_color))
                        itemView.findViewById<TextView>(R.id.tvTextCenter).setTextColor(itemView.resources.getColor(R.color.fake_text_color))
                    } else {
                        itemView.findViewById<TextView>(R.id.tvTextCenter).setTextColor(Color.parseColor("#707070"))
                        itemView.findViewById<CardView>(R.id.card).setCardBackgroundColor(iteration.getBgColor(itemView.context))
                    }
                    itemView.findViewById<View>(R.id.fakeBottom).visibility = View.GONE
                } else {
                    itemView.findViewById<TextView>(R.id.tvText).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tvTextCenter).visibility = View.GONE
                    itemView.findViewById<View>(R.id.fakeBottom).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE

                    ImageManager.loadInto(iteration, itemView.findViewById(R.id.ivImage))
                }

                // Listeners are set again on each bind and capture this post, so a recycled holder
                // opens the post it now shows.
                itemView.findViewById<CardView>(R.id.card).onThrottledClick {
                    openPost(post)
                }

                itemView.findViewById<TextView>(R.id.tvCurMonth).onThrottledClick {
                    openMonth(post.monther)
                }
                if (showCur) {
                    // Gives the short English month name in capitals with any dots removed, so
                    // "Mar" becomes "MAR".
                    itemView.findViewById<TextView>(R.id.tvCurMonth).text = monthFormatter.format(Date(post.created!!)).toUpperCase(
                        Locale.ENGLISH
                    ).replace(".", "")
                    itemView.findViewById<TextView>(R.id.tvCounter).text = yearFormatter.format(Date(post.created!!))
                }
                // Runs after the branches above, so with titles turned off it overrides their
                // visibility; INVISIBLE keeps the space the text took.
                if (!SettingsManager.titles) {
                    itemView.findViewById<TextView>(R.id.tvTextCenter).visibility = View.INVISIBLE
                    itemView.findViewById<TextView>(R.id.tvText).visibility = View.INVISIBLE
                }
            }
        }

        /**
         * Shared by every holder of this adapter; each formats only one field of the post's
         * created time.
         */
        private val timeFormatter = SimpleDateFormat("dd", Locale.ENGLISH)
        private var monthFormatter = SimpleDateFormat("MMM", Locale.ENGLISH)
        private var yearFormatter = SimpleDateFormat("yyyy", Locale.ENGLISH)

        private val data = arrayListOf<Post>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_feed_list,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * Replaces the whole list and redraws every row with no item diffing; the posts are copied
         * into the adapter's own list, so later changes to newData's list don't reach it.
         */
        fun update(newData: List<Post>) {
            data.clear()
            data.addAll(newData)
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // The first row gets the bg2 background and every other row gets bg3.
            if (position == 0) {
                holder.itemView.setBackgroundResource(R.drawable.bg2)
            } else {
                holder.itemView.setBackgroundResource(R.drawable.bg3)
            }
            // The check on position 0 comes first, so data[position - 1] is never read at index
            // -1. For monthers A, A, B the header shows on rows 0 and 2.
            holder.bind(data[position], showCur(position == 0 || (data[position].monther != data[position - 1].monther)))
        }

        /**
         * Returns its argument unchanged here, so by default the header follows the month
         * comparison in onBindViewHolder.
         */
        open fun showCur(showCur: Boolean): Boolean = showCur
    }
}
