package com.elleto.staffapp.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Runnable form of applyAddDialogLookup. uid and ring are fixed when it is built. The Ref flags
 * and holders are shared cells, so the values current when it runs apply.
 */
class AddDialogLookupRunnable(
    val resolving: Ref.BooleanRef,
    val activity: MainActivity,
    val etHid: EditText,
    val pendingIcCard: Ref.ObjectRef<String?>,
    val uid: String,
    val manualMode: Ref.BooleanRef,
    val hidCapture: Ref.BooleanRef,
    val suppressWatch: Ref.BooleanRef,
    val etWrist: EditText,
    val ring: String,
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
    override fun run() = MainActivity.applyAddDialogLookup(
        resolving,
        activity,
        etHid,
        pendingIcCard,
        uid,
        manualMode,
        hidCapture,
        suppressWatch,
        etWrist,
        ring,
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
