package com.elleto.staffapp.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Bundles the state a keyboard-switch click needs and forwards it, with the clicked view, to
 * MainActivity.onKeyboardSwitchClick.
 */
class KeyboardSwitchClickListener(
    val flagA: Ref.BooleanRef,
    val flagB: Ref.BooleanRef,
    val target: View,
    val container: LinearLayout,
    val labelA: TextView,
    val activity: MainActivity,
    val labelB: TextView,
) : View.OnClickListener {
    override fun onClick(view: View) = MainActivity.onKeyboardSwitchClick(
        flagA,
        flagB,
        target,
        container,
        labelA,
        activity,
        labelB,
        view,
    )
}
