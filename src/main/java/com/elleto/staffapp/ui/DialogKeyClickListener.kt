package com.elleto.staffapp.ui

import android.app.Dialog
import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

/**
 * Forwards a dialog key click, with its fixed index, the input, holder and dialog, to
 * MainActivity.onDialogKeyClick.
 */
class DialogKeyClickListener(
    val input: EditText,
    val holder: Ref.ObjectRef<String?>,
    val activity: MainActivity,
    val dialog: Dialog,
    val index: Int,
) : View.OnClickListener {
    override fun onClick(view: View) = MainActivity.onDialogKeyClick(
        input,
        holder,
        activity,
        dialog,
        index,
        view,
    )
}
