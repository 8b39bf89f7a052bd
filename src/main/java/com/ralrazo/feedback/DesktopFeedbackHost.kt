package com.ralrazo.feedback

import com.ralrazo.email.EmailAttachment
import com.ralrazo.email.EmailDraft
import com.ralrazo.email.EmailResult
import com.ralrazo.logger.Logger
import com.ralrazo.securestorage.AppDataFolder
import dev.diagnostics.LogRecord
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.security.SecureRandom
import kotlin.time.Instant

/**
 * The desktop [FeedbackHost]. A report is the request's details and the log lines since its
 * start, with every known text of the user's swapped for a marker (see [ReportMarkers]), written
 * as one text file in the app's data folder. Mail goes to the system's mail client through a
 * `mailto:` link, which can't carry files, so the body names the file to attach; sharing puts the
 * mail's text on the clipboard and shows the report file's folder.
 */
class DesktopFeedbackHost(
    private val records: () -> List<LogRecord> = { Logger.history.snapshot() },
    private val folder: () -> File = { AppDataFolder.folder("feedback") },
) : FeedbackHost {

    override suspend fun build(request: ReportRequest): BuiltReport? {
        val id = request.id ?: newId()
        val markers = ReportMarkers(request.known + eventTexts(request.event))
        val lines = records().filter { it.timestamp >= request.logsSinceEpochMillis }
        val header = listOfNotNull(
            "Report $id",
            request.happening?.let { "Happening: ${markers.hide(it)}" },
            request.modelBundleVersion?.let { "Models: $it" },
            request.event?.let { "Event: ${markers.hide(it.title)}" + (it.ownerLine?.let { o -> " (${markers.hide(o)})" } ?: "") },
            "Logs since: ${Instant.fromEpochMilliseconds(request.logsSinceEpochMillis)} (${lines.size} lines)",
        ).joinToString("\n")
        val logs = lines.joinToString("\n") { markers.hide(line(it)) }
        val report = header + markers.legend()
        val file = File(folder(), "report-$id.txt")
        file.parentFile?.mkdirs()
        file.writeText("$report\n\n$logs\n")
        return BuiltReport(
            id = id,
            report = report,
            logs = logs,
            logCount = lines.size,
            attachment = EmailAttachment(file.absolutePath, file.name, "text/plain"),
            sizeBytes = file.length(),
        )
    }

    override fun compose(draft: EmailDraft): EmailResult {
        if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) return EmailResult.NO_EMAIL_APP
        val desktop = Desktop.getDesktop()
        if (!desktop.isSupported(Desktop.Action.MAIL)) return EmailResult.NO_EMAIL_APP
        val uri = "mailto:${draft.to}?subject=${encode(draft.subject)}&body=${encode(bodyWithFiles(draft))}"
        return if (runCatching { desktop.mail(URI(uri)) }.isSuccess) EmailResult.OPENED else EmailResult.NO_EMAIL_APP
    }

    override fun share(draft: EmailDraft) {
        if (GraphicsEnvironment.isHeadless()) return
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection("To: ${draft.to}\nSubject: ${draft.subject}\n\n${bodyWithFiles(draft)}"), null)
        }
        draft.attachments.firstOrNull()?.let { attachment ->
            runCatching { Desktop.getDesktop().open(File(attachment.path).parentFile) }
        }
    }

    private fun bodyWithFiles(draft: EmailDraft): String =
        if (draft.attachments.isEmpty()) draft.body
        else draft.body + "\n\nPlease attach:\n" + draft.attachments.joinToString("\n") { it.path }

    private fun eventTexts(event: FeedbackEvent?): List<KnownText> =
        if (event == null) emptyList()
        else listOf(KnownText(event.id, KnownTextKind.EVENT), KnownText(event.title, KnownTextKind.TITLE)) +
            event.strings.map { KnownText(it, KnownTextKind.TITLE) }

    private fun line(record: LogRecord): String =
        listOfNotNull(
            Instant.fromEpochMilliseconds(record.timestamp).toString(),
            record.level.name,
            record.tag,
            record.message,
            record.exception,
        ).joinToString(" ")

    private fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8).replace("+", "%20")

    private fun newId(): String {
        val bytes = ByteArray(4).also(SecureRandom()::nextBytes)
        return "R-" + bytes.joinToString("") { "%02X".format(it) }
    }
}

