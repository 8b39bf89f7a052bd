/*
 * Shows a single-date picker, either as a sub-panel sheet when a sub-panel host is provided or as
 * a full-screen dialog popover. The popover keeps one remembered DatePickerState. While collapsed,
 * it shows a month-grid card positioned by UnderOpener and cardPlacement next to the field that
 * opened it. While expanded, it shows an events card whose agenda list scrolls to follow the
 * picked day. Every way of choosing a day (grid tap, typed field, agenda row, today chip) goes
 * through state.pick. Continue passes state.picked to onConfirm, while Cancel and taps on the
 * scrim call onDismiss.
 */
package com.ralrazo.ui.components.date_picker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.LocalPickerAnchor
import com.ralrazo.ui.components.date_range.SingleDatePickerSheet
import com.ralrazo.ui.sheets.LocalSubPanelHost
import com.ralrazo.ui.util.asAccentOn
import kotlinx.datetime.LocalDate
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloseFullscreen
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.help.HelpButton
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.adaptive.PickerAnchor
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.calendar_preview.SharedCalendarHeader
import com.ralrazo.ui.components.calendar_preview.SharedCalendarWeekdayHeader
import com.ralrazo.ui.components.calendar_preview.calendarSwipeModifier
import com.ralrazo.ui.components.date_range.RangeCalendarGrid
import com.ralrazo.ui.components.date_range.SegmentedDateField
import com.ralrazo.ui.screens.calendar_view.TodayChip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

// ── The single-date picker, exposed for callers that manage their own trigger.
// Opens the sub-panel sheet when a sub-panel host is present, otherwise the anchored popover.
@Composable
fun SingleDatePicker(
  initialDate: LocalDate,
  accent: Color,
  today: LocalDate,
  onDismiss: () -> Unit,
  onConfirm: (LocalDate) -> Unit,
  startExpanded: Boolean = false,
) {
  // The page background is one of the remember keys, so the adjusted accent is recomputed when
  // either the theme background or the caller's accent changes.
  val page = LocalCalendarColors.current.bg
  // Accent adjusted to stay readable on the page background.
  val readableAccent = remember(accent, page) {
    accent.asAccentOn(page)
  }
  val host = LocalSubPanelHost.current
  // The sheet branch receives no startExpanded, so that flag only affects the popover.
  if (host != null) {
    SingleDatePickerSheet(
      initialDate = initialDate,
      accent = readableAccent,
      today = today,
      onDismiss = onDismiss,
      onConfirm = onConfirm,
    )
  } else {
    DatePickerPopover(
      initialDate = initialDate,
      accent = readableAccent,
      today = today,
      onDismiss = onDismiss,
      onConfirm = onConfirm,
      startExpanded = startExpanded,
    )
  }
}

/**
 * Builds a Month from the date's month number followed by its year, so any day of the third month
 * maps to Month(3, year); grid and agenda code compare months this way.
 */
fun monthOf(date: LocalDate): Month = Month(date.monthNumber, date.year)

@Composable
private fun DatePickerPopover(
  initialDate: LocalDate,
  accent: Color,
  today: LocalDate,
  onDismiss: () -> Unit,
  onConfirm: (LocalDate) -> Unit,
  startExpanded: Boolean,
) {
  // Remembered with no keys, so later changes to initialDate or startExpanded do not reset a
  // picker that is already open.
  val state = remember { DatePickerState(initialDate, startExpanded) }
  val anchor = LocalPickerAnchor.current
  // Screen bounds of the opener, captured once when the popover opens.
  val opener = remember { anchor.screenBounds }
  // Keyed on Unit, the effect starts once when the popover enters composition, and the result of
  // PickerAnchorDisposer runs when it leaves.
  DisposableEffect(Unit) { DatePickerPopoverEffect(anchor) }
  // The event cache is created here and used only by the expanded events card.
  val cache = rememberPickerEventCache()

  // Turning off the platform default width lets the dialog content span the whole window, which
  // UnderOpener needs in order to place the card anywhere on screen.
  val props = DialogProperties(usePlatformDefaultWidth = false)
  Dialog(onDismissRequest = onDismiss, properties = props) {
    Box(Modifier.fillMaxSize()) { DatePickerPopoverContent(
      state = state,
      onDismiss = onDismiss,
      initialDate = initialDate,
      accent = accent,
      today = today,
      cache = cache,
      onConfirm = onConfirm,
      opener = opener,
    ) }
  }

}

/**
 * Full-screen layer with the card placed right under the clicked field
 * instead of dead-centred. Content is inset by a 16dp gutter; [openerOnScreen]
 * (absolute coords) positions it below the field, above when it only fits there, or centred
 * when there's no opener.
 */
