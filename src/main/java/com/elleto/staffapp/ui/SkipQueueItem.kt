/*
 * Skips a queue item by its id through Api.skip, using the activity's saved token.
 */
package com.elleto.staffapp.ui

import com.elleto.staffapp.model.QueueItem
import com.elleto.staffapp.net.Api

internal class SkipQueueItem(val activity: MainActivity) : (QueueItem) -> String {
    override fun invoke(i: QueueItem): String = Api.skip(activity.prefs.token, i.id)
}
