/*
 * Turns a press-and-drag across the week grid's hour axis into a new event. The pointer modifier
 * reports quarter-snapped clock hours as the drag starts, moves and ends. The caller keeps those
 * hours in a CreateDrag, which both the dashed ghost band and the quick-create card read for their
 * time and length labels. The card sits above or below the finished span, collects a title and
 * tags, and hands them to its callbacks. quickCreateDraft then builds the saved draft, applying
 * the picked tags' defaults first and the drag's times and title over them.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.models.colourForTheme
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendar_days
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.NewEventPrefill
import com.ralrazo.MONTH_SHORT
import com.ralrazo.data.EventRepository
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.TagDefaults
import com.ralrazo.models.colourForTheme
import com.ralrazo.models.combineTagDefaults
import com.ralrazo.models.EventTag
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.buildSubmittedDraft
import com.ralrazo.ui.new_event.getDefaultColour
import com.ralrazo.ui.new_event.EventDraft
import com.ralrazo.ui.new_event.HourField
import com.ralrazo.ui.new_event.NewEventFormState
import com.ralrazo.ui.new_event.NewEventTags
import com.ralrazo.ui.new_event.withSeeds
import com.ralrazo.datatypes.TreeSet
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.resources.painterResource
import kotlin.math.roundToInt

/** Handler that saves a quick-created event directly; `null` when none is provided. */
val LocalQuickSaveEvent = staticCompositionLocalOf<
    ((EventDraft) -> Unit)?
> { null }

/** A drag snaps to quarter hours: 7.5, not 7.51. */
private const val SnapHours = 0.25f

/** Fixed width of the quick-create card. */
private val QuickCardWidth = 330.dp

/** Rounds an hour to the nearest quarter; the grid is 24 hours, nothing longer. */
fun snapToQuarter(hour: Float): Float =
    ((hour / SnapHours).roundToInt() * SnapHours).coerceIn(0f, 24f)

/** Prefill for a double click: a one-hour event starting at the quarter hour under the pointer. */
fun doubleClickPrefill(clockHour: Float): NewEventPrefill {
    // Truncates instead of rounding, so the start is the quarter that contains the pointer: 7.6
    // gives 30.4, which becomes 30, so the start is 7.5. The clamp to 0..95 keeps the start no
    // later than 23.75: an hour of 24 gives 96, which is clamped to 95, so the start is 23.75.
    val start = (clockHour / SnapHours).toInt().coerceIn(0, 24 * 4 - 1) * SnapHours
    return NewEventPrefill(timeAt(start), Duration(1))
}

/**
 * Reports a press-and-drag along the hour axis as clock hours snapped to the
 * quarter: [onStart] on press, [onMove] while the pointer moves, [onEnd] on release.
 */
fun Modifier.createDragInput(
    hourWidth: Dp,
    clockHourAt: (Float) -> Float = { it },
    onStart: (Float) -> Unit,
    onMove: (Float) -> Unit,
    onEnd: () -> Unit,
): Modifier = pointerInput(hourWidth, clockHourAt) {
    // awaitEachGesture waits for every pointer to lift before it listens for the next press, so
    // each drag gets its own start, moves and end. pointerInput is keyed on hourWidth and
    // clockHourAt, so the handler restarts whenever either one changes.
    awaitEachGesture {
        val down = awaitFirstDown()
        val hourPx = hourWidth.toPx()
        // Dividing x by the hour width in pixels gives hours along the row. clockHourAt maps those
        // to clock hours, and the default leaves them unchanged. For example, at 120 px per hour,
        // x = 900 gives 7.5.
        onStart(snapToQuarter(clockHourAt(down.position.x / hourPx)))
        do {
            val event = awaitPointerEvent()
            // Only the pointer that made the first press is followed. If its change is missing
            // from an event, the loop stops and onEnd still runs.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.pressed) {
                onMove(snapToQuarter(clockHourAt(change.position.x / hourPx)))
                // Each move is consumed so other pointer handlers, such as scrolling, do not also
                // act on the drag.
                change.consume()
            }
        } while (change.pressed)
        // Reached on release and also when the tracked pointer vanishes, so callers can always
        // finish the drag here.
        onEnd()
    }
}

/**
 * Translucent, dash-outlined band marking the span being dragged, labelled
 * with its time range and length. [axisSpan] maps the clock hours onto the
 * row's hour axis.
 */
