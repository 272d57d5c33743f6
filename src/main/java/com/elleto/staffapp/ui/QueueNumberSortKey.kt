/*
 * Sort key that orders queue items by their number as an integer.
 */
package com.elleto.staffapp.ui

import com.elleto.staffapp.model.QueueItem

internal object QueueNumberSortKey : (QueueItem) -> Comparable<*> {
    /**
     * A number that does not parse as an Int maps to Int.MAX_VALUE, so "7" sorts before "A3".
     */
    override fun invoke(it: QueueItem): Comparable<*> = it.number.toIntOrNull() ?: Int.MAX_VALUE
}
