/*
 * Keeps one observable list of favorite posts, grouped by their monther value, for observers of
 * this object. When it becomes active it calls reload, which queries Realm, groups the posts,
 * picks each post's latest iteration and posts the result to observers. queryFavoritesListForMonth
 * is a separate direct query for one group's posts.
 */
package co.beldaro.liahona

import androidx.lifecycle.LiveData
import io.realm.Realm
import io.realm.Sort

object FavoritesManager : LiveData<List<FavoriteCompilation>>() {

    override fun onActive() {
        super.onActive()

        reload()
    }

    /**
     * postValue delivers the list to observers on the main thread, so reload may be called from
     * any thread; if several calls come before delivery, only the latest list is delivered.
     */
    fun reload() {
        postValue(queryFavoritesList())
    }

    /**
     * Declared nullable, but it always returns a list, which is empty when there are no favorites.
     */
    private fun queryFavoritesList(): List<FavoriteCompilation>? {
        val favorites =
                Realm.getDefaultInstance().where(Post::class.java).equalTo("favorite", true).findAll()
        val map = mutableMapOf<String, ArrayList<Post>>()

        favorites.forEach {
            // Posts with a null monther are grouped under the empty key, which sorts last below.
            val key = it.monther ?: ""

            var array = map[key]
            if (array == null) {
                array = arrayListOf()
                map[key] = array
            }

            array.add(it)
        }

        val list = arrayListOf<FavoriteCompilation>()
        // Keys are compared as plain strings in descending order, so group order follows the text
        // of monther.
        val keys = map.keys.sortedByDescending {
            it
        }

        keys.forEach {
            val key = it
            val posts = map[it] ?: emptyList()
            val postEntries = getPostEntriesWithImagesFirst(posts)

            list.add(FavoriteCompilation(key, postEntries))
        }

        return list
    }

    fun queryFavoritesListForMonth(month: String): List<Post> {
        val favorites =
                Realm.getDefaultInstance()
                        .where(Post::class.java)
                        .equalTo("monther", month)
                        .equalTo("favorite", true)
                        .sort("created", Sort.DESCENDING)
                        .findAll()

        return favorites
    }

    // Latest iteration of each post, the ones with an image first
    private fun getPostEntriesWithImagesFirst(posts: List<Post>): List<PostIteration> {
        // A post with no iterations gets version 0; if no iteration has that version, findFirst
        // gives null and filterNotNull drops the post.
        val iterations = arrayListOf<PostIteration?>()

        posts.forEach {
            var version: Int =
                    Realm.getDefaultInstance()
                            .where(PostIteration::class.java)
                            .equalTo("postId", it.id)
                            .max("version") ?.toInt() ?: 0

            iterations.add(
                    Realm.getDefaultInstance()
                            .where(PostIteration::class.java)
                            .equalTo("postId", it.id)
                            .equalTo("version", version)
                            .findFirst()
            )
        }

        return iterations.filterNotNull()
                .sortedByDescending {
                    it.image != null
                }
    }
}
