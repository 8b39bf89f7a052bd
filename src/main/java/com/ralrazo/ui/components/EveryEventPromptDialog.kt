/*
 * Builds the wording and the Compose dialogs shown when a change made to every occurrence of an
 * event reaches days that hold their own value. Pure functions turn OwnValueCount lists and
 * per-field OwnDayValue lists into copy objects made of PromptPiece runs, and the composables
 * style those runs into AnnotatedStrings and hand them to ScopeDialog. The one-field dialog offers
 * overwrite or keep. The checklist dialog keeps a set of ticked DeltaFields as remembered state
 * keyed on counts, rebuilds its copy from that set on each recomposition, and passes the set to
 * onApply. The previews send fixed counts and values through the same path.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import com.ralrazo.models.DeltaField
import com.ralrazo.models.OwnValueCount
import com.ralrazo.save.OwnDayValue
import com.ralrazo.ui.adaptive.clickable

import kotlinx.datetime.LocalDate

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The "every [event]" prompt copy, as wording pieces plus their buttons —
 * everything the two prompt dialogs show except the window chrome.
 */

/** The tallest the checklist box grows before it scrolls. */
private val CHECKLIST_MAX_HEIGHT = 226.dp

/**
 * Own values per field for the checklist previews, covering each [mutedLine] branch.
 */
internal val previewChecklistValues: Map<DeltaField, List<OwnDayValue>> = mapOf(
    DeltaField.Place to previewValues("Edinburgh Castle", 3),
    DeltaField.Tags to previewValues(null, 2),
    DeltaField.StartTime to previewValues("19:30", 1),
    DeltaField.Duration to listOf("1h", "2h", "1h 30m")
        .mapIndexed { i, value -> OwnDayValue(LocalDate(2026, 8, 17 + i * 7), value) },
    DeltaField.Alerts to previewValues(null, 2),
)

/**
 * The single-field prompt copy for [eventName] — pure output. [counts] carries at
 * least one field; only the first is used.
 */
fun everyEventPromptCopy(eventName: String, counts: List<OwnValueCount>): EveryEventPromptCopy {
    // first() throws NoSuchElementException on an empty list, so callers must pass at least one
    // count. Any counts after the first are ignored.
    val only = counts.first()
    // This one flag picks the one-day wording for the title, the detail and the keep label
    // together, so those three always agree with each other.
    val singleDay = only.days == 1
    return EveryEventPromptCopy(
        title = EveryEventPromptText.titleForOneField(field = only.field, oneDay = singleDay),
        body = oneFieldBody(eventName = eventName, count = only),
        detail = EveryEventPromptText.detail(oneDay = singleDay),
        overwriteLabel = "Overwrite",
        keepLabel = EveryEventPromptText.keepLabel(oneDay = singleDay),
    )
}

/**
 * The pieces are joined in order with no separators added, so any spacing must sit inside the
 * literal pieces or in the strings EveryEventPromptText returns. The event name is the only accent
 * piece, and the day count and field name are bold.
 */
private fun oneFieldBody(eventName: String, count: OwnValueCount): List<PromptPiece> = listOf(
    PromptPiece("Your change to every "),
    PromptPiece(eventName, style = PromptStyle.Accent),
    PromptPiece(" reaches "),
    PromptPiece(count.days.toString(), style = PromptStyle.Bold),
    PromptPiece(EveryEventPromptText.bodyOneFieldDays(count.days)),
    PromptPiece(EveryEventPromptText.fieldName(count.field), style = PromptStyle.Bold),
    PromptPiece("."),
)

/** The multi-field checklist copy, at a fixed tick state — pure output. */
fun everyEventChecklistCopy(
    eventName: String,
    counts: List<OwnValueCount>,
    values: Map<DeltaField, List<OwnDayValue>>,
    ticked: Set<DeltaField>,
): EveryEventChecklistCopy = EveryEventChecklistCopy(
    title = "Overwrite Their Own Values?",
    body = listOf(
        PromptPiece("Your change to every "),
        PromptPiece(eventName, style = PromptStyle.Accent),
        PromptPiece(" reaches days with their own value. Choose the fields to overwrite."),
    ),
    selectAll = "Select All",
    selectNone = "Select None",
    selected = EveryEventPromptText.selected(counts.count { it.field in ticked }, counts.size),
    rows = counts.map { count ->
        ChecklistRow(
            field = count.field,
            name = EveryEventPromptText.fieldName(count.field),
            dayCount = EveryEventPromptText.dayCount(count.days),
            detail = mutedLine(field = count.field, days = count.days, values = values[count.field].orEmpty()),
        )
    },
    captionTicked = listOf(
        PromptPiece("Ticked", style = PromptStyle.Bold),
        PromptPiece(" = overwrite their own value."),
    ),
    captionUnticked = "Unticked = keep their own.",
    applyLabel = "Apply Selected",
)

