package com.elleto.staffapp.ui

import android.app.Dialog
import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Forwards a dialog key click, with its fixed index, the input, pendingIcCard and dialog, to
 * MainActivity.onDialogKeyClick.
 */
class DialogKeyClickListener(
    val input: EditText,
    val pendingIcCard: Ref.ObjectRef<String?>,
    val activity: MainActivity,
    val dialog: Dialog,
    val index: Int,
) : View.OnClickListener {
    override fun onClick(view: View) = MainActivity.onDialogKeyClick(
        input,
        pendingIcCard,
        activity,
        dialog,
        index,
        view,
    )
}
