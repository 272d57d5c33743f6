/*
 * Starts IC card reading for the add dialog, but only in scan mode and only while the dialog is
 * showing. Each uid the reader reports goes to showAddDialogOnCardFound with the same shared cells
 * and views that ShowAddDialogHidFlush uses. So reader scans and HID input end in one handler and
 * share lastUid, lastUidAt and the other flags.
 */
package com.elleto.staffapp.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ShowAddDialogStartReader(
    private val manualMode: Ref.BooleanRef,
    private val activity: MainActivity,
    private val resolving: Ref.BooleanRef,
    private val lastUid: Ref.ObjectRef<String?>,
    private val lastUidAt: Ref.LongRef,
    private val tvScanTip: TextView,
    private val hidBuf: StringBuilder,
    private val hidFlushRunnable: Runnable,
    private val etHid: EditText,
    private val pendingIcCard: Ref.ObjectRef<String?>,
    private val hidCapture: Ref.BooleanRef,
    private val suppressWatch: Ref.BooleanRef,
    private val etWrist: EditText,
    private val btnManualInput: TextView,
    private val kbKeys: ArrayList<View>,
    private val kbdNumber: View,
    private val kbdAlpha: LinearLayout,
    private val alphaMode: Ref.BooleanRef,
    private val btnKeyLetter: TextView,
    private val tvKbdHint: TextView,
    private val armReader: Ref.ObjectRef<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // In manual mode no reading is started.
        if (manualMode.element) return
        val dialog = activity.addDialog
        // This also returns when the dialog is gone or hidden, so invoking it after dismissal has
        // no effect.
        if (dialog == null || !dialog.isShowing) return
        // The uid reaches the handler as reported. The second, trailing lambda passed to
        // startIcCardReading is empty, so that callback does nothing.
        activity.startIcCardReading(
            { uid ->
                MainActivity.showAddDialogOnCardFound(
                    resolving,
                    lastUid,
                    lastUidAt,
                    tvScanTip,
                    activity,
                    hidBuf,
                    hidFlushRunnable,
                    etHid,
                    pendingIcCard,
                    manualMode,
                    hidCapture,
                    suppressWatch,
                    etWrist,
                    btnManualInput,
                    kbKeys,
                    kbdNumber,
                    kbdAlpha,
                    alphaMode,
                    btnKeyLetter,
                    tvKbdHint,
                    armReader,
                    uid,
                )
            },
        ) { }
    }
}