/**
 * The detail line under a checklist row: the one value the own days share, or how
 * many differ — or the generic wording when a value is unknown.
 */
fun mutedLine(field: DeltaField, days: Int, values: List<OwnDayValue>): List<PromptPiece> {
    // These are the raw values, possibly null; a null means the value for that day is unknown.
    val shown = values.map { it.value }
    // An empty list or any null value falls back to the generic wording. This guard is what makes
    // the non-null assertions in the branches below hold.
    if (shown.isEmpty() || shown.any { it == null }) {
        return listOf(PromptPiece(theirOwnLine(field = field, days = days, values = values)))
    }
    // The distinct values decide the branch. For example, the Duration preview values "1h", "2h"
    // and "1h 30m" give three distinct values, so the line reports that they differ.
    val distinct = shown.distinct()
    return when {
        // The counts in these branches come from values.size, not from days; days is read only by
        // the fallback. With exactly one own day, the line names its date and shows the value in
        // bold, as with the StartTime preview and "19:30".
        values.size == 1 -> listOf(
            PromptPiece(EveryEventPromptText.oneDayHas(date = values.single().date)),
            PromptPiece(shown.single()!!, style = PromptStyle.Bold),
        )
        // Several days sharing one value show it once. For example, the Place preview has three
        // days of "Edinburgh Castle", which gives one distinct value, so the line is allHave(3)
        // followed by the bold value.
        distinct.size == 1 -> listOf(
            PromptPiece(EveryEventPromptText.allHave(days = values.size)),
            PromptPiece(distinct.single()!!, style = PromptStyle.Bold),
        )
        else -> listOf(PromptPiece(EveryEventPromptText.different(values = distinct.size, field = field)))
    }
}

/**
 * The muted line per field when the own values are not shown: names the single day
 * where there is one, else the count of days.
 */
private fun theirOwnLine(field: DeltaField, days: Int, values: List<OwnDayValue>): String =
    values.singleOrNull()?.let { EveryEventPromptText.oneDayHasItsOwn(date = it.date, field = field) }
        ?: EveryEventPromptText.theirOwn(days, field = field)

/**
 * The every-change prompt, in a [ScopeDialog] at the changing field's [counts].
 */
@Composable
fun EveryEventPromptDialog(
    eventName: String,
    counts: List<OwnValueCount>,
    onOverwrite: () -> Unit,
    onKeepTheirOwn: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The copy is recomputed on every recomposition. It is a pure function of eventName and
    // counts, so it always matches the current arguments.
    val copy = everyEventPromptCopy(eventName, counts)
    ScopeDialog(
        title = copy.title,
        body = copy.body.styled(),
        primaryLabel = copy.overwriteLabel,
        onPrimary = onOverwrite,
        secondaryLabel = copy.keepLabel,
        onSecondary = onKeepTheirOwn,
        onDismiss = onDismiss,
        detail = copy.detail,
    )
}

/** The body wording with its inline flags drawn in the accent. */
@Composable
private fun List<PromptPiece>.styled(): AnnotatedString {
    // The accent is read from the composition local, so the inline flags follow whichever colour
    // set is provided, light or dark.
    val accent = LocalCalendarColors.current.accent
    return buildAnnotatedString {
        // Plain pieces are appended as they are. Bold pieces get only the weight, and Accent
        // pieces get both the accent colour and bold.
        for (piece in this@styled) {
            when (piece.style) {
                PromptStyle.Plain -> append(piece.text)
                PromptStyle.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(piece.text) }
                PromptStyle.Accent -> withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)) { append(piece.text) }
            }
        }
    }
}

/**
 * The multi-field checklist, in the [ScopeDialog] shell: one row per field with
 * its own-value days. Apply hands the ticked fields to [onApply].
 */
