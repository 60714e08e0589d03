// Stand-in for Anko's AlertBuilder (org.jetbrains.anko): the button members the app's dialog
// blocks call, and AndroidAlertBuilder, which builds an android.app.AlertDialog from them.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

interface AlertBuilder<D : DialogInterface> {

    fun positiveButton(buttonText: String, onClicked: (dialog: D) -> Unit)

    fun negativeButton(buttonText: String, onClicked: (dialog: D) -> Unit)
}

class AndroidAlertBuilder(context: Context) : AlertBuilder<DialogInterface> {

    private val builder = AlertDialog.Builder(context)

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}
