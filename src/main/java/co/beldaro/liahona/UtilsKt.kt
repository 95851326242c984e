@file:JvmName("UtilsKt")

package co.beldaro.liahona

import android.os.Handler
import android.view.View

/**
 * After a click, later clicks on this view are ignored for 1000 ms.
 */
fun View.onThrottledClick(click: () -> Unit) {
    var open = false

    setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (!open) {
                open = true

                click()

                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        open = false
                    }
                }, 1000L)
            }
        }
    })
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}
