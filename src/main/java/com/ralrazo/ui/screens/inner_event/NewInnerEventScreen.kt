package com.ralrazo.ui.screens.inner_event

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.drafts.RestoredForm
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.InnerEventAnchor
import com.ralrazo.models.time
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.new_event.EventDraft
import com.ralrazo.ui.new_event.toFormState
import com.ralrazo.ui.screens.base_event.EventFormConfig
import com.ralrazo.ui.screens.base_event.NewEventScreen
import com.ralrazo.data_classes.Duration
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.datetime.LocalTime

/**
 * The form for an event inside [outer]: a new one on the outer event's first day, or
 * [existingInner] to edit. Above the form, how the inner event is timed: at the time set here,
 * or kept a fixed gap after the outer event starts or before it ends, so it moves with it.
 *
 * [onSave] gets the draft with its timing anchor ("AFTER_START", "BEFORE_END", or null for a
 * fixed time) and the gap in minutes.
 */
@Composable
fun NewInnerEventScreen(
    outer: EventSeries,
    availableTags: List<EventTag>,
    createTag: (String, Colour) -> EventTag,
    onSave: (draft: EventDraft, timingAnchor: String?, timingOffsetMinutes: Int?) -> Unit,
    onBack: () -> Unit,
    existingInner: EventSeries? = null,
) {
    val theme = LocalCalendarThemeMode.current
    // An edited inner event opens on its own timing.
    val ownAnchor = existingInner?.innerAnchor ?: InnerEventAnchor.FixedDate
    var mode by remember { mutableStateOf(if (ownAnchor.movesWithHost) TimingMode.Relative else TimingMode.Absolute) }
    var relativeTo by remember { mutableStateOf(if (ownAnchor == InnerEventAnchor.FromEnd) RelativeAnchor.BeforeEnd else RelativeAnchor.AfterStart) }
    val initial = remember { existingInner?.let { RestoredForm(it.toFormState(theme), null) } }
    NewEventScreen(
        tags = availableTags,
        onAddTag = createTag,
        onSave = { draft, _ ->
            val anchor = when {
                mode == TimingMode.Absolute -> null
                relativeTo == RelativeAnchor.AfterStart -> "AFTER_START"
                else -> "BEFORE_END"
            }
            onSave(draft, anchor, anchor?.let { gapMinutes(outer, draft, relativeTo) })
        },
        eventFormConfig = (if (existingInner == null) EventFormConfig.forInnerEvent() else EventFormConfig.forEdit()).copy(
            headerSlot = {
                TimingChoice(
                    outer = outer,
                    mode = mode,
                    relativeTo = relativeTo,
                    onChoose = { m, r -> mode = m; relativeTo = r },
                )
            },
        ),
        onCancel = onBack,
        initialForm = initial,
        submittedEvent = existingInner,
        defaultStartDate = outer.startDate,
    )
}

/**
 * Minutes from the outer event's start to the inner one's (after start), or from the inner
 * one's end to the outer event's end (before end), counting whole days between their dates.
 */
private fun gapMinutes(outer: EventSeries, draft: EventDraft, relativeTo: RelativeAnchor): Int {
    fun minutesOf(date: LocalDate, time: LocalTime) = (date.toEpochDays() * 24 * 60 + time.hour * 60 + time.minute).toInt()
    val outerStart = minutesOf(outer.startDate, outer.time)
    val innerStart = minutesOf(draft.startDate, draft.startTime)
    return when (relativeTo) {
        RelativeAnchor.AfterStart -> innerStart - outerStart
        RelativeAnchor.BeforeEnd ->
            (outerStart + outer.duration.toTotalMinutes()) - (innerStart + draft.duration.toTotalMinutes())
    }
}

/** The three ways to time an inner event, as one segmented choice. */
@Composable
private fun TimingChoice(
    outer: EventSeries,
    mode: TimingMode,
    relativeTo: RelativeAnchor,
    onChoose: (TimingMode, RelativeAnchor) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val selected = when {
        mode == TimingMode.Absolute -> 0
        relativeTo == RelativeAnchor.AfterStart -> 1
        else -> 2
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Inside ${outer.title}",
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = LocalBodyFontFamily.current,
        )
        SegmentedPill(
            options = listOf("Set Time", "After Start", "Before End"),
            selectedIndex = selected,
            onSelectionChange = { index ->
                when (index) {
                    0 -> onChoose(TimingMode.Absolute, relativeTo)
                    1 -> onChoose(TimingMode.Relative, RelativeAnchor.AfterStart)
                    else -> onChoose(TimingMode.Relative, RelativeAnchor.BeforeEnd)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// ─── Preview data ───────────────────────────────────────────────────────

private val previewDay = LocalDate(2026, 9, 14)

private fun previewSeries(id: String, title: String, start: LocalTime, duration: Duration, hex: String, date: LocalDate = previewDay) =
    EventSeries(
        id = id,
        title = title,
        startAnchor = DateTimeAnchor.floating(date, start),
        endAnchor = DateTimeAnchor.floating(date, start),
        startDate = date,
        duration = duration,
        eventColour = Colour.fromHex(hex)!!.let { ColourLightDark(it, it) },
    )

/** A tag the previews offer and create. */
internal val previewTag = EventTag.fixed("work", "Work", Colour(180, 83, 9))

/** A plain outer event: a conference day. */
internal val previewOuterEvent = previewSeries("outer", "Conference", LocalTime(9, 0), Duration(8), "#1D4ED8")

/** An outer event with two variants of its own. */
internal val previewOuterEventWithVariants = previewSeries("outer-v", "Training Week", LocalTime(9, 0), Duration(7), "#2E7D52").also { base ->
    base.variantEvents.add(previewSeries("outer-v1", "Half Day", LocalTime(9, 0), Duration(4), "#2E7D52"))
    base.variantEvents.add(previewSeries("outer-v2", "Late Start", LocalTime(11, 0), Duration(6), "#2E7D52"))
}

/** A night shift that runs past midnight. */
internal val previewNightShiftOuterEvent = previewSeries("night", "Night Shift", LocalTime(22, 0), Duration(9), "#1E3A8A")

/** A break stored inside the night shift, after midnight. */
internal val previewNightInnerEvent = previewSeries(
    "night-break", "Break", LocalTime(2, 0), Duration(minutes = 30), "#EAB308", previewDay.plusDays(1),
)

private fun LocalDate.plusDays(days: Int): LocalDate = plus(DatePeriod(days = days))
