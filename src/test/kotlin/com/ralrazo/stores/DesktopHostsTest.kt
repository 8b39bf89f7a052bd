/*
 * Tests the desktop hosts: the feedback report builder, the vCard reader behind the contact
 * picker, the .desktop app catalog and its launcher, and the background sync timer. The hosts get
 * lambdas and a temp directory in place of the user's logs, app folders and clock, so every result
 * here depends only on the test's own data. The sync test also checks the wording of aheadOf.
 */
package com.ralrazo.stores

import com.ralrazo.alertaction.DesktopContactPicker
import com.ralrazo.alertaction.PickedContact
import com.ralrazo.applaunch.DesktopAppCatalog
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.background.DesktopBackgroundSync
import com.ralrazo.background.SyncFrequency
import com.ralrazo.background.SyncHours
import com.ralrazo.feedback.DesktopFeedbackHost
import com.ralrazo.feedback.FeedbackEvent
import com.ralrazo.feedback.KnownText
import com.ralrazo.feedback.KnownTextKind
import com.ralrazo.feedback.ReportRequest
import com.ralrazo.ui.components.inputs.aheadOf
import dev.diagnostics.LogLevel
import dev.diagnostics.LogRecord
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone

class DesktopHostsTest {
    /**
     * Holds the app folders, the report attachment and the sync record written by these tests.
     */
    private val temp = Files.createTempDirectory("hosts").toFile()

    @Test
    fun feedbackReportHidesTheUsersOwnWords() = runBlocking {
        // Only the second record is newer than logsSinceEpochMillis = 1_000, so logCount is 1 and
        // the record at 500, with its "Work", is left out.
        val records = listOf(
            LogRecord(1, 500, LogLevel.DEBUG, "NL", "too early: Work"),
            LogRecord(2, 2_000, LogLevel.WARNING, "SAVE", "Saved Work  Plan for e-42 and Work  Plan again"),
        )
        val host = DesktopFeedbackHost(records = { records }, folder = { temp })
        // The request names the event title "Work  Plan", the id "e-42" and a known tag "Work".
        // Each is replaced in logs and report by a numbered marker. The title is replaced as a
        // whole, so it reads <title#1> and not a tag marker followed by "Plan", and the id becomes
        // event#1.
        val report = host.build(
            ReportRequest(
                id = "R-1", happening = "since Work", logsSinceEpochMillis = 1_000,
                event = FeedbackEvent("e-42", "Work  Plan", null, emptyList()),
                known = listOf(KnownText("Work", KnownTextKind.TAG)), modelBundleVersion = "3",
            ),
        )!!
        assertEquals(1, report.logCount)
        assertTrue(report.logs.endsWith("Saved <title#1> for event#1 and <title#1> again"), report.logs)
        // The markers carry a number equal to the length of the hidden text, 10 for "Work  Plan"
        // and 4 for "Work", but none of its letters.
        assertTrue("Event: <title#1 10: 1X3x2_1X3x double:2_>" in report.report, report.report)
        assertTrue("Happening: since <tag#1 4: 1X3x>" in report.report, report.report)
        // The attachment written under the folder lambda must not hold the hidden word either, and
        // sizeBytes must match its length on disk.
        val file = File(report.attachment.path)
        assertFalse("Work" in file.readText())
        assertEquals(file.length(), report.sizeBytes)
    }

    @Test
    fun contactCardGivesNameAndFirstNumber() {
        // CRLF line ends, an escaped comma in FN and two TEL lines: the name comes back unescaped
        // and only the first number is taken.
        val card = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ana \\, Ruiz\r\nTEL;TYPE=CELL:+34 600 111 222\r\nTEL:999\r\nEND:VCARD\r\n"
        assertEquals(PickedContact("+34 600 111 222", "Ana , Ruiz"), DesktopContactPicker.readCard(card))
        // A card with LF line ends and no TEL line gives null, not a contact without a number.
        assertNull(DesktopContactPicker.readCard("BEGIN:VCARD\nFN:No Number\nEND:VCARD"))
    }