@Composable
private fun UnderOpener(
    openerOnScreen: Rect?,
    content: @Composable () -> Unit,
) {
    // The Layout's own top-left in absolute window coords, so the opener (absolute) can be
    // translated into this layer's local space regardless of where the body sits on screen.
    var selfOrigin by remember { mutableStateOf<Offset?>(null) }

    // Keyed only on the opener rect. selfOrigin is a state read inside measure, so when
    // onGloballyPositioned updates it, layout runs again without rebuilding the policy.
    val layoutPolicy = remember(openerOnScreen) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                val paddingPx = 16.dp.roundToPx()
                val gapPx = 8.dp.roundToPx()
                // Example: with a maxWidth of 1080px and a 16dp gutter of 42px, the card is 996px
                // wide; a window narrower than both gutters gives 0, not a negative width.
                val cardW = (constraints.maxWidth - 2 * paddingPx).coerceAtLeast(0)
                val screenH = constraints.maxHeight

                // This stays null until the first onGloballyPositioned callback reports
                // selfOrigin, so the first pass centres the card and the next pass moves it next
                // to the opener.
                val anchor = openerOnScreen
                    ?.let { r -> selfOrigin?.let { r.translate(-it.x, -it.y) } }

                // Natural height of the scrollable body for the width we'll give it.
                val natural = measurables.single().maxIntrinsicHeight(cardW)
                // Pixel values are truncated to Int here, so a fractional opener edge rounds
                // toward zero.
                val placement = cardPlacement(
                    screenHeight = screenH,
                    cardHeight = natural,
                    openerTop = anchor?.top?.toInt(),
                    openerBottom = anchor?.bottom?.toInt(),
                    gutter = paddingPx,
                    gap = gapPx,
                )

                // Tight width; height flexes from 0 up to the placement's cap, so the card
                // shrinks when space is short and the body inside scrolls.
                val placeable = measurables.single()
                    .measure(Constraints(cardW, cardW, 0, placement.maxHeight))

                // The layout claims the whole layer, and the card's x is always the gutter, so it
                // is horizontally centred by its width rule alone.
                return layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(paddingPx, placement.top)
                }
            }
        }
    }

    // The single child is the scroll Box, which matches the measurables.single() calls in the
    // policy.
    Layout(
        content = {
            // Scrollable body, so content taller than the card's cap can scroll.
            Box(Modifier.verticalScroll(rememberScrollState())) { content() }
        },
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { selfOrigin = it.boundsInWindow().topLeft },
        measurePolicy = layoutPolicy,
    )
}

/**
 * Decides where to place a card of [cardHeight] after it is measured against its real
 * natural height: below the opener if it fits, else above, else on the side with more room,
 * capped to that room. When there's no opener (null), centre the card, capped to the screen
 * height minus both gutters, so it scrolls inside.
 */
internal fun cardPlacement(
    screenHeight: Int,
    cardHeight: Int,
    openerTop: Int?,
    openerBottom: Int?,
    gutter: Int,
    gap: Int,
): CardPlacement {
    // This cap applies only in the no-opener case; the opener branches cap by roomBelow or
    // roomAbove instead.
    val maxHeight = (screenHeight - 2 * gutter).coerceAtLeast(0)
    if (openerTop == null || openerBottom == null) {
        val h = minOf(cardHeight, maxHeight)
        // Example: with screenHeight 800 and gutter 16, the cap is 768; a 400px card gets top
        // (800-400)/2 = 200, while a 900px card gets height 768 and top 16.
        return CardPlacement(top = (screenHeight - h) / 2, maxHeight = h)
    }
    // Room below runs from the opener's bottom plus the gap down to the bottom gutter, clamped at
    // zero so an opener near the edge cannot give negative room.
    val roomBelow = (screenHeight - gutter - (openerBottom + gap)).coerceAtLeast(0)
    val roomAbove = (openerTop - gap - gutter).coerceAtLeast(0)
    // Example: with screenHeight 800, gutter 16, gap 8, opener 500..540 and a 400px card,
    // roomBelow is 236 and roomAbove is 476, so the card goes above at top 500-8-400 = 92.
    return when {
        cardHeight <= roomBelow -> CardPlacement(openerBottom + gap, cardHeight)
        cardHeight <= roomAbove -> CardPlacement(openerTop - gap - cardHeight, cardHeight)
        // When neither side fits, a tie goes below. The above case starts at the gutter and is
        // roomAbove tall, so its bottom lands exactly gap pixels above the opener.
        roomBelow >= roomAbove -> CardPlacement(openerBottom + gap, roomBelow)
        else -> CardPlacement(gutter, roomAbove)
    }
}

