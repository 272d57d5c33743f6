/*
 * Builds the spoken text for a queue item by delegating to activity.callVoiceText.
 */
package com.elleto.staffapp.ui

import com.elleto.staffapp.model.QueueItem

internal class VoiceTextQueueItem(private val activity: MainActivity) : (QueueItem) -> String {
    override fun invoke(i: QueueItem): String = activity.callVoiceText(i)
}