@Composable
fun CreateDragGhost(
    drag: CreateDrag,
    top: Dp,
    height: Dp,
    axisSpan: (Float, Float) -> Pair<Float, Float> = { a, b -> a to b },
) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val hourWidth = LocalHourWidth.current
    // Maps the clock hours onto positions along the row's axis. The band is offset by spanStart
    // hour widths and is (spanEnd - spanStart) hour widths wide.
    val (spanStart, spanEnd) = axisSpan(drag.startHour, drag.endHour)
    Column(
        Modifier
            .offset(hourWidth * spanStart, top)
            .size(hourWidth * (spanEnd - spanStart), height)
            .drawBehind {
                // Fills the band at 16% accent alpha first, then strokes a 1.5 dp dashed outline
                // over it: 5 dp dashes with 4 dp gaps, sharing the same corner radius.
                val corner = CornerRadius(EventCornerRadius.toPx())
                drawRoundRect(
                    color = c.accent.copy(alpha = 0.16f),
                    cornerRadius = corner,
                )
                drawRoundRect(
                    color = c.accent,
                    cornerRadius = corner,
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                        ),
                    ),
                )
            }
            .padding(horizontal = 9.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Both labels are single-line and clipped, so on a short drag the text is cut at the
        // band's edge rather than wrapped.
        Text(
            drag.rangeLabel(), color = c.text, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, fontFamily = inter,
            overflow = TextOverflow.Clip,
            maxLines = 1,
        )
        Text(
            drag.lengthLabel(), color = c.muted, fontSize = 12.sp,
            fontFamily = inter,
            overflow = TextOverflow.Clip,
            maxLines = 1,
        )
    }
}

/**
 * Places the card just above the finished drag (just below when the above does
 * not fit), centred on [centreX] and kept inside [containerWidth].
 */
@Composable
fun PointerQuickCreate(
    centreX: Dp,
    blockTop: Dp,
    blockBottom: Dp,
    containerWidth: Dp,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // The policy is rebuilt whenever the density, the container width or the drag's geometry
    // changes, so the card follows the latest span.
    val policy = remember(density, containerWidth, centreX, blockTop, blockBottom) {
        MeasurePolicy { measurables, constraints ->
            val card = measurables.first().measure(constraints.copy(minWidth = 0, minHeight = 0))
            val gap = 10.dp.roundToPx()
            val edge = 4.dp.roundToPx()
            // coerceAtLeast keeps maxX at or above edge, so the coerceIn below cannot get an empty
            // range. If the card is wider than the container, x simply becomes edge.
            val maxX = (with(density) { containerWidth.roundToPx() } - card.width - edge).coerceAtLeast(edge)
            // Centred on the drag, kept inside the container's edges.
            val x = (with(density) { centreX.roundToPx() } - card.width / 2).coerceIn(edge, maxX)
            // Places the card above the span when it fits within the top edge, and below
            // otherwise. For example, with blockTop 200 px, a 20 px gap and a 150 px card, above
            // is 30; since 30 is at least edge, the card sits above.
            val above = with(density) { blockTop.roundToPx() } - gap - card.height
            val y = if (above >= edge) above else with(density) { blockBottom.roundToPx() } + gap
            // The layout takes the whole space it is given, so x and y are positions within the
            // container. Only the first child is measured and placed.
            layout(constraints.maxWidth, constraints.maxHeight) { card.place(x, y) }
        }
    }
    Layout(content, measurePolicy = policy)
}

/**
 * Small card for naming and tagging a freshly dragged event. Enter saves,
 * Escape cancels; More Options passes the title and picked tags on.
 */