@Composable
fun DatePickerCard(
    state: DatePickerState,
    initialDate: LocalDate,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    // The theme colours are read once and passed into the content, which takes them as a parameter
    // instead of reading the composition local itself.
    val c = LocalCalendarColors.current
    PickerCardSurface(
        modifier = Modifier.fillMaxWidth(),
        padding = PaddingValues(start = 14.dp, top = 6.dp, end = 14.dp, bottom = 14.dp),
    ) {
    DatePickerCardContent(state, initialDate, today, accent, c, onConfirm, onDismiss)
    }}

@Composable
fun DatePickerEventsCard(
    state: DatePickerState,
    initialDate: LocalDate,
    accent: Color,
    today: LocalDate,
    cache: PickerEventCache,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState? = null,
) {
    val c = LocalCalendarColors.current
    // The agenda is built once from initialDate and never rebuilt, so its index-to-date mapping
    // stays fixed while the card is shown.
    val agenda = remember {
        AgendaDays(initialDate)
    }
    // A caller-supplied list state takes priority; otherwise the list starts at the picked day's
    // week, so no scroll animation is needed on the first frame.
    val list = listState ?: rememberLazyListState(
        initialFirstVisibleItemIndex = agenda.weekStartIndex(state.picked),
    )
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Derived from the first visible item, so the header month follows manual scrolling rather
    // than state.viewMonth.
    val shownMonth = remember { derivedStateOf { monthOf(agenda.dateAt(list.firstVisibleItemIndex)) } }

    // Keep the agenda list scrolled to the picked day
    LaunchedEffect(Unit) {
        // The first emission is the current pick, so the list also aligns on entry;
        // distinctUntilChanged skips re-picking the same day, which is why the today action
        // scrolls explicitly.
        snapshotFlow { state.picked }
            .distinctUntilChanged()
            .collect { day ->
                val weekIndex = agenda.weekStartIndex(day)
                // kotlinx.datetime orders DayOfWeek from MONDAY at 0 to SUNDAY at 6. With a SUNDAY
                // week start and a MONDAY pick, (0-6+7)%7 gives 1 row; the +7 keeps the result
                // non-negative.
                val daysFromTopRow = ((day.dayOfWeek.ordinal - agenda.weekStartDow.ordinal) + 7) % 7
                // Each pick launches its own animation, so the collector is never suspended by a
                // scroll in progress.
                scope.launch {
                    // The offset moves the list down one PICKER_AGENDA_ROW_HEIGHT per day between
                    // the week start and the picked day, which brings the picked day's row to the
                    // top when rows have that height.
                    list.animateScrollToItem(
                        index = weekIndex,
                        scrollOffset = daysFromTopRow * with(density) { PICKER_AGENDA_ROW_HEIGHT.roundToPx() },
                    )
                }
            }
    }

    PickerCardSurface(
        modifier = modifier,
        padding = PaddingValues(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 12.dp),
    ) {
    EventsCardContent(state, today, scope, list, agenda, accent, c, cache, onDismiss, onConfirm, shownMonth)
    }}

