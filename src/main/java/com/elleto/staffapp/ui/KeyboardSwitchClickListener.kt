/*
 * Forwards a keyboard-switch click, with the keyboard views and the shared alphaMode and
 * manualMode cells, to MainActivity.onKeyboardSwitchClick.
 */
package com.elleto.staffapp.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class KeyboardSwitchClickListener(
    val alphaMode: Ref.BooleanRef,
    val manualMode: Ref.BooleanRef,
    val kbdNumber: View,
    val kbdAlpha: LinearLayout,
    val btnKeyLetter: TextView,
    val activity: MainActivity,
    val tvKbdHint: TextView,
) : View.OnClickListener {
    /**
     * The Ref cells are shared, so the flag values in effect at click time are used, not those
     * from construction.
     */
    override fun onClick(view: View) = MainActivity.onKeyboardSwitchClick(
        alphaMode,
        manualMode,
        kbdNumber,
        kbdAlpha,
        btnKeyLetter,
        activity,
        tvKbdHint,
        view,
    )
}