    @Test
    fun appCatalogReadsShownDesktopEntries() = runBlocking {
        val apps = File(temp, "applications").apply { mkdirs() }
        // The Exec line quotes a path that holds a space and ends with a %U field code. The entry
        // is listed under its file name, with Name as the label.
        File(apps, "editor.desktop").writeText("[Desktop Entry]\nType=Application\nName=Editor\nExec=\"/opt/my editor/run\" --new %U\n")
        // NoDisplay=true keeps this entry out of the list and makes isInstalled false for it.
        File(apps, "hidden.desktop").writeText("[Desktop Entry]\nType=Application\nName=Hidden\nExec=hidden\nNoDisplay=true\n")
        val catalog = DesktopAppCatalog(entryFolders = listOf(apps), isMac = false)
        assertEquals(listOf("editor.desktop" to "Editor"), catalog.listLaunchable().map { it.packageName to it.label })
        assertTrue(catalog.isInstalled("editor.desktop"))
        assertFalse(catalog.isInstalled("hidden.desktop"))
        // The command does not exist here, so the launch fails and says so.
        assertFalse(catalog.launch("editor.desktop"))
        // The folders are read off the caller's thread, so the picker's window does not freeze.
        val readOn = mutableListOf<Thread>()
        // File subclass that records the thread each listFiles call runs on, so the test can see
        // where the catalog reads its folders.
        val watched = object : File(apps.path) {
            override fun listFiles(): Array<File>? = super.listFiles().also { readOn += Thread.currentThread() }
        }
        DesktopAppCatalog(entryFolders = listOf(watched), isMac = false).listLaunchable()
        // At least one read must have happened, and none of them on the runBlocking thread.
        assertTrue(readOn.isNotEmpty() && Thread.currentThread() !in readOn)
    }

    @Test
    fun aLaunchedAppThatWritesMuchOutputRunsOn() {
        val apps = File(temp, "applications").apply { mkdirs() }
        val done = File(temp, "done")
        // The entry's shell writes 300,000 bytes to stdout and again to stderr, then touches the
        // done file. That is more than a pipe holds unread, so the child reaches touch only if its
        // output is drained or discarded.
        File(apps, "chatty.desktop").writeText(
            "[Desktop Entry]\nType=Application\nName=Chatty\n" +
                "Exec=sh -c \"head -c 300000 /dev/zero; head -c 300000 /dev/zero >&2; touch '${done.path}'\"\n",
        )
        // launch returns true once the process has started. The wait below shows that the process
        // was not left blocked.
        assertTrue(DesktopAppCatalog(entryFolders = listOf(apps), isMac = false).launch("chatty.desktop"))
        // Polls every 50 ms for up to 10 seconds before the final check.
        val until = System.currentTimeMillis() + 10_000
        while (!done.exists() && System.currentTimeMillis() < until) Thread.sleep(50)
        assertTrue(done.exists())
    }

    @Test
    fun backgroundSyncWaitsForTheNextSlotAndKeepsTheLastRun() = runBlocking {
        var now = 9 * 3_600_000L + 30 * 60_000L // 09:30 UTC
        // SyncHours takes minutes of the day: 480 and 720 are 08:00 and 12:00, so with everyHour
        // the slots fall hourly between those times.
        val setting = BackgroundSyncSetting(SyncFrequency.everyHour, SyncHours(8 * 60, 12 * 60))
        val sync = DesktopBackgroundSync(
            CoroutineScope(Dispatchers.Default), { setting }, runSync = { 3 }, notesShared = { true },
            invitesHeld = { false }, recordFile = File(temp, "last-sync"), now = { now }, zone = { TimeZone.UTC },
        )
        // From 09:30 the next hourly slot is 10:00, which is 30 minutes away.
        assertEquals(30 * 60_000L, sync.millisUntilNext())
        now = 12 * 3_600_000L + 1 // past the day's last slot: tomorrow at 08:00
        // From 1 ms past 12:00 to 08:00 the next day: 12 hours left in the day minus 1 ms, plus 8
        // hours, gives 20 hours minus 1 ms.
        assertEquals(20 * 3_600_000L - 1, sync.millisUntilNext())
        assertNull(sync.lastSync)
        // syncNow calls runSync, and its result of 3 is kept as the changes of lastSync. Before
        // any run, lastSync is null.
        sync.syncNow()
        assertEquals(3, sync.lastSync?.changes)
        // aheadOf takes an offset in minutes: 150 reads as 2 hours 30 minutes ahead, and -60 as 1
        // hour behind.
        assertEquals("2 hours 30 minutes ahead of London", aheadOf(150, "London"))
        assertEquals("1 hour behind Lisbon", aheadOf(-60, "Lisbon"))
    }
}