@Composable
fun QuickCreateCard(
    date: LocalDate,
    drag: CreateDrag,
    tags: List<EventTag>,
    onSave: (title: String, picked: List<EventTag>) -> Unit,
    onMoreOptions: (title: String, picked: List<EventTag>) -> Unit,
    onCancel: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    // The title and the picked tags live only as long as the card stays in composition; a new card
    // starts empty.
    var title by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<List<EventTag>>(emptyList()) }
    val focus = remember { FocusRequester() }
    // Runs once, after the first composition, so typing goes straight into the title.
    LaunchedEffect(Unit) { focus.requestFocus() }
    val tagDefaults = combineTagDefaults(picked)
    // Saving needs a non-blank title and picked tags whose combined defaults do not conflict.
    // Enter, the IME Done action and the Save button all check this same flag.
    val canSave = title.isNotBlank() && tagDefaults.conflicts.isEmpty()
    val shape = RoundedCornerShape(10.dp)
    // Builds a short day name from the enum name: MONDAY becomes "Mon".
    val dayWord = date.dayOfWeek.name.take(3).lowercase()
        .replaceFirstChar { it.uppercase() }
    // monthNumber counts from 1 while MONTH_SHORT is indexed from 0, hence the minus one.
    val meta = "$dayWord ${date.dayOfMonth} ${MONTH_SHORT[date.monthNumber - 1]}" +
        " · ${drag.rangeLabel()} · ${drag.lengthLabel()}"

    Column(
        Modifier
            .width(QuickCardWidth)
            .shadow(8.dp, shape)
            .clip(shape)
            .background(c.surface)
            .border(1.dp, c.accent.copy(alpha = 0.38f), shape)
            .pointerInput(Unit) {
                // Consumes presses so they do not reach the grid beneath the card.
                awaitEachGesture { awaitFirstDown().consume() }
            }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(Res.drawable.calendar_days),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = c.accent,
            )
            BasicTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focus)
                    .onPreviewKeyEvent {
                        // Only key-down events are handled; returning false for everything else
                        // lets those events continue to the field.
                        if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when (it.key) {
                            Key.Escape -> { onCancel(); true }
                            Key.Enter, Key.NumPadEnter -> {
                                // Enter is reported as handled even when saving is not allowed, so
                                // the single-line field never receives it. The title is trimmed
                                // before it is passed on.
                                if (canSave) { onSave(title.trim(), picked) }
                                true
                            }
                            else -> false
                        }
                    }
                    .a11yLabel("Title"),
                singleLine = true,
                textStyle = TextStyle(
                    color = c.text, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold, fontFamily = inter,
                ),
                cursorBrush = SolidColor(c.accent),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    if (canSave) { onSave(title.trim(), picked) }
                }),
                decorationBox = { field ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(34.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(c.bg)
                            .border(1.5.dp, c.accent, RoundedCornerShape(9.dp))
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder shows only while the title is empty. The field is
                        // composed after it, so it draws on top.
                        if (title.isEmpty()) Text(
                            "Title", color = c.faint, fontSize = 15.sp, fontFamily = inter,
                        )
                        field()
                    }
                },
            )
        }
        Text(
            meta, color = c.muted, fontSize = 12.sp, fontFamily = inter,
            modifier = Modifier.padding(start = 27.dp),
            maxLines = 1,
        )
        // The tag with id "no_tag" is never offered as a chip.
        val pickable = tags.filter { it.id != "no_tag" }
        if (pickable.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                modifier = Modifier.padding(start = 27.dp),
            ) {
                for (tag in pickable) {
                    // Each chip's colour is resolved for the current theme. An active chip is
                    // filled with that colour and shows white text; an inactive one uses the
                    // colour at 13% alpha behind coloured text.
                    val tagColor = tag.colourForTheme(theme).asComposeColor()
                    // Whether a chip is selected is decided by tag id, not by object identity.
                    val active = picked.any { it.id == tag.id }
                    Text(
                        tag.name,
                        color = if (active) Color.White else tagColor,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        fontFamily = inter,
                        maxLines = 1,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (active) tagColor else tagColor.copy(alpha = 0.13f),
                            )
                            .clickable {
                                // Tapping an active chip removes it by id; tapping an inactive one
                                // appends it. The list therefore keeps the order in which tags
                                // were picked, and that is the order combineTagDefaults receives.
                                picked = if (active) picked.filterNot { it.id == tag.id }
                                else picked + tag
                            }
                            .a11yLabel(tag.name, Role.Checkbox, selected = active)
                            .padding(horizontal = 8.dp, vertical = 1.dp),
                    )
                }
            }
        }
        // Shown while the picked tags' defaults conflict. Save stays disabled then, but More
        // Options stays available.
        if (tagDefaults.conflicts.isNotEmpty()) {
            Text(
                "These tags disagree. More Options asks which to use.",
                color = c.muted, fontSize = 11.5.sp, fontFamily = inter,
                modifier = Modifier.padding(start = 27.dp),
            )
        }
        // Right-aligned actions: outlined More Options, then filled Save.
        Row(
            Modifier.fillMaxWidth().padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // More Options is always enabled and passes the trimmed title even when it is blank.
            CardButton("MORE OPTIONS", "More Options", filled = false, enabled = true) {
                onMoreOptions(title.trim(), picked)
            }
            // Save is dimmed and unclickable whenever canSave is false.
            CardButton("SAVE", "Save", filled = true, enabled = canSave) {
                onSave(title.trim(), picked)
            }
        }
    }
}

/**
 * Text button for the card. A filled button uses the accent colour and has no border; an outlined
 * one is transparent with a 1 dp border. When enabled is false, the button does not react to
 * clicks.
 */
