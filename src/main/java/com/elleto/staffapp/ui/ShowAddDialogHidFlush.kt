/*
 * Runs once HID keystroke input has gone idle. It takes the buffered text and clears the buffer
 * and the hidden etHid field. If capture is still on and the text is long enough, it passes the
 * text to showAddDialogOnCardFound as a card uid. That is the same handler the reader callback in
 * ShowAddDialogStartReader uses.
 */
package com.elleto.staffapp.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ShowAddDialogHidFlush(
    private val hidBuf: StringBuilder,
    private val etHid: EditText,
    private val hidCapture: Ref.BooleanRef,
    private val activity: MainActivity,
    private val hidFlushRunnable: Runnable,
    private val resolving: Ref.BooleanRef,
    private val lastUid: Ref.ObjectRef<String?>,
    private val lastUidAt: Ref.LongRef,
    private val tvScanTip: TextView,
    private val pendingIcCard: Ref.ObjectRef<String?>,
    private val manualMode: Ref.BooleanRef,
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
        // The text is copied and trimmed before the clear call and setText run, so later changes
        // to hidBuf or etHid cannot alter it. Trimming drops surrounding whitespace such as a
        // trailing newline from the scanner.
        val raw = hidBuf.toString().trim()
        MainActivity.showAddDialogClearHid(hidBuf, activity, hidFlushRunnable)
        // The empty text reaches ShowAddDialogHidWatcher, which returns at once on empty input, so
        // clearing the field does not schedule another flush.
        etHid.setText("")
        // Only inputs of at least 4 characters are treated as a card id
        if (hidCapture.element && raw.length >= 4) {
            // hidCapture is read at flush time, so input buffered before capture was switched off
            // is dropped. For example, "123" is discarded and "04A1B2C3" is passed on.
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
                raw,
            )
        }
    }
}
