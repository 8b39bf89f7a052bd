package com.ralrazo.sharing

import com.ralrazo.sharing.eventlink.GuestList
import com.ralrazo.sharing.eventlink.GuestListCsv
import com.ralrazo.sharing.eventlink.GuestListFiles
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SupervisorJob keeps one failed export from cancelling the scope for later ones.
 */
private val outputScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** `<slug>-guest-list.csv` and/or the printable page. The CSV goes
 *  through a save dialog. For the PDF option the design sheet is written
 *  to a temporary HTML file and opened in the system browser, from where
 *  it can be printed. */
fun saveGuestListFiles(list: GuestList, files: GuestListFiles) {
    outputScope.launch {
        val base = guestListFileBase(list.title)
        if (files != GuestListFiles.PDF) {
            // The modal dialog runs on the UI thread, and writing resumes on IO.
            val target = withContext(Dispatchers.Main) { chooseSaveFile("$base.csv") }
            // Null means the dialog was cancelled; when both files are wanted, the page still
            // follows.
            if (target != null) {
                target.writeText(GuestListCsv.write(list), Charsets.UTF_8)
            }
        }
        if (files == GuestListFiles.SPREADSHEET) return@launch
        // The file is removed only on JVM exit, so the browser can still read it after this
        // returns.
        val html = File.createTempFile("$base-", ".html")
            .apply { deleteOnExit() }
        html.writeText(guestListPrintPage(list), Charsets.UTF_8)
        // Without browse support the page is written but nothing opens.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(html.toURI())
        }
    }
}

private fun chooseSaveFile(suggested: String): File? {
    val dialog = FileDialog(null as Frame?, "Save Guest List", FileDialog.SAVE)
    dialog.file = suggested
    dialog.isVisible = true
    val directory = dialog.directory
    val chosen = dialog.file
    dialog.dispose()
    val name = chosen ?: return null
    val target = File(directory, name)
    // A name with no extension gets ".csv", so "guests" becomes "guests.csv".
    return if (target.extension.isEmpty()) File("${target.path}.csv") else target
}

/** Desktop "share" has no native sheet; the text is copied to the clipboard. */
fun shareOrCopy(title: String, text: String) {
    runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }
}
