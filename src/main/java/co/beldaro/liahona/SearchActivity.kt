/*
 * Runs a search screen for posts. Typing more than two characters schedules a debounced search
 * through PostManager.queryPosts, which fills SearchAdapter. Clearing the field switches back to a
 * recents view, whose chips come from RecentsManager. Tapping a chip writes its text into the
 * field, which sends it down the same typing path. Each result row loads the post's newest
 * PostIteration from Realm, highlights the query in its title and lists only the sentences that
 * contain it. searchQuery and clearQuery switch the results list, the no-results label and the
 * recents container between these states.
 */
package co.beldaro.liahona

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.adroitandroid.chipcloud.ChipCloud
import com.adroitandroid.chipcloud.ChipListener

import io.realm.Realm

import java.text.BreakIterator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SearchActivity : AppCompatActivity() {

    /**
     * The pending delayed search, kept so requestSearch can remove it from queryHandler before
     * scheduling a newer one.
     */
    private var runnableQuery: Runnable? = null
    /**
     * Chip labels in display order, so chipSelected can map an index back to its text; holds the
     * single entry "Today" when RecentsManager has no recents.
     */
    private var chips: ArrayList<String> = ArrayList()
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * delayed searches run on that thread and can touch views.
     */
    private val queryHandler = Handler()

    /**
     * callback receives the row's post when its card is tapped; query is the term highlighted in
     * every bound row.
     */
    class SearchAdapter(var callback: (Post) -> Unit) : RecyclerView.Adapter<SearchAdapter.VH>() {
        // bind removes the period from this pattern's output and uppercases the result.
        private var timeStamper = SimpleDateFormat("MMM dd. yyyy", Locale.ENGLISH)

        var query: String = ""
        val data: ArrayList<Post> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false)
            return VH(view)
        }

        // Replaces the highlight term and every row together, then redraws all rows; clearQuery
        // passes an empty query and list to empty the results.
        fun update(query: String, results: List<Post>) {
            this.query = query
            data.clear()
            data.addAll(results)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int
                = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(data[position])
        }

        private fun makeSearchSpans(context: Context, source: String, query: String): SpannableString {
            val sentence = SpannableString(source)
            var matchPosition = -1

            // Highlight every case-insensitive occurrence of the query
            var somethingFound = true
            while (somethingFound) {
                // The search restarts one character past the previous match start, so overlapping
                // matches are also highlighted: "aa" in "aaa" marks 0–2 and 1–3.
                matchPosition = source.indexOf(query, matchPosition + 1, true)
                if (matchPosition == -1) {
                    somethingFound = false
                    continue
                }
                // A new span object is made for each match, because setSpan on an already attached
                // span moves it instead of adding a second one.
                val backgroundColor = BackgroundColorSpan(context.resources.getColor(R.color.search_span))
                sentence.setSpan(backgroundColor, matchPosition, matchPosition + query.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            return sentence
        }

        // Views are only appended here, so the caller must clear llContent first; llContent is
        // hidden when no sentence contains the query.
        private fun fillSearch(llContent: LinearLayout, post: String?, query: String) {
            val bi = BreakIterator.getSentenceInstance(Locale.US)

            val sentences = ArrayList<String>()
            val targetText = post ?: ""
            // Boundaries come from the iterator over post, while substrings are cut from
            // targetText; both are the same text when post is non-null, as bind ensures.
            bi.setText(post)
            var indexStart = bi.first()
            var indexEnd = bi.next()
            // Each pair of consecutive boundaries is one sentence, including its trailing
            // whitespace, which is trimmed before display.
            while (indexEnd != BreakIterator.DONE) {
                val sentence = targetText.substring(indexStart, indexEnd)
                sentences.add(sentence)
                indexStart = indexEnd
                indexEnd = bi.next()
            }

            val targetPhrases = sentences.filter { it.contains(query, true) }
            targetPhrases.forEachIndexed { idx, phrase ->
                val phraseView = LayoutInflater.from(llContent.context).inflate(R.layout.item_search_phrase, null, false)
                val tvPhrase = phraseView.findViewById<TextView>(R.id.tvPhrase)
                tvPhrase.text = makeSearchSpans(llContent.context, phrase.trim(), query)
                // The last phrase loses its divider, so dividers appear only between phrases.
                if (idx == targetPhrases.size - 1) {
                    val vDivider = phraseView.findViewById<View>(R.id.vDivider)
                    vDivider.visibility = View.GONE
                }
                llContent.addView(phraseView)
            }

            if (targetPhrases.size == 0) {
                llContent.visibility = View.GONE
            } else {
                llContent.visibility = View.VISIBLE
            }
        }

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Finds the highest version among this post's PostIteration rows, then fetches the row
             * with that version, using 0 when the post has none. A missing iteration leaves the
             * title and the phrase list empty. post.created must be non-null.
             */
            fun bind(post: Post) {
                val iterations = Realm.getDefaultInstance().where(PostIteration::class.java)
                        .equalTo("postId", post.id)
                val iterationMax = iterations.max("version")
                val iteration = Realm.getDefaultInstance().where(PostIteration::class.java)
                        .equalTo("postId", post.id)
                        .equalTo("version", iterationMax?.toInt() ?: 0)
                        .findFirst()
                val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
                tvTitle.text = makeSearchSpans(itemView.context, iteration?.betterTitle ?: "", query)

                val date = itemView.findViewById<TextView>(R.id.tvDate)
                // created is taken as epoch milliseconds.
                date.text = timeStamper.format(Date(post.created!!)).replace(".", "").toUpperCase()

                // Holders are recycled and fillSearch only appends, so phrases from the previously
                // bound post must be removed first.
                itemView.findViewById<LinearLayout>(R.id.llContent).removeAllViews()
                fillSearch(itemView.findViewById(R.id.llContent), iteration?.text ?: "", query)

                val card = itemView.findViewById<CardView>(R.id.card)
                card.onThrottledClick {
                    callback(post)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_search)

        val btnBack = findViewById<ImageView>(R.id.btnBack)
        btnBack.onThrottledClick { onBackPressed() }

        // The observer only logs the activity.
        SecurityManager.live.observe(this, Observer {
            Log.v("wtf_v", this.toString())
        })

        // Initialised before the adapter is set and before any search can reach
        // PostManager.queryPosts.
        PostManager.init()

        val rvSearch = findViewById<RecyclerView>(R.id.rvSearch)
        rvSearch.layoutManager = LinearLayoutManager(this)
        rvSearch.adapter = SearchAdapter { post ->
            openPost(post)
        }

        val chipsRecents = findViewById<ChipCloud>(R.id.chipsRecents)
        chipsRecents.setChipListener(object: ChipListener {
            override fun chipSelected(index: Int) {
                // setText fires the text watcher below, so a chip longer than two characters is
                // searched after the debounce; setSelection moves the cursor to the end.
                chips[index].also {
                    val etSearch = findViewById<EditText>(R.id.etSearch)
                    etSearch.setText(it)
                    etSearch.setSelection(it.length)
                }
            }

            override fun chipDeselected(index: Int) {
            }
        })

        findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : Utils.SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty text returns to the recents view at once.
                if (s.toString().isEmpty()) {
                    val btnDel = findViewById<ImageView>(R.id.btnDel)
                    btnDel.visibility = View.GONE
                    clearQuery()
                } else {
                    val btnDel = findViewById<ImageView>(R.id.btnDel)
                    btnDel.visibility = View.VISIBLE

                    // One or two characters only show the delete button: "ab" starts no search,
                    // while "abc" schedules one.
                    if (s.toString().length > 2) {
                        requestSearch(s.toString())
                    }
                }
            }
        })

        val btnDel = findViewById<ImageView>(R.id.btnDel)
        btnDel.setOnClickListener {
            val etSearch = findViewById<EditText>(R.id.etSearch)
            etSearch.setText("")
        }

        clearQuery()
    }

    /**
     * Recents with a null query become empty labels.
     */
    private fun reloadRecents() {
        chips.clear()
        chips.addAll(RecentsManager.listRecents().map { it.query ?: "" }.let {
            if (it.isEmpty()) arrayListOf("Today") else it
        })
        val chipsRecents = findViewById<ChipCloud>(R.id.chipsRecents)
        // Old chips are removed first, so repeated reloads don't stack duplicate chips.
        chipsRecents.removeAllViews()
        chipsRecents.addChips(chips.toTypedArray())
    }

    // Debounces typing: only the last query within 1.5 s is searched
    private fun requestSearch(query: String) {
        runnableQuery?.let {
            queryHandler.removeCallbacks(it)
        }

        runnableQuery = Runnable {
            searchQuery(query)
        }

        // The runnable captures this call's query, so the search uses the text as it stood at the
        // last keystroke.
        queryHandler.postDelayed(runnableQuery!!, 1500)
    }

    /**
     * Hides the keyboard, shows the results list and hides recents before the query runs. The
     * callback then shows either the results or the no-results label. Any exception thrown in this
     * block is swallowed.
     */
    internal fun searchQuery(query: String) {
        try {
            val etSearch = findViewById<EditText>(R.id.etSearch)
            Utils.hideKeyboardFrom(etSearch)

            val rvSearch = findViewById<RecyclerView>(R.id.rvSearch)
            if (rvSearch.visibility == View.GONE) {
                rvSearch.visibility = View.VISIBLE
            }

            val containerRecents = findViewById<LinearLayout>(R.id.containerRecents)
            if (containerRecents.visibility == View.VISIBLE) {
                containerRecents.visibility = View.GONE
            }

            // Stored before results are known, so queries that find nothing also become recents.
            RecentsManager.store(query)

            PostManager.queryPosts(query) { result ->
                if (result.size != 0) {
                    (rvSearch.adapter as SearchAdapter).update(query, result)
                    val lblNoResults = findViewById<TextView>(R.id.lblNoResults)
                    lblNoResults.visibility = View.GONE
                    rvSearch.visibility = View.VISIBLE
                    containerRecents.visibility = View.GONE
                } else {
                    val lblNoResults = findViewById<TextView>(R.id.lblNoResults)
                    lblNoResults.visibility = View.VISIBLE
                    rvSearch.visibility = View.GONE
                    containerRecents.visibility = View.GONE
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Restores the starting state: keyboard hidden, results and no-results label hidden, recents
     * shown and reloaded, adapter emptied.
     */
    private fun clearQuery() {
        val etSearch = findViewById<EditText>(R.id.etSearch)
        Utils.hideKeyboardFrom(etSearch)

        val lblNoResults = findViewById<TextView>(R.id.lblNoResults)
        lblNoResults.visibility = View.GONE
        val rvSearch = findViewById<RecyclerView>(R.id.rvSearch)
        rvSearch.visibility = View.GONE
        val containerRecents = findViewById<LinearLayout>(R.id.containerRecents)
        containerRecents.visibility = View.VISIBLE

        reloadRecents()

        (rvSearch.adapter as SearchAdapter).update("", listOf())
    }

    /**
     * Only the post id is passed to PostActivity, under the key "post_id".
     */
    fun openPost(post: Post) {
        this.startActivity(
                Intent(this, PostActivity::class.java)
                        .putExtra("post_id", post.id)
        )
    }
}
