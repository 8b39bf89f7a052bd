package com.ralrazo.notificationhistory

/**
 * The trailing "Not shown." clause, telling why a notice was not shown.
 */
enum class NotShown(val line: String) {
    /**
     * Each line holds the whole clause, including its "Not shown." prefix.
     */
    APP_OPEN("Not shown. Calendite was open."),
    NOTIFICATIONS_OFF("Not shown. Notifications are off for Calendite."),
}
