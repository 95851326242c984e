package co.beldaro.liahona

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// An empty list is replaced by one holding a single placeholder post.
fun List<Post>.wrapWithFake(): List<Post> {
    return if (isEmpty()) {
        arrayListOf(fakePost())
    } else {
        this
    }
}


/**
 * Placeholder post with id "fake", the current time and the current month key.
 */
fun fakePost(): Post {
    val fakeMonther = SimpleDateFormat("yyyy_MM", Locale.ENGLISH).format(Date())
    return Post(
        "fake",
        System.currentTimeMillis(),
        fakeMonther,
        false,
        null
    )
}
