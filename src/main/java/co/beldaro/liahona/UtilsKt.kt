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
