package co.beldaro.liahona

import android.content.DialogInterface

/**
 * A simple [android.content.DialogInterface.OnClickListener] which
 * triggers the cancel of the dialog when clicked.
 */
internal object CancelDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Unlike dismiss, cancel also notifies any cancel listener on the dialog.
        dialog.cancel()
    }
}
