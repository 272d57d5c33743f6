package com.elleto.staffapp.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Runnable form of applyAddDialogState. The Ref cells are shared with other holders, so flags and
 * holders are read when it runs, not when it is built; message is fixed at construction.
 */
class AddDialogStateRunnable(
    val activity: MainActivity,
    val message: String,
    val resolving: Ref.BooleanRef,
    val etHid: EditText,
    val pendingIcCard: Ref.ObjectRef<String?>,
    val manualMode: Ref.BooleanRef,
    val hidCapture: Ref.BooleanRef,
    val suppressWatch: Ref.BooleanRef,
    val etWrist: EditText,
    val tvScanTip: TextView,
    val btnManualInput: TextView,
    val kbKeys: ArrayList<View>,
    val kbdNumber: View,
    val kbdAlpha: LinearLayout,
    val alphaMode: Ref.BooleanRef,
    val btnKeyLetter: TextView,
    val tvKbdHint: TextView,
    val armReader: Ref.ObjectRef<(() -> Unit)?>,
) : Runnable {
    override fun run() = MainActivity.applyAddDialogState(
        activity,
        message,
        resolving,
        etHid,
        pendingIcCard,
        manualMode,
        hidCapture,
        suppressWatch,
        etWrist,
        tvScanTip,
        btnManualInput,
        kbKeys,
        kbdNumber,
        kbdAlpha,
        alphaMode,
        btnKeyLetter,
        tvKbdHint,
        armReader,
    )
}
