/*
 * Smoothly scrolls the activity's scroller view down to the given pixel offset, keeping the
 * horizontal position at zero.
 */
package co.beldaro.liahona

import android.widget.ScrollView

internal class ScrollToOffsetRunnable(
    private val passageRunnable: PassageRunnable,
    private val offset: Int
) : Runnable {
    override fun run() {
        val scroller = passageRunnable.activity.findViewById<ScrollView>(R.id.scroller)
        scroller.smoothScrollTo(0, offset)
    }

}
