/*
 * Collects HID text typed into a watched field and debounces it. Each non-empty change while
 * capture is on makes the field's current text the buffer contents. It then reschedules
 * hidFlushRunnable on the activity's main handler, so the flush runs only after hidIdleMs without
 * changes.
 */
package com.elleto.staffapp.ui

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class ShowAddDialogHidWatcher(
    private val hidCapture: Ref.BooleanRef,
    private val hidBuf: StringBuilder,
    private val activity: MainActivity,
    private val hidFlushRunnable: Runnable,
    private val hidIdleMs: Long,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val txt = s?.toString().orEmpty()
        if (txt.isEmpty()) return
        if (!hidCapture.element) return
        // The buffer is replaced, not appended to, because the Editable already holds everything
        // typed so far.
        hidBuf.setLength(0)
        hidBuf.append(txt)
        // For example, with hidIdleMs = 100, changes at 0, 30 and 60 ms lead to a single flush at
        // 160 ms.
        activity.main.removeCallbacks(hidFlushRunnable)
        activity.main.postDelayed(hidFlushRunnable, hidIdleMs)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
