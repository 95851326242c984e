/*
 * Ends a passage request on the activity: stops the animation, clears inProgress and reruns
 * proceedBtn with the story HTML and intro text. When a passage is given, it is stored, a new
 * iteration starts, the keyboard hides and, 500 ms later, ScrollToOffsetRunnable scrolls down 300
 * dp.
 */
package co.beldaro.liahona

import android.os.Handler
import android.widget.EditText

internal class PassageRunnable(val activity: PostActivity, private val passage: PostManager.Passage?) :
    Runnable {
    override fun run() {
        activity.endAnimation()
        activity.inProgress = false
        val text = activity.findViewById<CustomAreText>(R.id.etStory)
            .getHtml().toString()
        activity.proceedBtn(
            text,
            activity.findViewById<EditText>(R.id.etIntro).text.toString()
        )
        // A null passage skips storing and scrolling; only the reset above runs.
        passage?.apply {
            activity.passage = this
            activity.onNewIteration()

            try {
                Utils.hideKeyboardFrom(
                    activity.findViewById<CustomAreText>(R.id.etStory)
                )
                val offset = Utils.dpToPx(activity, 300).toInt()
                Handler()
                    .postDelayed(
                        ScrollToOffsetRunnable(this@PassageRunnable, offset),
                        500L
                    )
            } catch (e: Exception) {

            }
        }


    }
}
