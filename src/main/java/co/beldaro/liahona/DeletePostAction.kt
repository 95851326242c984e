/*
 * Shows a one-item dialog; tapping it passes control to DeletePostClickListener, which calls the
 * activity's deletePost.
 */
package co.beldaro.liahona

import android.app.AlertDialog

internal class DeletePostAction(val activity: PostActivity) : Function0<Unit> {
    override fun invoke() {
        AlertDialog.Builder(activity)
            .setItems(
                arrayOf("Delete entry?"),
                DeletePostClickListener(this)
            )
            .create().show()
    }
}
