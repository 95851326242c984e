/*
 * Realm model for one stored version of a post, with values derived for display: a fallback title,
 * a background color picked from that title, and the stored passage rebuilt as a
 * PostManager.Passage.
 */
package co.beldaro.liahona

import android.content.Context
import android.text.Html
import io.realm.RealmList
import io.realm.RealmObject

open class PostIteration(
        var version: Int = 0,
        var postId: String? = null,
        var image: String? = null,
        var text: String? = null,
        var title: String? = null,
        var passage: String? = null,
        var passageTitle: String? = null,
        var passageLink: String? = null,
        var passageRefs: RealmList<PassageRef>? = null,
        var intro: String? = null
) : RealmObject() {

    val betterTitle: String
        get() {
            if (this.title != null && this.title!!.isNotBlank()) {
                return this.title!!
            } else {
                val parsed = Html.fromHtml(this.text ?: "")
                // Takes at most the first 15 characters of the HTML-stripped text and always
                // appends an ellipsis; null text gives just "...".
                return "${parsed.subSequence(0, minOf(15, parsed.length))}..."
            }
        }

    fun getBgColor(context: Context): Int {
        val title = this.betterTitle
        var total = 0
        for (c in title) {
            total += c.toInt()
        }

        // Sums the title's character codes and keeps the last digit, picking a color from ph_1 to
        // ph_10; e.g. "Ab" sums 65+98=163, giving ph_4.
        val x = total % 10
        val ph = "ph_${x + 1}"
        val colorId = Utils.getResourceId(context, ph, "color")
        return context.resources.getColor(colorId)
    }

    val storedPassage: PostManager.Passage? get() {
        val title = this.passageTitle
        val link = this.passageLink
        val refs = this.passageRefs
        // A missing title or refs gives null, while the link may stay null.
        if (title != null && refs != null) {
            val scriptures = refs.map { Pair(it.text, it.ref) }
            return PostManager.Passage(title, link, scriptures)
        } else {
            return null
        }
    }
}
