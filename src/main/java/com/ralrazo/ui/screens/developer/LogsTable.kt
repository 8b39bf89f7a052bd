/*
 * Draws the developer log viewer as a scrolling table: one header row, then one row per record in
 * `screen.displayed`. The columns shown are those in `screen.visibleColumns`, laid out in
 * `LogColumn` declaration order. `cellModifier` gives every cell its width from `columnWidth`, so
 * headers and cells line up. `RecordCell` then draws the level, exception and data columns as
 * badges and every other column as styled text. The table reports to the screen state whether the
 * list is at the top, scrolls back up when `scrollToTopTicket` changes, and sets `selectedRecord`
 * when a row is tapped.
 */
package com.ralrazo.ui.screens.developer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.logger.viewer.LogColumn
import com.ralrazo.logger.viewer.LogsScreenState
import com.ralrazo.ui.adaptive.clickable
import dev.diagnostics.LogLevel
import dev.diagnostics.LogRecord
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/** Fixed widths for the narrow columns; MESSAGE takes whatever remains. */
private fun columnWidth(column: LogColumn): Dp? = when (column) {
    // The badge columns (LEVEL 34, EXCEPTION 48, DATA 44) use the same widths that the badge
    // composables hard-code, so headers stay aligned with the badges.
    LogColumn.TIME -> 82.dp
    LogColumn.LEVEL -> 34.dp
    LogColumn.TAG -> 108.dp
    LogColumn.FILTER_TAG -> 86.dp
    LogColumn.MESSAGE -> null            // weight(1f)
    LogColumn.CLASS -> 132.dp
    LogColumn.METHOD -> 96.dp
    LogColumn.FILE -> 110.dp
    LogColumn.LINE -> 40.dp
    LogColumn.EXCEPTION -> 48.dp
    LogColumn.DATA -> 44.dp
    LogColumn.ID -> 48.dp
}

/** The record list plus its column header. */
@Composable
fun LogsTable(screen: LogsScreenState) {
    val c = LocalCalendarColors.current
    val listState = rememberLazyListState()

    // Report whether the list is scrolled to the top.
    val atTop by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 } }
    // Keying the effect on `atTop` runs it only when the value flips. `derivedStateOf` means
    // ordinary scrolling that stays off the top does not trigger it.
    LaunchedEffect(atTop) { screen.onScrolledToTopChanged(atTop) }

    // Jump back to the top whenever a new ticket is issued.
    LaunchedEffect(screen.scrollToTopTicket) {
        // The `> 0` guard skips a ticket of 0, so the list does not scroll on first composition
        // with that value. Each new ticket value restarts the effect and scrolls once.
        if (screen.scrollToTopTicket > 0) listState.scrollToItem(0)
    }

    // Filtering the enum entries keeps declaration order, whatever order `visibleColumns` holds
    // its members in.
    val ordered = LogColumn.entries.filter { it in screen.visibleColumns }

    Box(Modifier.fillMaxSize().background(c.surface)) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // The header is list item 0, so it scrolls away with the records. `atTop` stays true
            // while any part of the header is still the first visible item.
            item(key = "header") { HeaderRow(ordered) }
            // Records are keyed by `id`, so rows keep their identity as the list changes.
            // Compose's lazy list rejects duplicate keys, so ids must be unique within
            // `displayed`.
            items(screen.displayed, key = { it.id }) { record ->
                RecordRow(record, ordered, onClick = { screen.selectedRecord = record })
            }
        }

        // The note is drawn on top of the list inside the same `Box`, so the header row still
        // shows when nothing matches.
        if (screen.displayed.isEmpty()) {
            EmptyNote()
        }
    }
}

@Composable
private fun HeaderRow(ordered: List<LogColumn>) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // A start padding of 22dp equals a row's 11dp padding plus its 3dp stripe and 8dp spacer, so
    // each header label sits over its column.
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.surface2)
            .padding(start = 22.dp, end = 11.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (column in ordered) {
            Text(
                column.heading.uppercase(),
                modifier = cellModifier(column),
                color = c.muted,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                letterSpacing = 0.8.sp,
                maxLines = 1,
            )
        }
    }
}

/** One record row: a level stripe, then one cell per visible column. */
@Composable
fun RecordRow(
    record: LogRecord,
    ordered: List<LogColumn>,
    onClick: () -> Unit,
) {
    val c = LocalCalendarColors.current
    // DEBUG still gets a stripe box, only transparent, so every row reserves the same 11dp before
    // its first cell.
    val stripe = when (record.level) {
        LogLevel.ERROR -> c.danger
        LogLevel.WARNING -> c.accent
        LogLevel.DEBUG -> Color.Transparent
    }
    // Only ERROR rows get a background, a 7% alpha wash of the danger colour.
    val rowTint = if (record.level == LogLevel.ERROR) c.danger.copy(alpha = 0.07f) else Color.Transparent

    Row(
        Modifier
            .fillMaxWidth()
            .background(rowTint)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Level stripe followed by a spacer.
        Box(
            Modifier
                .width(3.dp)
                .height(16.dp)
                .background(stripe, RoundedCornerShape(2.dp)),
        )
        Box(Modifier.width(8.dp))

        for (column in ordered) {
            RecordCell(record, column)
        }
    }
}

@Composable
private fun RowScope.RecordCell(record: LogRecord, column: LogColumn) {
    when (column) {
        // Each branch here must match `cellText`, which refuses these three columns.
        LogColumn.LEVEL -> LevelBadge(record.level)
        LogColumn.EXCEPTION -> TraceBadge(record.exception != null)
        LogColumn.DATA -> DataBadge(record.data != null)
        else -> TextCell(record, column)
    }
}