@Composable
fun EveryEventChecklistDialog(
    eventName: String,
    counts: List<OwnValueCount>,
    values: Map<DeltaField, List<OwnDayValue>>,
    onApply: (Set<DeltaField>) -> Unit,
    onDismiss: () -> Unit,
    // The fields the prompt opens with ticked. The dialog keys its own state on
    // [counts], so it re-reads this only when the counts change.
    initiallyTicked: Set<DeltaField> = emptySet(),
) {
    // The state is keyed on counts. A counts list that is not equal to the previous one resets the
    // ticks to initiallyTicked, while ordinary recompositions keep the user's ticks.
    var ticked by remember(counts) { mutableStateOf(initiallyTicked) }
    // Rebuilding the copy from the current ticks keeps the "selected" summary in step with each
    // toggle.
    val copy = everyEventChecklistCopy(eventName, counts, values, ticked)
    // Reading ticked inside onPrimary goes through the state delegate at click time, so Apply
    // hands over the latest set, not the set at composition. No secondary label is passed, so the
    // only handlers supplied are apply and dismiss.
    ScopeDialog(
        title = copy.title,
        body = copy.body.styled(),
        primaryLabel = copy.applyLabel,
        onPrimary = { onApply(ticked) },
        secondaryLabel = null,
        onSecondary = {},
        onDismiss = onDismiss,
    ) {
        // Select All ticks exactly the fields in counts. Select None assigns a fresh empty set.
        ChecklistLinks(
            copy = copy,
            onSelectAll = { ticked = counts.map { it.field }.toSet() },
            onSelectNone = { ticked = emptySet() },
        )
        // The sets are immutable. Assigning a new set, rather than changing the old one, is what
        // the state sees as a change and recomposes on.
        val toggle = { field: DeltaField ->
            ticked = if (field in ticked) ticked - field else ticked + field
        }
        ChecklistRows(copy.rows, ticked, toggle)
        ChecklistCaption(copy)
    }
}

@Composable
private fun ChecklistLinks(copy: EveryEventChecklistCopy, onSelectAll: () -> Unit, onSelectNone: () -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The weighted spacer pushes the selected count to the far end, while the two links and their
    // separator stay together at the start.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The links share one font size with the separator, and the count on the right is drawn
        // slightly smaller.
        ChecklistLink(copy.selectAll, onSelectAll)
        Text(" / ", color = colors.muted, fontSize = 12.5.sp, fontFamily = bodyFont)
        ChecklistLink(copy.selectNone, onSelectNone)
        Spacer(Modifier.weight(1f))
        Text(copy.selected, color = colors.muted, fontSize = 12.sp, fontFamily = bodyFont)
    }
}

@Composable
private fun ChecklistLink(label: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Text(
        label,
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick),
        color = colors.accent,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = bodyFont,
    )
}

@Composable
private fun ChecklistRows(
    rows: List<ChecklistRow>,
    ticked: Set<DeltaField>,
    onToggle: (DeltaField) -> Unit,
) {
    val colors = LocalCalendarColors.current
    // heightIn caps the box at CHECKLIST_MAX_HEIGHT, and verticalScroll scrolls only inside that
    // box, so the links and caption stay in place. Clipping comes before background so the fill
    // takes the rounded shape, and the border is drawn on the same shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .heightIn(max = CHECKLIST_MAX_HEIGHT)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface2)
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .verticalScroll(rememberScrollState()),
    ) {
        // The divider goes only between rows (index above zero), never above the first row.
        rows.forEachIndexed { index, row ->
            if (index > 0) HorizontalDivider(thickness = 1.dp, color = colors.divider)
            // Keying on row and onToggle keeps the same per-row lambda across recompositions as
            // long as both inputs stay equal.
            val onCheck = remember(row, onToggle) { { onToggle(row.field) } }
            ChecklistRowView(
                row = row,
                checked = row.field in ticked,
                onToggle = onCheck,
            )
        }
    }
}

@Composable
private fun ChecklistRowView(
    row: ChecklistRow,
    checked: Boolean,
    onToggle: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The whole row is clickable with the checkbox role, so tapping the name or the detail toggles
    // it too. The padding comes after clickable, so the touch area includes the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Checkbox, onClick = onToggle)
            .padding(horizontal = 11.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The field name doubles as the tick box's content description.
        TickBox(checked = checked, contentDescription = row.name)
        Column(modifier = Modifier.weight(1f)) {
            // The name takes the remaining width, so the day count stays right-aligned on the same
            // line.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    row.name,
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                    lineHeight = 22.sp,
                )
                Text(
                    row.dayCount,
                    color = colors.muted,
                    fontSize = 12.5.sp,
                    fontFamily = bodyFont,
                )
            }
            // The detail pieces come from mutedLine and are styled with styledMuted, not with
            // styled.
            Text(
                row.detail.styledMuted(),
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = bodyFont,
                lineHeight = 17.sp,
            )
        }
    }
}