/**
 * Swaps the user's own texts for markers as the hidden-words page describes them: the first time
 * a text appears it becomes `<title#1 4: 1X3x>` (its kind, its number in this report, its length
 * and what its characters are), after that only `<title#1>`. An event's id becomes `event#1`.
 */
class ReportMarkers(known: List<KnownText>) {

    private val texts = known.filter { it.text.isNotBlank() }.distinctBy { it.text }.sortedByDescending { it.text.length }
    private val numbers = mutableMapOf<String, String>()
    private val counts = mutableMapOf<String, Int>()
    private val shown = mutableSetOf<String>()
    private val others = sortedSetOf<Int>()

    /** [line] with every known text swapped for its marker. */
    fun hide(line: String): String {
        var pieces = listOf(line to false)
        for (known in texts) {
            if (pieces.none { !it.second && known.text in it.first }) continue
            val name = nameOf(known)
            pieces = pieces.flatMap { (text, done) ->
                if (done || known.text !in text) listOf(text to done)
                else {
                    val parts = text.split(known.text)
                    buildList {
                        parts.forEachIndexed { i, part ->
                            add(part to false)
                            if (i < parts.size - 1) add(marker(name, known) to true)
                        }
                    }
                }
            }
        }
        return pieces.joinToString("") { it.first }
    }

    /** The Unicode names of the characters shown by number, as the report's last lines. */
    fun legend(): String =
        if (others.isEmpty()) ""
        else "\n" + others.joinToString("\n") { "U+%04X %s".format(it, Character.getName(it) ?: "") }

    private fun nameOf(known: KnownText): String = numbers.getOrPut(known.text) {
        val word = known.kind.name.lowercase()
        val n = (counts[word] ?: 0) + 1
        counts[word] = n
        "$word#$n"
    }

    private fun marker(name: String, known: KnownText): String {
        if (known.kind == KnownTextKind.EVENT) return name
        if (!shown.add(name)) return "<$name>"
        return "<$name ${known.text.codePointCount(0, known.text.length)}: ${shape(known.text)}>"
    }

    // Runs of the same class of character, counted: "Work" is 1X3x.
    private fun shape(text: String): String {
        val classes = text.codePoints().toArray().map(::classOf)
        val runs = StringBuilder()
        var i = 0
        while (i < classes.size) {
            var j = i
            while (j < classes.size && classes[j] == classes[i]) j++
            runs.append(j - i).append(classes[i])
            i = j
        }
        val notes = mutableListOf<String>()
        val lead = text.takeWhile { it.isWhitespace() }.length
        val trail = text.takeLastWhile { it.isWhitespace() }.length
        if (lead > 0 && lead < text.length) notes += "lead:${lead}_"
        if (trail > 0 && trail < text.length) notes += "trail:${trail}_"
        Regex(" {2,}").findAll(text.trim()).maxOfOrNull { it.value.length }?.let { notes += "double:${it}_" }
        return (listOf(runs.toString()) + notes).joinToString(" ")
    }

    private fun classOf(cp: Int): String = when {
        Character.isUpperCase(cp) -> "X"
        Character.isLetter(cp) -> "x"
        Character.getType(cp) == Character.NON_SPACING_MARK.toInt() -> "m"
        cp in '0'.code..'9'.code -> "d"
        Character.isDigit(cp) -> "d"
        cp == ' '.code -> "_"
        Character.getType(cp) == Character.OTHER_SYMBOL.toInt() -> "E"
        cp < 128 && !Character.isISOControl(cp) -> String(Character.toChars(cp))
        else -> { others += cp; "U+%04X".format(cp) }
    }
}
