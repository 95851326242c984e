/*
 * Holds posts, prompts and generated passages, reading Realm's default instance and calling the
 * GraphQL client. init fills cache with each post's highest stored iteration version, and
 * queryPosts keeps only iterations matching that cache, so init must run before searching or every
 * match is dropped. Prompts fetched remotely replace the stored set on the main thread.
 * generatePassage sends journal text and hands the server's passage back through a callback.
 */
package co.beldaro.liahona

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import io.realm.Case
import io.realm.Realm
import kotlin.random.Random

object PostManager {
    /**
     * Maps post id to the highest PostIteration version found by init; an id absent here makes
     * queryPosts drop every iteration of that post.
     */
    val cache = HashMap<String, Int>()

    fun init() {
        // Save the latest version of each post to the cache.
        cache.clear()
        val posts = this.listPosts()
        for (post in posts) {
            // max returns null when a post has no iterations, so such a post is cached as version
            // 0.
            val latestVersion = Realm.getDefaultInstance()
                    .where(PostIteration::class.java)
                    .equalTo("postId", post.id)
                    .max("version")?.toInt() ?: 0
            // Only the first post seen with a given id is recorded.
            if (!cache.containsKey(post.id)) {
                cache.put(post.id!!, latestVersion)
            }
        }
    }

    fun queryPosts(query: String, callback: (List<Post>) -> Unit) {
        // Search title and text separately, then merge the results.
        val titleResults =
                Realm.getDefaultInstance()
                        .where(PostIteration::class.java)
                        .contains("title", query, Case.INSENSITIVE)
                        .findAll()
        val textResults =
                Realm.getDefaultInstance()
                        .where(PostIteration::class.java)
                        .contains("text", query, Case.INSENSITIVE)
                        .findAll()
        val postIterations = ArrayList<PostIteration>()
        postIterations.addAll(titleResults)
        postIterations.addAll(textResults)
        // Keeps an iteration only when its version equals the cached latest; e.g. with cache {a:
        // 3}, iterations a/v2 and a/v3 leave only a/v3.
        val lastIterations = postIterations.filter {
            val v = it.version
            val ver = cache[it.postId]
            ver != null && v == ver
        }
        var posts = ArrayList<Post>()
        // Iterations whose postId has no matching Post row are skipped.
        for (postIteration in lastIterations) {
            val post = Realm.getDefaultInstance().where(Post::class.java)
                    .equalTo("id", postIteration.postId)
                    .findFirst()
            if (post != null) {
                posts.add(post)
            }
        }

        // Dedupe by post id, keeping the first occurrence.
        val deduped = ArrayList<Post>()
        val seen = HashSet<String?>()
        for (post in posts) {
            // HashSet.add returns false for a repeated id, so a post matching both title and text
            // appears once.
            if (seen.add(post.id)) {
                deduped.add(post)
            }
        }

        posts = ArrayList<Post>()
        posts.addAll(deduped)
        // Results come back oldest first by created, the reverse of listPosts.
        val sorted = posts.sortedBy { it.created }
        callback(sorted)
    }

    fun listPosts(): List<Post> {
        val posts = Realm.getDefaultInstance().where(Post::class.java).findAll()
        return posts.sortedByDescending { it.created }
    }

    /**
     * Observers get a post list only after reload is called; postValue may be called from any
     * thread and delivers on the main thread.
     */
    object postsLive : LiveData<List<Post>>() {
        fun reload() {
            postValue(listPosts())
        }
    }

    fun listPrompts() {
        Apollo.client()
                .query(PromptsQuery())
                .enqueue(object : ApolloCall.Callback<PromptsQuery.Data>() {
                    // Failures are ignored, leaving the stored prompts as they were.
                    override fun onFailure(e: ApolloException) {}
                    override fun onResponse(response: Response<PromptsQuery.Data>) {
                        if (response.data() != null) {
                            // Store the prompts on the main thread.
                            Handler(Looper.getMainLooper()).post(Runnable {
                                storePrompts(response.data()!!.prompts ?: emptyList())
                            })
                        }
                    }
                })
    }

    fun getPrompt(context: Context): String {
        val prompts = Realm.getDefaultInstance()
                .where(Prompt::class.java).findAll()
        // Falls back to the bundled string when no prompts are stored or the chosen prompt has no
        // text.
        if (prompts.isEmpty()) {
            return context.resources.getString(R.string.and_it_came_to_pass)
        }
        // Random.nextInt(size) picks an index from 0 to size - 1.
        val prompt = prompts.get(Random.nextInt(prompts.size))
        return prompt?.text ?: context.resources.getString(R.string.and_it_came_to_pass)
    }

    fun storePrompts(prompts: List<PromptsQuery.Prompt?>) {
        val p = prompts.map { Prompt(it?.id, it?.text) }
        // An empty list skips the transaction, so an empty server response never clears stored
        // prompts.
        if (p.isNotEmpty()) {
            val realm = Realm.getDefaultInstance()
            // Deleting and inserting in one async transaction replaces the whole prompt set in a
            // single write on a background thread.
            realm.executeTransactionAsync(Realm.Transaction { realm ->
                realm.where(Prompt::class.java).findAll().deleteAllFromRealm()
                realm.copyToRealmOrUpdate(p)
            }, Realm.Transaction.OnSuccess { })
        }
    }

    fun generatePassage(text: String, userId: String, callback: (Passage?) -> Unit) {
        val client = Apollo.client()
        client
                .mutate(JournalMutation(Input.optional(text), Input.optional(userId)))
                .enqueue(object : ApolloCall.Callback<JournalMutation.Data>() {
                    // Network or parse failures report null to the caller.
                    override fun onFailure(e: ApolloException) {
                        callback(null)
                    }

                    override fun onResponse(response: Response<JournalMutation.Data>) {
                        val data = response.data()
                        val passageJSON = data?.createJournalEntry?.passage
                        val title = passageJSON?.ref
                        val link = passageJSON?.ldsLink
                        // A response without data still yields a Passage with every field null,
                        // not a null Passage.
                        val passage = Passage(
                                title,
                                link,
                                passageJSON?.verses?.map { Pair(it.text, it.ref) }
                        )
                        callback(passage)
                    }
                })
    }

    /**
     * Title holds the scripture reference, link the web link, and scriptures pairs of verse text
     * and verse reference.
     */
    data class Passage(
            var title: String?,
            var link: String?,
            var scriptures: List<Pair<String?, String?>>?
    )
}