/** Detail wording: the grey line with its emphasis pieces darkened to text. */
@Composable
private fun List<PromptPiece>.styledMuted(): AnnotatedString {
    // The colours are read once here and used for every emphasised piece.
    val colors = LocalCalendarColors.current
    return buildAnnotatedString {
        for (piece in this@styledMuted) {
            // Every non-plain piece, whether Bold or Accent, becomes the text colour in bold, so
            // no accent colour appears inside the grey detail line.
            when (piece.style) {
                PromptStyle.Plain -> append(piece.text)
                else -> withStyle(SpanStyle(color = colors.text, fontWeight = FontWeight.Bold)) { append(piece.text) }
            }
        }
    }
}

@Composable
private fun ChecklistCaption(copy: EveryEventChecklistCopy) {
    val colors = LocalCalendarColors.current
    // The ticked caption keeps its bold piece. A newline then puts the unticked caption on a
    // second line, and both lines are centred below.
    val caption = buildAnnotatedString {
        for (piece in copy.captionTicked) {
            when (piece.style) {
                PromptStyle.Plain -> append(piece.text)
                else -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(piece.text) }
            }
        }
        append("\n")
        append(copy.captionUnticked)
    }
    Text(
        caption,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        color = colors.muted,
        fontSize = 12.sp,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center,
        lineHeight = 18.sp,
    )
}

/** A preview count of [days] day keys, starting [from] days in. */
internal fun previewCount(field: DeltaField, days: Int, from: Int = 0): OwnValueCount =
    OwnValueCount(field, (from until from + days).map { "day-$it" }.toSet())

/** [days] own days one week apart, each holding [value]. */
private fun previewValues(value: String?, days: Int): List<OwnDayValue> =
    (0 until days).map { OwnDayValue(LocalDate(2026, 8, 17 + it * 7), value) }

/**
 * The previews supply only the colour set; the body font keeps whatever LocalBodyFontFamily
 * provides by default.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun EveryEventPromptDialog_OneField_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // Two Place days, with keys day-2 and day-3, show the several-days wording.
        EveryEventPromptDialog(
            eventName = "Morning walk",
            counts = listOf(previewCount(DeltaField.Place, 2, from = 2)),
            onOverwrite = {}, onKeepTheirOwn = {}, onDismiss = {},
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun EveryEventPromptDialog_OneFieldOneDay_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // A single day shows the one-day title, detail and keep label.
        EveryEventPromptDialog(
            eventName = "Morning walk",
            counts = listOf(previewCount(DeltaField.Place, 1)),
            onOverwrite = {}, onKeepTheirOwn = {}, onDismiss = {},
        )
    }
}

/**
 * No initiallyTicked is passed, so the checklist opens with nothing ticked.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun EveryEventChecklistDialog_NothingTicked_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        EveryEventChecklistDialog(
            eventName = "Morning walk",
            counts = listOf(previewCount(DeltaField.Place, 3), previewCount(DeltaField.StartTime, 1)),
            values = previewChecklistValues,
            onApply = {},
            onDismiss = {},
        )
    }
}

/**
 * In the dark preview Place starts ticked. Its Tags values are null, so that row takes the generic
 * fallback line, and StartTime has one value, so it shows the one-day line.
 */
@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
private fun EveryEventChecklistDialog_OneTicked_Dark_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides darkSandColors) {
        EveryEventChecklistDialog(
            eventName = "Morning walk",
            counts = listOf(
                previewCount(DeltaField.Place, 3),
                previewCount(DeltaField.Tags, 2),
                previewCount(DeltaField.StartTime, 1),
            ),
            values = previewChecklistValues,
            onApply = {},
            onDismiss = {},
            initiallyTicked = setOf(DeltaField.Place),
        )
    }
}

/** Five fields: the row box scrolls, the caption below it does not. */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun EveryEventChecklistDialog_FiveFieldsScroll_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        val counts = listOf(
            previewCount(DeltaField.Place, 3),
            previewCount(DeltaField.Tags, 2),
            previewCount(DeltaField.StartTime, 1),
            previewCount(DeltaField.Duration, 3),
            previewCount(DeltaField.Alerts, 2),
        )
        // Here every field starts ticked, so the summary shows all five selected while the row box
        // scrolls.
        EveryEventChecklistDialog(
            eventName = "Morning walk",
            counts = counts,
            values = previewChecklistValues,
            onApply = {},
            onDismiss = {},
            initiallyTicked = counts.map { it.field }.toSet(),
        )
    }
}
