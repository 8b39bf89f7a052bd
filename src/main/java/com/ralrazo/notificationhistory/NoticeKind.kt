package com.ralrazo.notificationhistory

/**
 * Which notice a History row is about.
 */
enum class NoticeKind { SHARED_ARRIVALS, INVITE_CHANGE, CALENDAR_CHANGE, SHARING_CONFLICT }
