/*
 * Small Android helpers for text casing, density-based sizing, name-based resource lookup,
 * keyboard hiding, email checks and View visibility. Both time guards post a Runnable on a
 * Handler: one fires a callback after 1000 ms without typing, and the other reopens a click gate
 * after 1000 ms.
 */
package co.beldaro.liahona

import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager

object Utils {
    fun capitalize(source: String): String{
        // Lowercasing first leaves only the first character upper case, e.g. "hELLO" becomes
        // "Hello".
        return source.toLowerCase().capitalize()
    }

    fun dpToPx(context: Context, dp: Int): Float {
        val density = context.resources.displayMetrics.density
        // 16 dp at density 2.0 gives 32.0 px, with no rounding.
        return dp * density
    }

    fun screenWidth(context: Context): Float {
        return context.resources.displayMetrics.widthPixels.toFloat()
    }

    fun getResourceId(context: Context, pVariableName: String?, pResourcename: String?): Int {
        try {
            return context.resources.getIdentifier(pVariableName, pResourcename, context.packageName)
        } catch (e: Exception) {
            e.printStackTrace()
            // Only thrown exceptions map to -1; an unknown name comes back from getIdentifier as
            // 0.
            return -1
        }
    }

    fun hideKeyboardFrom(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun isValidEmail(target: CharSequence): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    abstract class SimpleTextWatcher : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    }

    /**
     * callback runs once, 1000 ms after the last text change; onEachChange runs on every change.
     */
    class ThrottledTextWatcher(var callback: () -> Unit, var onEachChange: ((String) -> Unit)? = null) : SimpleTextWatcher() {
        var isEnabled = true
        /**
         * Binds to the constructing thread's Looper, so the watcher must be built on a Looper
         * thread.
         */
        val handler = Handler()
        var runnable: Runnable? = null

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Called before the enabled check, so onEachChange still fires while throttling is
            // disabled.
            onEachChange?.invoke(s.toString())

            if (!isEnabled) return

            // Cancelling the pending Runnable restarts the 1000 ms wait, so steady typing
            // postpones callback until a second after the last change.
            runnable?.let { handler.removeCallbacks(it) }

            runnable = object : Runnable {
                override fun run() {
                    callback()
                }
            }

            handler.postDelayed(runnable!!, 1000)
        }
    }
}

fun View.onThrottledClick(click: () -> Unit) {
    // Shared by every click on this view; it is set on the first click and cleared 1000 ms later,
    // so clicks in between are dropped.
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
