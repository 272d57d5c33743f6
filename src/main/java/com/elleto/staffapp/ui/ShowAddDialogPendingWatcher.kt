/*
 * Drops the pending IC card whenever the watched field's text changes, unless suppressWatch is
 * set.
 */
package com.elleto.staffapp.ui

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class ShowAddDialogPendingWatcher(
    private val suppressWatch: Ref.BooleanRef,
    private val pendingIcCard: Ref.ObjectRef<String?>,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Code that sets the text itself sets suppressWatch first so the pending card is kept. Any
        // other edit clears it.
        if (!suppressWatch.element) {
            pendingIcCard.element = null
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
