/*
 * Suspending pass-through that stores a notice in the notification history.
 */
package com.ralrazo.ui.screens.invite

import com.ralrazo.notificationhistory.Notice
import com.ralrazo.notificationhistory.NotificationHistory

suspend fun recordNotice(notice: Notice) {
    NotificationHistory.record(notice)
}
