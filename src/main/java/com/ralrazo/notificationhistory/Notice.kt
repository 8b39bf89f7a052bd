package com.ralrazo.notificationhistory

import kotlinx.serialization.Serializable

/**
 * What the banner posted, and what History stores.
 *
 * @property title the banner title.
 * @property body the banner wording.
 * @property items one entry per grouped row; empty for a single-row notice.
 * @property inviteLink the single link of an invite notice, if any.
 * @property notShown why the notice was not shown; `null` if it was.
 */
@Serializable
data class Notice(
    val kind: NoticeKind,
    val title: String,
    val body: String,
    val items: List<NoticeItem> = emptyList(),
    val inviteLink: String? = null,
    val notShown: NotShown? = null,
)
