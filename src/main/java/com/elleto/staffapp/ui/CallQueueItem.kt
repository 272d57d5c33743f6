/*
 * Calls a queue item by its id through Api.callById, using the activity's saved token.
 */
package com.elleto.staffapp.ui

import com.elleto.staffapp.model.QueueItem
import com.elleto.staffapp.net.Api

internal class CallQueueItem(private val activity: MainActivity) : (QueueItem) -> String {
    override fun invoke(i: QueueItem): String = Api.callById(activity.prefs.token, i.id)
}
