/*
 * Loads HTML into the rich-text editor by parsing it with the library's image getter and tag
 * handler; any exception while loading is swallowed.
 */
package co.beldaro.liahona

import android.content.Context
import android.util.AttributeSet
import com.chinalwb.are.AREditText
import com.chinalwb.are.android.inner.Html
import com.chinalwb.are.render.AreImageGetter
import com.chinalwb.are.render.AreTagHandler

class CustomAreText(var context1: Context, attrs: AttributeSet) : AREditText(context1, attrs) {
    override fun fromHtml(html: String) {
        try {
            Html.sContext = context1
            val spanned = Html.fromHtml(html, 1, AreImageGetter(context1, this), AreTagHandler())
            // The text is set between stopMonitor and startMonitor, so monitoring is off only
            // while the parsed text is applied.
            stopMonitor()
            setText(spanned)
            startMonitor()
        } catch (e: Exception) {
        }
    }
}
