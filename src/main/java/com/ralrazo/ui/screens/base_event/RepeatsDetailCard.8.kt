package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrazo.dsl.RuleSegment
import kotlinx.datetime.LocalDate

/** Row for one listed segment of the repeats card. */
@Composable
private fun repeatsDetailCardItem(
    describe: (RuleSegment) -> String,
    openIndex: MutableState<Int?>,
    onStop: (RuleSegment) -> Unit,
    onResume: (RuleSegment) -> Unit,
    removing: MutableState<ListedSegment?>,
    stopFrom: String,
    item: ListedSegment,
) = SegmentLine(
    item = item,
    text = describe(item.segment),
    open = openIndex.value == item.segment.index,
    onToggle = { repeatsDetailCardToggle(item, openIndex) },
    onStop = { onStop(item.segment) },
    onResume = { onResume(item.segment) },
    onRemove = { repeatsDetailCardRemove(item, removing) },
    stopFrom = stopFrom,
)

/** Date for a repeat's end line: the short form if it falls in this year, else with its year. */
private fun repeatEndLineDay(thisYear: Int, date: LocalDate): String =
    if (date.year == thisYear) shortDate(date) else "${shortDate(date)} ${date.year}"

/** Whether a segment's text wraps past one line. */
private fun segmentLineWraps(wraps: MutableState<Boolean>): Boolean = wraps.value
private fun setSegmentLineWraps(wraps: MutableState<Boolean>, value: Boolean) { wraps.value = value }
/**
 * Any layout with more than one line sets wraps to true, and it is recomputed on every layout, so
 * a later single-line layout clears it again.
 */
private fun segmentLineTextLayout(wraps: MutableState<Boolean>, result: androidx.compose.ui.text.TextLayoutResult) { setSegmentLineWraps(wraps, result.lineCount > 1) }

@Composable
private fun repeatsDetailCardPreviewContent(words: Map<String, String>) {
    // The preview rule mixes a plain day, a segment with an end, a segment with a start, and a "!"
    // entry, so each kind of row appears.
    val repeats = "Wed, {Fri, ENDS_ON(2026-09-18)}, {Sat, STARTS_ON(2026-11-07)}, !BankHolidays"
    // The occurrence falls after the Fri segment ends and before the Sat segment starts.
    RepeatsDetailCard(
        rule = repeats,
        seriesStart = LocalDate(2026, 9, 2),
        occurrence = LocalDate(2026, 10, 7),
        describe = { words[it.body] ?: it.body },
        onOpenRepeatSheet = {},
        onAdd = {},
        onStop = {},
        onResume = {},
        onRemove = {},
    )
}
