package com.elleto.staffapp.model

/**
 * 一条排队记录。
 */
data class QueueItem(
    val id: Long,
    val number: String,
    val typeId: Int,
    val typeText: String,
    val status: Int,
    val statusText: String,
    val time: String,
    val customer: String,
    val mobile: String,
    val note: String,
    val wristBand: String = ""
)
