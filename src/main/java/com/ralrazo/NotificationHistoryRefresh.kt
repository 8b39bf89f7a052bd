package com.ralrazo

import com.ralrazo.notificationhistory.NotificationHistory

/** Refreshes the notification-history store. */
fun refreshNotificationHistory() = NotificationHistory.refresh()
