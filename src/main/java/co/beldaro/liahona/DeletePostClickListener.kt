/*
 * Calls deletePost on the action's activity for any tapped dialog item, whatever its index.
 */
package co.beldaro.liahona

import android.content.DialogInterface

internal class DeletePostClickListener(
    private val action: DeletePostAction
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        action.activity.deletePost()
    }

}
