package com.ralrazo.notificationhistory

import kotlinx.serialization.Serializable

/**
 * One grouped row: an event and its calendar's name.
 *
 * @property eventId the event's id.
 * @property calendar the source calendar's name; `null` omits it.
 */
@Serializable
data class NoticeItem(
    val eventId: String,
    val title: String,
    val calendar: String? = null,
)
