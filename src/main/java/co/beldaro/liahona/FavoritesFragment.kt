/*
 * Shows the user's favorites as a list with one row per month, and opens a month or a single post
 * when a row is tapped. The fragment watches FavoritesManager and passes each new list to
 * onBindFavorites. That method either shows an empty label or hands the list to FavoritesAdapter.
 * Each row gets a tile layout chosen by how many entries the month holds, up to four images or
 * title tiles. Both navigation callbacks cast the host activity to MainActivity.
 */
package co.beldaro.liahona

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FavoritesFragment: Fragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_favorites, null, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<RecyclerView>(R.id.rvFavs).apply {
      layoutManager = LinearLayoutManager(requireContext())
      adapter = FavoritesAdapter(this@FavoritesFragment::goPost, this@FavoritesFragment::goMonth)
    }
    // Observing with viewLifecycleOwner ties the subscription to this view, so callbacks stop once
    // the view is destroyed; a null list is treated as empty.
    FavoritesManager.observe(viewLifecycleOwner, object: Observer<List<FavoriteCompilation>> {
      override fun onChanged(favorites: List<FavoriteCompilation>?) {
        onBindFavorites(favorites ?: listOf())
      }
    })
    // Binds whatever value is already held, so the list or the empty label is set right away
    // rather than waiting for an observer callback.
    onBindFavorites(FavoritesManager.value ?: listOf())
  }

  /**
   * Requires the host activity to be a MainActivity; the cast throws for any other host.
   */
  private fun goMonth(monther: String) {
    (activity as MainActivity).openFavoritesForMonth(monther)
  }

  private fun goPost(postId: String) {
    (activity as MainActivity).openPost(postId)
  }

  private fun onBindFavorites(data: List<FavoriteCompilation>) {
    // On an empty list the adapter is not updated, so its old rows stay in it but the RecyclerView
    // is hidden.
    if (data.isEmpty()) {
      requireView().findViewById<RecyclerView>(R.id.rvFavs).visibility = View.GONE
      requireView().findViewById<LinearLayout>(R.id.lblEmptyFavorites).visibility = View.VISIBLE
    } else {
      requireView().findViewById<LinearLayout>(R.id.lblEmptyFavorites).visibility = View.GONE
      requireView().findViewById<RecyclerView>(R.id.rvFavs).visibility = View.VISIBLE
      (requireView().findViewById<RecyclerView>(R.id.rvFavs).adapter as FavoritesAdapter).updateData(data)
    }
  }


  /**
   * Holds its own copy of the compilations and forwards row taps to the two callbacks passed in by
   * the fragment.
   */
  class FavoritesAdapter(var openPost: ((String) -> Unit), var openMonth: (String) -> Unit): RecyclerView.Adapter<FavoritesAdapter.VH>() {

    private val data = arrayListOf<FavoriteCompilation>()

    /**
     * Converts a month key to a label, for example "2021_03" is parsed and then printed as "March
     * 2021".
     */
    private var fromMonther = SimpleDateFormat("yyyy_MM", Locale.ENGLISH)
    private var toMonther = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)

    fun updateData(newData: List<FavoriteCompilation>) {
      data.clear()
      data.addAll(newData)
      // Rebinds every row because the whole list is replaced at once.
      notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
      return VH(parent)
    }

    override fun getItemCount(): Int {
      return data.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
      holder.bind(data[position])
    }

    /**
     * Declared inner so bind can reach the adapter's date formats and callbacks.
     */
    inner class VH(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false)) {

      /**
       * Builds the label as count, plural word and month, lays out the tiles for the count, then
       * fills each shown tile with an image or a title.
       */
      fun bind(fav: FavoriteCompilation) {
        itemView.apply {
          val count = fav.entries.size
          val entrys = resources.getQuantityString(R.plurals.entry, count)
          val monther = toMonther.format(fromMonther.parse(fav.monther) ?: Date())
          itemView.findViewById<TextView>(R.id.lblMonther).text = "$count $entrys $monther"

          // Every tile and container is hidden first because a recycled holder may still show the
          // layout from a row with a different count. With count 0 all of them stay hidden and the
          // loop below runs no times.
          findViewById<LinearLayout>(R.id.containerRight).visibility = View.GONE
          findViewById<LinearLayout>(R.id.containerLeft).visibility = View.GONE
          findViewById<FrameLayout>(R.id.ivFav1).visibility = View.GONE
          findViewById<FrameLayout>(R.id.ivFav2).visibility = View.GONE
          findViewById<FrameLayout>(R.id.ivFav3).visibility = View.GONE
          findViewById<FrameLayout>(R.id.ivFav4).visibility = View.GONE

          // The month handler is set first; for a single entry it is then replaced by the post
          // handler below.
          itemView.onThrottledClick { openMonth(fav.monther) }

          if (count == 1) {
            findViewById<LinearLayout>(R.id.containerLeft).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.ivFav1).visibility = View.VISIBLE
            // A single-entry compilation gets a post click handler. The !! throws if that entry has
            // no postId.
            itemView.onThrottledClick { openPost(fav.entries[0].postId!!) }
          }
          // Two entries use slots 1 and 3, one on each side; three add slot 4; more than three
          // show all four.
          if (count == 2) {
            findViewById<LinearLayout>(R.id.containerLeft).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.containerRight).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.ivFav1).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.ivFav3).visibility = View.VISIBLE
          }
          if (count == 3) {
            findViewById<LinearLayout>(R.id.containerLeft).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.containerRight).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.ivFav1).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.ivFav3).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.ivFav4).visibility = View.VISIBLE
          }
          if (count > 3) {
            findViewById<LinearLayout>(R.id.containerLeft).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.containerRight).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.ivFav1).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.ivFav2).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.ivFav3).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.ivFav4).visibility = View.VISIBLE
          }

          // target image width in px: full row, or half of it when the tiles are split
          var imageWidth = (Utils.screenWidth(context) - Utils.dpToPx(context, 46)).toInt()
          // Worked example: a 1080 px screen at density 3 gives 1080 - 138 = 942 px, and two or
          // more entries halve it to 471 px.
          if (count > 1) imageWidth /= 2

          // At most four entries are drawn, even when the month holds more; the label above still
          // shows the full count.
          for(i in 0 until count.coerceAtMost(4)) {
            val iteration = fav.entries[i]

            val iv = getImageViewFor(itemView, i)
            val tv = getTextViewFor(itemView, i)

            // An entry without an image shows its title on a colored background. The Glide request
            // on the view is cleared so that an earlier image, or one still loading, does not
            // appear over the title.
            if (iteration.image == null) {
              tv.visibility = View.VISIBLE
              tv.text = iteration.betterTitle
              Glide.with(iv).clear(iv)
              iv.setBackgroundColor(iteration.getBgColor(context))
            } else {
              tv.visibility = View.GONE
              ImageManager.loadInto(iteration, iv, imageWidth, null, null)
            }
          }

        }
      }

      // entry slots are filled in the order the tiles are shown: 1, 3, 4, 2
      private fun getTextViewFor(itemView: View, i: Int): TextView {
        return when (i) {
          0 -> {
            itemView.findViewById(R.id.ivFav1Text)
          }
          1 -> {
            itemView.findViewById(R.id.ivFav3Text)
          }
          2 -> {
            itemView.findViewById(R.id.ivFav4Text)
          }
          3 -> {
            itemView.findViewById(R.id.ivFav2Text)
          }
          else -> {
            itemView.findViewById(R.id.ivFav1Text)
          }
        }
      }

      /**
       * Maps the entry index to the same tile order as getTextViewFor; bind only passes indices 0
       * to 3, so the else branch is never reached from there.
       */
      private fun getImageViewFor(itemView: View, i: Int): ImageView {
        return when (i) {
          0 -> {
            itemView.findViewById(R.id.ivFav1Image)
          }
          1 -> {
            itemView.findViewById(R.id.ivFav3Image)
          }
          2 -> {
            itemView.findViewById(R.id.ivFav4Image)
          }
          3 -> {
            itemView.findViewById(R.id.ivFav2Image)
          }
          else -> {
            itemView.findViewById(R.id.ivFav1Image)
          }
        }
      }

    }

  }


}
