/*
 * Tests NotificationHistory, used without an instance, which keeps notices in the JSON file its
 * file supplier gives, counts unread ones in unread and words the count through moreDetail. The
 * test points the supplier at a temp file and loads it with refresh. It then records notices both
 * directly and through showNotice, marks all as read, and edits the file to check that refresh
 * reads the read flags back.
 */
package com.ralrazo.stores

import com.ralrazo.notificationhistory.NoticeKind
import com.ralrazo.notificationhistory.NotShown
import com.ralrazo.notificationhistory.Notice
import com.ralrazo.notificationhistory.NotificationHistory
import com.ralrazo.ui.screens.invite.showNotice
import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class NotificationHistoryTest {
    @Test
    fun noticesAreKeptNewestFirstAndCountedUntilRead() {
        val file = File(Files.createTempDirectory("history").toFile(), "history.json")
        NotificationHistory.file = { file }
        // refresh is needed after the supplier changes, so that the state comes from the new empty
        // file.
        NotificationHistory.refresh()
        assertEquals(0, NotificationHistory.unread.value)
        assertEquals("Nothing new", NotificationHistory.moreDetail(0))

        NotificationHistory.record(Notice(NoticeKind.INVITE_CHANGE, "Moved", "Lunch moved", notShown = NotShown.APP_OPEN))
        // showNotice also records the notice in the history, which makes the unread count 2.
        showNotice(Notice(NoticeKind.SHARED_ARRIVALS, "New events", "2 new events"))
        assertEquals(2, NotificationHistory.unread.value)

        val rows = NotificationHistory.entries()
        // Newest first: the notice shown last leads.
        assertEquals(listOf("New events", "Moved"), rows.map { it.notice.title })
        // Where there is no tray to post to, the notice is kept as not shown.
        val trayless = GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()
        assertEquals(if (trayless) NotShown.NOTIFICATIONS_OFF else null, rows.first().notice.notShown)

        NotificationHistory.markAllRead()
        assertEquals(0, NotificationHistory.unread.value)
        // What was written is read back from the file.
        file.writeText(file.readText().replaceFirst("\"read\":true", "\"read\":false"))
        NotificationHistory.refresh()
        assertEquals(1, NotificationHistory.unread.value)
        assertEquals("1 unread", NotificationHistory.moreDetail(1))
    }
}