@Composable
private fun CardButton(
    label: String,
    announce: String,
    filled: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val shape = RoundedCornerShape(9.dp)
    // Filled buttons use the accent, dimmed while disabled; outlined ones stay transparent.
    val fill = when {
        !filled -> Color.Transparent
        enabled -> c.accent
        else -> c.accent.copy(alpha = 0.4f)
    }
    Box(
        Modifier
            .clip(shape)
            .background(fill)
            .then(if (filled) Modifier else Modifier.border(1.dp, c.border, shape))
            .clickable(enabled = enabled, onClick = onClick)
            .a11yLabel(announce, Role.Button)
            .padding(horizontal = 13.dp, vertical = 8.dp),
    ) {
        // Filled labels use the surface colour so they stand out against the accent; outlined
        // labels use the muted colour.
        Text(
            label,
            color = if (filled) c.surface else c.muted,
            fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/** Builds the event draft the quick card saves: tag defaults first, then the drag's times and title. */
fun quickCreateDraft(
    title: String,
    picked: List<EventTag>,
    date: LocalDate,
    drag: CreateDrag,
    tags: List<EventTag>,
    theme: ThemeColourTransformer.Theme,
    repository: EventRepository,
): EventDraft? {
    // chosen supplies both the tag list stored on the form and the defaults applied to it.
    val chosen = NewEventTags.of(picked)
    val blank = NewEventFormState(
        startDate = date,
        kind = CalendarItemKind.Event,
        tagIds = chosen.tags.map { it.id },
    )
    // The tag defaults go in first; the copy below then sets the title, times, duration and colour
    // over them.
    val tagged = blank.applyTagDefaults(chosen.defaults)
    // The end time is the start time plus the drag's duration. Start and Duration are recorded as
    // the stated hour fields. The colour is the default colour for the theme and repository,
    // marked as picked by the user.
    val form = tagged.copy(
        title = title,
        startTime = drag.startTime,
        endTime = drag.startTime.plusDuration(drag.duration).time,
        statedHours = setOf(HourField.Start, HourField.Duration),
        duration = drag.duration,
        eventColour = getDefaultColour(theme, repository),
        colourPickedByUser = true,
    )
    // Returns null whenever buildSubmittedDraft returns null.
    return buildSubmittedDraft(form, tags, theme)
}

/**
 * The form with the tags' [defaults] filled in: their alerts (and the overall alerts they turn
 * off), visibility, place, links and calendars. The times are left to the caller.
 */
internal fun NewEventFormState.applyTagDefaults(defaults: TagDefaults): NewEventFormState = withSeeds(
    TreeSet(alarmNotifications.comparator).apply { addAll(alarmNotifications); addAll(defaults.alarmNotifications) },
).copy(
    disabledDefaultAlerts = disabledDefaultAlerts + defaults.disabledOverallAlerts,
    visibility = defaults.visibility ?: visibility,
    location = defaults.defaultLocation ?: location,
    links = links + defaults.defaultLinks,
    externalCalendars = defaults.defaultExternalCalendars.ifEmpty { null } ?: externalCalendars,
)

/**
 * Rounds to whole minutes and clamps to 0..1439, so 24f gives 23:59 rather than an invalid 24:00.
 * For example, 7.5 gives 450 minutes, which is 07:30.
 */
internal fun timeAt(hour: Float): LocalTime {
    val minutes = (hour * 60).roundToInt().coerceIn(0, 24 * 60 - 1)
    return LocalTime(minutes / 60, minutes % 60)
}

/**
 * Wraps at 24 hours instead of clamping, so an end hour of 24f gives 1440 % 1440 = 0 and the label
 * reads "00:00".
 */
private fun hhmm(hour: Float): String {
    val minutes = (hour * 60).roundToInt() % (24 * 60)
    return "${(minutes / 60).toString().padStart(2, '0')}:" +
        "${(minutes % 60).toString().padStart(2, '0')}"
}

/**
 * For example, hours 9.0 and 10.25 give "09:00 – 10:15".
 */
fun CreateDrag.rangeLabel(): String = "${hhmm(startHour)} – ${hhmm(endHour)}"

/**
 * The span is rounded to whole minutes. Under an hour it reads as minutes only (45 gives "45m").
 * Whole hours read as hours only (120 gives "2h"). Anything else shows both (75 gives "1h 15m"),
 * and a zero-length span gives "0m".
 */
fun CreateDrag.lengthLabel(): String {
    val minutes = ((endHour - startHour) * 60).roundToInt()
    return when {
        minutes / 60 == 0 -> "${minutes % 60}m"
        minutes % 60 == 0 -> "${minutes / 60}h"
        else -> "${minutes / 60}h ${minutes % 60}m"
    }
}
