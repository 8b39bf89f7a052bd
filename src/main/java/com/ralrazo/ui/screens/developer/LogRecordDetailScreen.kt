/*
 * Renders one LogRecord as a full-screen inspector and builds its plain-text share form.
 * LogRecordDetailScreen stacks the app bar, the metadata grid and a row of text panes. The app bar
 * passes asShareText to onShare, and each pane copies its own body to the clipboard.
 * formatDetailTimestamp feeds both the grid and the share text, so both show the same time string.
 * Each composable reads its colors and fonts from composition locals rather than taking them as
 * parameters.
 */
package com.ralrazo.ui.screens.developer

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.ui.adaptive.clickable
import dev.diagnostics.LogRecord
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Single-record inspector: a top bar with Back and Share, a 4-column metadata grid, and
 * side-by-side message / data / exception panes, each independently scrollable. Share hands the
 * record's plain-text form to [onShare].
 */
@Composable
fun LogRecordDetailScreen(
    record: LogRecord,
    onBack: () -> Unit,
    onShare: (String) -> Unit,
) {
    val c = LocalCalendarColors.current
    Column(Modifier.fillMaxSize().background(c.bg)) {
        DetailAppBar(record, onBack, onShare)

        // Metadata grid — Level / Timestamp / Tag / Filter tag / Class / Method / File / Line
        MetaGrid(record)

        // Message, data and exception panes
        Row(
            Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The Message pane is always shown. With all three panes the weights 1, 1.25 and 1.25
            // sum to 3.5, so Message takes about 29% of the row width and each of the others about
            // 36%.
            TextPane("Message", record.message, danger = false, modifier = Modifier.weight(1f))
            // A null data or exception adds no pane, and the remaining weights share the row. With
            // Message and Exception only, Message gets 1/2.25, about 44%.
            record.data?.let { TextPane("Data", it, danger = false, modifier = Modifier.weight(1.25f)) }
            record.exception?.let { TextPane("Exception", it, danger = true, modifier = Modifier.weight(1.25f)) }
        }
    }
}

@Composable
private fun DetailAppBar(record: LogRecord, onBack: () -> Unit, onShare: (String) -> Unit) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val disp = LocalHeaderFontFamily.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Padding comes after clickable, so the 4.dp margin lies inside the tap target and
        // enlarges it.
        Text(
            "‹ Logs",
            color = c.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
            modifier = Modifier.clickable(onClick = onBack).padding(4.dp),
        )
        Text(
            "Record ${record.id}",
            color = c.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = disp,
        )
        // This weighted spacer takes all the free width, which pushes Share to the right edge.
        Spacer(Modifier.weight(1f))
        // The share text is built inside the click handler, so it is only assembled when Share is
        // tapped, not on every recomposition.
        Text(
            "Share",
            color = c.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
            modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(c.surface)
                .clickable { onShare(record.asShareText()) }
                .padding(horizontal = 11.dp, vertical = 6.dp),
        )
    }
}

@Composable
private fun MetaGrid(record: LogRecord) {
    // Nulls become placeholders so every cell has text. A missing filter tag reads "none", while
    // missing call-site fields read "unknown".
    val cells = listOf(
        "Level" to record.level.name,
        "Timestamp" to formatDetailTimestamp(record.timestamp),
        "Tag" to record.tag,
        "Filter tag" to (record.filterTag ?: "none"),
        "Class" to (record.className ?: "unknown"),
        "Method" to (record.methodName ?: "unknown"),
        "File" to (record.fileName ?: "unknown"),
        "Line" to (record.line?.toString() ?: "unknown"),
    )
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The eight cells split into two rows of four. Each cell has weight 1, so a shorter last
        // row would stretch its cells wider than those above it.
        cells.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                row.forEach { (k, v) -> MetaCell(k, v, Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun MetaCell(key: String, value: String, modifier: Modifier) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val mono = LocalMonoFontFamily.current
    Column(modifier) {
        Text(
            key.uppercase(),
            color = c.faint,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = inter,
            letterSpacing = 0.8.sp,
        )
        // The value is limited to one line, so a long class name is cut off here; the share text
        // still carries it in full. Red is used only for the exact pair of label "Level" and value
        // "ERROR".
        Text(
            value,
            color = if (key == "Level" && value == "ERROR") c.danger else c.text,
            fontSize = 11.sp,
            fontFamily = mono,
            maxLines = 1,
        )
    }
}

/** One text pane: a rounded surface card with an uppercase header and a Copy action over a scrollable monospace body. */
@Composable
private fun TextPane(title: String, body: String, danger: Boolean, modifier: Modifier) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val mono = LocalMonoFontFamily.current
    val clipboard = LocalClipboardManager.current
    // The caller's modifier carries the pane's row weight, and fillMaxSize makes every pane reach
    // the full row height whatever its text length.
    Column(
        modifier.fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(c.surface),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title.uppercase(),
                color = if (danger) c.danger else c.muted,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                letterSpacing = 0.8.sp,
            )
            Spacer(Modifier.weight(1f))
            // Copy puts the raw body on the clipboard, not the title or any formatting.
            Text(
                "Copy",
                color = c.accent,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                modifier = Modifier.clip(RoundedCornerShape(7.dp)).background(c.accentBg)
                    .clickable { clipboard.setText(AnnotatedString(body)) }
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            )
        }
        // Inside horizontalScroll the text gets unbounded width, so long lines such as stack
        // frames do not wrap and scroll sideways instead. Each pane remembers its own two scroll
        // positions.
        Box(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 11.dp).padding(bottom = 10.dp),
        ) {
            Text(
                body,
                color = if (danger) c.danger else c.text,
                fontSize = 10.sp,
                fontFamily = mono,
                lineHeight = 15.sp,
            )
        }
    }
}

/** Plain share text carrying the level, timestamp, tag, call site and the message/data/exception panes. */
private fun LogRecord.asShareText(): String = buildString {
    // Unlike the grid, the share text leaves out the filter-tag line when there is none.
    appendLine("Level: ${level.name}")
    appendLine("Time: ${formatDetailTimestamp(timestamp)}")
    appendLine("Tag: $tag")
    filterTag?.let { appendLine("Filter tag: $it") }
    appendLine("Call site: ${className ?: "?"}.${methodName ?: "?"} (${fileName ?: "?"}:${line ?: "?"})")
    appendLine()
    appendLine(message)
    // Data and exception are each preceded by a blank line, and only when present, so absent
    // sections leave no empty gap.
    data?.let { appendLine(); appendLine(it) }
    exception?.let { appendLine(); appendLine(it) }
}

/** Local date followed by the log time, for the metadata grid and share text. */
@OptIn(ExperimentalTime::class)
private fun formatDetailTimestamp(epochMillis: Long): String {
    // The date comes from the device's current time zone, so the same record can show a different
    // date on another device. LocalDate prints in year-month-day form, and formatLogTime supplies
    // the text that follows it.
    val ldt = Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(TimeZone.currentSystemDefault())
    return "${ldt.date} ${formatLogTime(epochMillis)}"
}
