/*
 * Shows the notification history list. The stateful screen reads NotificationHistory's entries
 * once, then marks them all read in an effect. It passes the list it read earlier to a stateless
 * content composable. The content draws each entry as a block: title (bold while unread), optional
 * body, one muted line per item, an optional not-shown line, and the sent time.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.notificationhistory.NoticeEntry
import com.ralrazo.notificationhistory.NotificationHistory
import com.ralrazo.ui.components.MoreScreenGutter
import com.ralrazo.ui.components.MoreScreenHeader
import com.ralrazo.ui.components.SettingsListSection
import com.ralrazo.ui.screens.backupfile.BackupFileText

/**
 * Tab.NotificationHistory: every notice the app posted or held back, newest first. Opening the
 * page marks them all read, so the More row's unread count clears.
 */
@Composable
fun NotificationHistoryScreen(onBack: () -> Unit) {
    // Read once on opening; the rows are shown as they stood before being marked read.
    val entries = remember { NotificationHistory.entries() }
    // LaunchedEffect(Unit) runs after the first composition and only once while the screen stays
    // composed. Entries already remembered keep their unread bolding for this visit, and a later
    // visit reads them afresh.
    LaunchedEffect(Unit) { NotificationHistory.markAllRead() }
    NotificationHistoryContent(entries, onBack)
}

/** The History page for [entries]; an empty list says there is nothing yet. */
@Composable
fun NotificationHistoryContent(entries: List<NoticeEntry>, onBack: () -> Unit) {
    // Pure rendering of the given list with no state of its own, so it can be shown with any
    // entries.
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = MoreScreenGutter),
    ) {
        MoreScreenHeader("Notification History", onBack, titleSize = 30.sp)
        Spacer(Modifier.height(20.dp))
        // return@Column leaves the column's content early. An empty history shows only the header
        // and this line, without the list section or the bottom spacer.
        if (entries.isEmpty()) {
            Text("No notifications yet.", color = c.muted, fontSize = 14.sp, fontFamily = inter)
            return@Column
        }
        SettingsListSection {
            for (entry in entries) {
                val notice = entry.notice
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    // Unread entries are semibold and read ones normal weight. After the effect
                    // above runs, this only shows on the next visit.
                    Text(
                        notice.title, color = c.text, fontSize = 15.sp, fontFamily = inter,
                        fontWeight = if (entry.read) FontWeight.Normal else FontWeight.SemiBold,
                    )
                    // An empty body adds no line at all rather than a blank one.
                    if (notice.body.isNotEmpty()) {
                        Text(notice.body, color = c.text, fontSize = 13.sp, fontFamily = inter)
                    }
                    for (item in notice.items) {
                        // An item with a calendar reads like "Standup · Work". Without a calendar
                        // it shows the title alone.
                        val line = if (item.calendar != null) "${item.title} · ${item.calendar}" else item.title
                        Text(line, color = c.muted, fontSize = 12.sp, fontFamily = inter)
                    }
                    notice.notShown?.let { Text(it.line, color = c.muted, fontSize = 12.sp, fontFamily = inter) }
                    Text(BackupFileText.dateTime(entry.sentAtMillis), color = c.faint, fontSize = 11.sp, fontFamily = inter)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
