// Stand-in for QMUI's dialog (b_2), its message builder (b_2.c_2) and its action listener (c_2.b_2).
package com.qmuiteam.qmui.widget.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.qmuiteam.qmui.widget.dialog.c_2.b_2 as ActionListener

class b_2(context: Context) : AlertDialog(context) {

    class c_2(context: Context) {

        private val dialog = b_2(context)
        private var actions = 0

        fun B(message: String) = apply { dialog.setMessage(message) }

        // Actions take the negative, then the positive button: the app adds two at most.
        fun c(text: String, listener: ActionListener) = apply {
            val index = actions++
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE + index, text) { _, _ -> listener.a(dialog, index) }
        }

        fun t(cancelable: Boolean) = apply { dialog.setCancelable(cancelable) }

        fun u(canceledOnTouchOutside: Boolean) = apply { dialog.setCanceledOnTouchOutside(canceledOnTouchOutside) }

        fun v() = dialog.apply { show() }
    }
}

class c_2 {

    interface b_2 {
        fun a(dialog: com.qmuiteam.qmui.widget.dialog.b_2, index: Int)
    }
}
