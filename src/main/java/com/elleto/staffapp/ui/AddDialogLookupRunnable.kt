package com.elleto.staffapp.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Runnable form of applyAddDialogLookup. textA and textB are fixed when it is built. The Ref flags
 * and holders are shared cells, so the values current when it runs apply.
 */
class AddDialogLookupRunnable(
    val flagA: Ref.BooleanRef,
    val activity: MainActivity,
    val inputA: EditText,
    val holderA: Ref.ObjectRef<String?>,
    val textA: String,
    val flagB: Ref.BooleanRef,
    val flagC: Ref.BooleanRef,
    val flagD: Ref.BooleanRef,
    val inputB: EditText,
    val textB: String,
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
    override fun run() = MainActivity.applyAddDialogLookup(
        flagA,
        activity,
        inputA,
        holderA,
        textA,
        flagB,
        flagC,
        flagD,
        inputB,
        textB,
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
