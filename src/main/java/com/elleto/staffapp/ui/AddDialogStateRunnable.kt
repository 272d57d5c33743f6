package com.elleto.staffapp.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Runnable form of applyAddDialogState. The Ref cells are shared with other holders, so flags and
 * holders are read when it runs, not when it is built; label is fixed at construction.
 */
class AddDialogStateRunnable(
    val activity: MainActivity,
    val label: String,
    val flagA: Ref.BooleanRef,
    val inputA: EditText,
    val holderA: Ref.ObjectRef<String?>,
    val flagB: Ref.BooleanRef,
    val flagC: Ref.BooleanRef,
    val flagD: Ref.BooleanRef,
    val inputB: EditText,
    val labelA: TextView,
    val labelB: TextView,
    val items: ArrayList<View>,
    val target: View,
    val container: LinearLayout,
    val flagE: Ref.BooleanRef,
    val labelC: TextView,
    val labelD: TextView,
    val holderB: Ref.ObjectRef<(() -> Unit)?>,
) : Runnable {
    override fun run() = MainActivity.applyAddDialogState(
        activity,
        label,
        flagA,
        inputA,
        holderA,
        flagB,
        flagC,
        flagD,
        inputB,
        labelA,
        labelB,
        items,
        target,
        container,
        flagE,
        labelC,
        labelD,
        holderB,
    )
}
