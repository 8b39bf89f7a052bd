package com.ralrazo.notificationhistory

import kotlinx.serialization.Serializable

/**
 * The History row's envelope around a stored [Notice].
 *
 * @property id the row identity.
 * @property read whether the row has been read.
 */
@Serializable
data class NoticeEntry(
    val id: Long,
    val sentAtMillis: Long,
    val notice: Notice,
    val read: Boolean,
)