@Composable
private fun RowScope.TextCell(record: LogRecord, column: LogColumn) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val mono = LocalMonoFontFamily.current

    // Only the message of an ERROR record is bold; every other cell is drawn with normal weight.
    val weight = if (column == LogColumn.MESSAGE && record.level == LogLevel.ERROR) {
        FontWeight.Bold
    } else {
        FontWeight.Normal
    }

    Text(
        cellText(record, column),
        modifier = cellModifier(column),
        color = cellColour(column, c.text, c.muted, c.accent),
        fontSize = 10.5.sp,
        fontWeight = weight,
        fontFamily = cellFont(column, inter, mono),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

private fun cellText(record: LogRecord, column: LogColumn): String = when (column) {
    LogColumn.TIME -> formatLogTime(record.timestamp)
    // `RecordCell` sends these columns to badges, so this branch is reached only if that routing
    // changes.
    LogColumn.LEVEL, LogColumn.EXCEPTION, LogColumn.DATA -> error("rendered as badges")
    LogColumn.TAG -> record.tag
    // A middle dot marks a missing filter tag; the other optional fields fall back to an empty
    // string.
    LogColumn.FILTER_TAG -> record.filterTag ?: "·"
    LogColumn.MESSAGE -> record.message
    // Keeps only the simple class name: `com.app.Foo` becomes `Foo`. A name with no dot is shown
    // whole.
    LogColumn.CLASS -> record.className?.substringAfterLast('.') ?: ""
    LogColumn.METHOD -> record.methodName ?: ""
    LogColumn.FILE -> record.fileName ?: ""
    LogColumn.LINE -> record.line?.toString() ?: ""
    LogColumn.ID -> record.id.toString()
}

/**
 * Metadata columns are muted, the filter tag is accented, and TAG and MESSAGE use the normal text
 * colour.
 */
private fun cellColour(column: LogColumn, text: Color, muted: Color, accent: Color): Color = when (column) {
    LogColumn.TIME, LogColumn.CLASS, LogColumn.METHOD, LogColumn.FILE,
    LogColumn.LINE, LogColumn.ID -> muted
    LogColumn.FILTER_TAG -> accent
    else -> text
}

/**
 * Only TAG and MESSAGE use the body font; identifiers, numbers and times use the monospace font so
 * their digits line up.
 */
private fun cellFont(column: LogColumn, inter: FontFamily, mono: FontFamily): FontFamily = when (column) {
    LogColumn.TAG, LogColumn.MESSAGE -> inter
    else -> mono
}

/** The D/W/E level glyph. */
@Composable
private fun LevelBadge(level: LogLevel) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // Picks the glyph, text colour and pill fill together, so each level gets one consistent look.
    val (glyph, ink, fill) = when (level) {
        LogLevel.DEBUG -> Triple("D", c.muted, c.surface2)
        LogLevel.WARNING -> Triple("W", c.accent, c.accentBg)
        LogLevel.ERROR -> Triple("E", c.bg, c.danger) // background-coloured glyph on danger pill
    }
    Box(
        Modifier.width(34.dp).padding(end = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            glyph,
            modifier = Modifier
                .background(fill, RoundedCornerShape(5.dp))
                .padding(horizontal = 5.dp, vertical = 1.dp),
            color = ink,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = inter,
        )
    }
}

/** A danger-coloured "trace" chip when the record carries an exception. */
@Composable
private fun TraceBadge(present: Boolean) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // The `Box` occupies its full column width even when no chip is drawn, so later cells do not
    // shift.
    Box(
        Modifier.width(48.dp).padding(end = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (present) {
            Text(
                "trace",
                modifier = Modifier
                    .border(BorderStroke(1.dp, c.danger), RoundedCornerShape(6.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = c.danger,
                fontSize = 8.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
            )
        }
    }
}

/** An accent "data" chip when the record carries a data map. */
@Composable
private fun DataBadge(present: Boolean) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // Like the trace badge, the `Box` keeps the data column's width when the record has no data.
    Box(
        Modifier.width(44.dp).padding(end = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (present) {
            Text(
                "data",
                modifier = Modifier
                    .border(BorderStroke(1.dp, c.accent), RoundedCornerShape(6.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = c.accent,
                fontSize = 8.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
            )
        }
    }
}

@Composable
private fun EmptyNote() {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            "No records match. New logs appear here as they happen.",
            color = c.faint,
            fontSize = 12.sp,
            fontFamily = inter,
        )
    }
}

/**
 * Must run in `RowScope` because `weight` exists only there. For example, TAG gets a fixed 108dp
 * that includes 10dp of end padding. MESSAGE has no fixed width, so `weight(1f)` gives it whatever
 * width the other columns leave.
 */
private fun RowScope.cellModifier(column: LogColumn): Modifier {
    val width = columnWidth(column)
    val base = if (width != null) Modifier.width(width) else Modifier.weight(1f)
    return base.padding(end = 10.dp)
}

/** HH:MM:SS.mmm in the device's local zone. */
fun formatLogTime(epochMillis: Long): String {
    // Only the time of day is kept; the date is dropped after conversion to the device's default
    // zone.
    val t = Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(TimeZone.currentSystemDefault()).time
    // Milliseconds come straight from the raw value and are zero-padded: 1700000000005 gives
    // "005".
    val millis = (epochMillis % 1000).toInt().toString().padStart(3, '0')
    return "${pad(t.hour)}:${pad(t.minute)}:${pad(t.second)}.$millis"
}

/**
 * Left-pads to two digits, so 7 becomes "07" and 42 stays "42".
 */
private fun pad(value: Int) = value.toString().padStart(2, '0')
