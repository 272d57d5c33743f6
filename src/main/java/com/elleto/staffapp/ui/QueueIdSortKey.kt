/*
 * Sort key that orders queue items by their id.
 */
package com.elleto.staffapp.ui

import com.elleto.staffapp.model.QueueItem

internal object QueueIdSortKey : (QueueItem) -> Comparable<*> {
    override fun invoke(it: QueueItem): Comparable<*> = it.id
}