// Draws a padded, shadowed, rounded column card around its content.
@Composable
fun PickerCardSurface(
    modifier: Modifier,
    padding: PaddingValues,
    gap: Dp = 10.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(22.dp)
    // The empty handler gives the card its own pointer-input node, so taps on the card land there
    // instead of reaching the dismiss scrim behind it.
    val swallowTaps = remember { PointerInputEventHandler { } }
    // Shadow comes before clip, and the shadow itself is not clipped, so it draws outside the
    // rounded shape while background and content stay inside it.
    Column(
        modifier = modifier
            .shadow(
                elevation = 18.dp,
                shape = shape,
                clip = false,
                ambientColor = colors.text.copy(alpha = 0.3f),
                spotColor = colors.text.copy(alpha = 0.3f),
            )
            .clip(shape)
            .background(colors.bg)
            .pointerInput(Unit, swallowTaps)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

// Header row: a "Choose Date" title, the today chip, the expand chip and the help button.
@Composable
private fun PickerHeader(
    expanded: Boolean,
    onToday: Boolean,
    onTodayTap: () -> Unit,
    onToggle: () -> Unit
) {
    val c = LocalCalendarColors.current
    Row(
        modifier = Modifier.fillMaxWidth().height(44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // "Choose Date" with "Date" in the accent colour
        val titleText = buildAnnotatedString {
            append("Choose ")
            withStyle(SpanStyle(color = c.accent)) { append("Date") }
        }
        Text(
            titleText,
            color = c.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalHeaderFontFamily.current,
            modifier = Modifier.weight(1f).padding(start = 4.dp)
        )
        // When the view already shows today, the chip is drawn in its quiet style.
        TodayChip(onClick = onTodayTap, quiet = onToday)
        ExpandChip(expanded = expanded, onClick = onToggle)
        HelpButton(modifier = Modifier.padding(start = 2.dp))
    }
}

// Expand/collapse chip that shows an icon and a label for toggling the event list.
@Composable
private fun ExpandChip(expanded: Boolean, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    // A 99dp radius on a 32dp-tall row is more than half its height, so the chip is fully rounded
    // at both ends.
    val shape = RoundedCornerShape(99.dp)
    Row(
        modifier = Modifier
            .padding(start = 8.dp)
            .height(32.dp)
            .helpTopic("date.show-events")
            .clip(shape)
            .border(1.dp, colors.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label text next to it states the action.
        Icon(
            if (expanded) Icons.Outlined.CloseFullscreen else Icons.Outlined.OpenInFull,
            null,
            Modifier.size(15.dp),
            tint = colors.accent,
        )
        Text(
            if (expanded) "Show Less" else "Show Events",
            color = colors.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * Split cancel / continue button row. [height] defaults to 50.dp.
 */
@Composable
fun PickerActions(
    onCancel: () -> Unit,
    onContinue: () -> Unit,
    height: androidx.compose.ui.unit.Dp = 50.dp,
    continueEnabled: Boolean = true,
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier.fillMaxWidth().height(height).padding(top = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons take weight 1f, so they split the row equally, each filling the row height
        // minus the 2dp top padding.
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = c.muted,
            ),
            border = androidx.compose.foundation.BorderStroke(1.dp, c.border),
        ) { CancelLabel(bodyFont) }
        // Only Continue can be disabled; Cancel always stays clickable.
        Button(
            onClick = onContinue,
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            enabled = continueEnabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = c.accent,
            ),
        ) { ContinueLabel(bodyFont) }
    }
}

/** The height of one agenda day row with a single line beside the numeral. */
private val PICKER_AGENDA_ROW_HEIGHT = 54.dp

/** Dispose handler tied to the popover's anchor. */
private fun DisposableEffectScope.DatePickerPopoverEffect(anchor: PickerAnchor): DisposableEffectResult =
    PickerAnchorDisposer(anchor)

@Composable
private fun BoxScope.DatePickerPopoverContent(
    onDismiss: () -> Unit,
    state: DatePickerState,
    initialDate: LocalDate,
    accent: Color,
    today: LocalDate,
    cache: PickerEventCache,
    onConfirm: (LocalDate) -> Unit,
    opener: Rect?,
) {
    // Tap-outside-to-dismiss catcher fills the whole layer. Stays in the
    // composition whether expanded or not.
    val scrimSource =
        androidx.compose.runtime.remember {
            // A dedicated interaction source with a null indication lets the scrim dismiss on tap
            // without drawing any ripple or highlight.
            androidx.compose.foundation.interaction.MutableInteractionSource()
        }
    // The scrim is declared first, so the card declared after it sits on top within this Box.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = scrimSource,
                    indication = null,
                    onClick = onDismiss,
                ),
    )
    // Closed mode: just the card under the opener.
    if (!state.expanded) {
        // Only the collapsed card is positioned next to the opener; it is measured through
        // UnderOpener, so a card taller than the space available scrolls.
        UnderOpener(openerOnScreen = opener) {
            DatePickerCard(
                state = state,
                initialDate = initialDate,
                accent = accent,
                today = today,
                onDismiss = onDismiss,
                onConfirm = onConfirm,
            )
        }
    } else {
        // The expanded card ignores the opener. It fills the screen, with insets for the system
        // bars and keyboard plus an 8dp margin.
        DatePickerEventsCard(
            state = state,
            initialDate = initialDate,
            accent = accent,
            today = today,
            cache = cache,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
            modifier =
                Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .imePadding()
                    .padding(8.dp),
        )
    }
}

// Content of the date picker card: the header, month navigation, the weekday row,
// the month grid and the actions.
@Composable
private fun ColumnScope.DatePickerCardContent(
    state: DatePickerState,
    initialDate: LocalDate,
    today: LocalDate,
    accent: Color,
    colors: CalendarColors,
    onConfirm: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
        // The today state needs both the picked day to be today and the grid to show today's
        // month, so picking today and then paging away switches the chip back to its full style.
        val onToday = state.picked == today && state.viewMonth == monthOf(today)
        // Expanding only flips the flag; the events card works out its own scroll position from
        // state.picked.
        PickerHeader(expanded = false, onToday, onTodayTap = { state.pick(today) }, onToggle = { state.expanded = true })

        SharedCalendarHeader(
            colors,
            state.viewMonth,
            { state.viewMonth = state.viewMonth.previous() },
            { state.viewMonth = state.viewMonth.next() },
            Modifier.helpTopic("date.grid"),
        )

        // Month grid; swiping pages to the previous or next month.
        Column(Modifier.fillMaxWidth().helpTopic("date.grid").calendarSwipeModifier({ state.viewMonth = state.viewMonth.previous() }, { state.viewMonth = state.viewMonth.next() })) {
            // The trailing argument is initialDate only when it differs from the picked day, and
            // null otherwise.
            SharedCalendarWeekdayHeader(colors)
            // The initial date is passed only while another day is picked.
            RangeCalendarGrid(
                state.viewMonth,
                state.picked,
                state.picked,
                today,
                accent,
                colors,
                { state.pick(it) },
                initialDate.takeIf { it != state.picked },
            )
        }

        // Continue confirms whatever is picked at tap time; the month being viewed does not
        // matter.
        PickerActions(
            onCancel = onDismiss,
            onContinue = { onConfirm(state.picked) },
        )
}

@Composable
private fun ColumnScope.EventsCardContent(
    state: DatePickerState,
    today: LocalDate,
    scope: CoroutineScope,
    list: LazyListState,
    agendaDays: AgendaDays,
    accent: Color,
    colors: CalendarColors,
    eventCache: PickerEventCache,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
    shownMonth: State<Month>,
) {
    // Top bar (expanded layout)
    PickerHeader(
        expanded = true,
        onToday = state.picked == today && shownMonth.value == monthOf(today),
        onTodayTap = remember(state, today, scope, list, agendaDays) {
            {
                // The explicit scroll is needed when today is already picked, because the
                // picked-day collector then receives no new value and would not move the list.
                state.pick(today)
                scrollToWeekStart(scope, list, agendaDays, today)
            }
        },
        onToggle = remember(state) {
            {
                // Before collapsing, the grid month is synced to the picked day, so the grid
                // reopens on that month rather than a stale viewMonth.
                state.viewMonth = monthOf(state.picked)
                state.expanded = false
            }
        },
    )

    // Typed date field
    SegmentedDateField(
        label = "Date",
        date = state.picked,
        active = true,
        accent = accent,
        colors = colors,
        onDateChange = remember(state) { { date: LocalDate -> state.pick(date) } },
        modifier = Modifier
            .fillMaxWidth()
            .helpTopic("date.typed"),
        compact = true,
    )

    // In-card calendar header
    val displayedMonth = shownMonth.value
    // The month arrows scroll the agenda instead of changing state.viewMonth; the header label
    // follows because shownMonth is derived from the list position.
    SharedCalendarHeader(
        colors = colors,
        previewMonth = displayedMonth,
        onPreviousMonth = remember(scope, list, agendaDays) {
            { scope.launch { ScrollToPreviousMonth(list, agendaDays, shownMonth)() } }
        },
        onNextMonth = remember(scope, list, agendaDays) {
            { scope.launch { ScrollToNextMonth(list, agendaDays, shownMonth)() } }
        },
        modifier = Modifier.helpTopic("date.agenda"),
    )

    // Agenda
    DatePickerAgenda(
        days = agendaDays,
        listState = list,
        picked = state.picked,
        today = today,
        accent = accent,
        cache = eventCache,
        onPick = remember(state) { { date: LocalDate -> state.pick(date) } },
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .helpTopic("date.agenda"),
    )

    // Actions
    PickerActions(
        onCancel = onDismiss,
        onContinue = remember(onConfirm, state) { { onConfirm(state.picked) } },
    )
}

/**
 * Scrolls with no offset, so the week's first row lands at the top, unlike the picked-day
 * collector, which offsets down to the exact day.
 */
internal fun scrollToWeekStart(
    scope: CoroutineScope,
    list: LazyListState,
    agendaDays: AgendaDays,
    date: LocalDate,
) {
    scope.launch { list.animateScrollToItem(agendaDays.weekStartIndex(date)) }
}

@Composable
private fun RowScope.CancelLabel(font: FontFamily) {
    // No colour is set here, so the label takes the outlined button's muted content colour.
    Text(text = "Cancel", fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = font)
}

@Composable
private fun RowScope.ContinueLabel(font: FontFamily) {
    // onAccent is used for contrast against the accent-filled container of the Continue button.
    Text(
        text = "Continue",
        color = LocalCalendarColors.current.onAccent,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = font,
    )
}
