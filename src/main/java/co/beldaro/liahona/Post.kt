/*
 * Realm model for a post keyed by id, with a computed lastIteration that queries the default Realm
 * for this post's PostIteration rows on every read.
 */
package co.beldaro.liahona

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Post(
    @PrimaryKey
    var id: String? = null,
    var created: Long? = null,
    var monther: String? = null,
    var favorite: Boolean = false,
    var prompt: String? = null
) : RealmObject() {

    /**
     * Takes the highest version for this postId, or 0 when there are no rows, and returns that
     * row; if it is missing, it tries version minus one. With no rows, 0 and then -1 both miss,
     * giving null.
     */
    val lastIteration: PostIteration? get() {
        var latestVersion = Realm.getDefaultInstance()
            .where(PostIteration::class.java)
            .equalTo("postId", id)
            .max("version")
            ?.toInt() ?: 0

        var iteration = Realm.getDefaultInstance()
            .where(PostIteration::class.java)
            .equalTo("postId", id)
            .equalTo("version", latestVersion)
            .findFirst()

        if (iteration == null) {
            iteration = Realm.getDefaultInstance()
                .where(PostIteration::class.java)
                .equalTo("postId", id)
                .equalTo("version", latestVersion - 1)
                .findFirst()
        }
        return iteration
    }

}
