/*
 * Shows the favorite posts of one month, named by a "yyyy_MM" string in the "monther" extra. The
 * list reuses the feed adapter, reloads from FavoritesManager on creation and on every
 * FavoriteChangeManager emission, and closes once no favorites remain. Tapping a post opens
 * PostActivity with its id.
 */
package co.beldaro.liahona

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_favorite_list.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FavoriteEntriesActivity : AppCompatActivity() {

    private val fromMonther = SimpleDateFormat("yyyy_MM", Locale.ENGLISH)
    /**
     * Turns the "yyyy_MM" extra into the heading form: full English month name, then the year.
     */
    private val toMonther = SimpleDateFormat("MMMM yyyy", Locale.ENGLISH)

    class FavoriteListAdapter(openPost: (Post) -> Unit) :
        FeedFragment.FeedListAdapter(openPost, { }) {
        // Always false, whatever the argument.
        override fun showCur(showCur: Boolean) = false
    }

    private var monther: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_list)
        // Without monther there is nothing to query, so the activity closes before any view is set
        // up.
        monther = intent?.extras?.getString("monther")
        if (monther == null) {
            finish()
            return
        }

        btnBack.onThrottledClick { finish() }

        rvFavs.layoutManager = LinearLayoutManager(this)
        rvFavs.adapter = FavoriteListAdapter { openPost(it.id!!) }

        SecurityManager.live.observe(this, Observer {
            Log.v("wtf_v", this.toString())
        })

        FavoriteChangeManager.observe(this, Observer {
            bindData()
        })
        bindData()
    }

    private fun bindData() {
        val posts = FavoritesManager.queryFavoritesListForMonth(monther!!)
        val postCount = posts.size
        // finish() does not return, so the heading and adapter below are still updated with the
        // empty list.
        if (postCount == 0)
            finish()
        val entryWord = resources.getQuantityString(R.plurals.entry, postCount)
        // Shadows the monther field with its display form.
        val monther = toMonther.format(fromMonther.parse(monther) ?: Date())
        lblMonther.text = "$postCount $entryWord $monther"
        (rvFavs.adapter as FavoriteListAdapter).update(posts)
    }

    fun openPost(post: String) {
        startActivity(Intent(this, PostActivity::class.java).putExtra("post_id", post))
    }
}
