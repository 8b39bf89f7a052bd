package com.ralrazo.ui.screens.invite

import com.ralrazo.notificationhistory.NotShown
import com.ralrazo.notificationhistory.Notice
import com.ralrazo.notificationhistory.NoticeKind
import com.ralrazo.sharing.eventlink.ReceivedChange
import com.ralrazo.sharing.eventlink.ReceivedEvent

/**
 * The invite-relation instance of the edge notice, worded via [InviteWords].
 */
object InviteChangeNotice {
    /** TIME changes are not announced. */
    fun announces(change: ReceivedChange): Boolean = change != ReceivedChange.TIME

    /**
     * Builds a notice for any change, TIME included; seenOnPage checks announces before calling
     * this.
     */
    fun of(
        received: ReceivedEvent,
        change: ReceivedChange,
        notShown: NotShown?,
    ): Notice {
        // The third argument is true only when the received event carries a calendarEventId.
        val (title, body) = InviteWords.changeNotification(received.event, change, received.calendarEventId != null)
        // The fragment is copied over from the received event.
        return Notice(
            kind = NoticeKind.INVITE_CHANGE,
            title = title,
            body = body,
            inviteLink = received.fragment,
            notShown = notShown,
        )
    }

    /** The notice for a change seen on the invite page, or null when there is none to announce. */
    fun seenOnPage(received: ReceivedEvent, change: ReceivedChange?): Notice? =
        change?.takeIf { announces(it) }?.let { of(received, it, NotShown.APP_OPEN) }
}
