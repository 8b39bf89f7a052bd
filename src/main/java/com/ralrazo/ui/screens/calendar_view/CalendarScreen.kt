package com.ralrazo.ui.screens.calendar_view

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.CalendarViewMode
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.LocalDayRailAffordable
import com.ralrazo.ui.adaptive.LocalWindowLandscape
import com.ralrazo.ui.adaptive.LocalWindowTier
import com.ralrazo.ui.adaptive.WindowTier
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.isPointerShell
import com.ralrazo.ui.components.CalendarViewSwitch
import com.ralrazo.ui.screens.addSampleEvents
import com.ralrazo.ui.screens.calendar_view.week_view.WeekViewScreen
import com.ralrazo.ui.screens.calendar_view.year_view.YearViewContent
import com.ralrazo.ui.shell.ArrivalCover
import com.ralrazo.ui.shell.LocalTitleBarInset
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.MONTH_NAMES
import com.ralrazo.models.EventInstance
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.transposedMonth
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun CalendarScreen(
    state: CalendarState,
) {
    val switchInHeader = isPointerShell()
    // hors coque pointeur, une vue Année se normalise vers Mois.
    if (!switchInHeader && state.calendarViewMode == CalendarViewMode.Year) {
        // SideEffect : la correction s'applique dès que la composition réussit.
        val yearToMonth = remember(state) { { state.calendarViewMode = CalendarViewMode.Month } }
        // Until this runs, the current frame still holds Year. CalendarViewContent shows the month
        // grid in that case, so this frame renders Month either way.
        SideEffect(yearToMonth)
    }
    // le pan-droit n'existe qu'en fenêtre Expanded avec place suffisante.
    val windowTier = LocalWindowTier.current
    val fitsWide = windowTier == WindowTier.Expanded && LocalDayRailAffordable.current
    // en coque pointeur, le pan-droit suit dayRailHidden et reste rangé
    // en vues Semaine et Année.
    val railless = state.calendarViewMode == CalendarViewMode.Week ||
        state.calendarViewMode == CalendarViewMode.Year
    // Outside the pointer shell the rail is always open when it fits. Inside it, the rail opens
    // only if dayRailHidden is false and the view is neither Week nor Year.
    val openRail = fitsWide && (!switchInHeader || (!state.dayRailHidden && !railless))
    // la largeur du slot anime l'ouverture comme la fermeture, en dp.
    val slotWidth by animateDpAsState(
        targetValue = if (openRail) DayRailWidth else 0.dp,
        animationSpec = DayRailSlideSpec,
        label = "dayRail",
    )
    // marge haute sous la barre de titre.
    val topZone = LocalTitleBarInset.current
    // la racine superpose le contenu et le voile d'arrivée.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(top = if (fitsWide) 0.dp else topZone),
        ) {
        // In the pointer shell the mode switch sits in the header, so this column draws none.
        if (!switchInHeader) {
            // hors coque pointeur, la barre de modes se place au-dessus du
            // contenu, sauf en fenêtre Expanded en paysage.
            val showSwitch = LocalWindowTier.current != WindowTier.Expanded ||
                !LocalWindowLandscape.current
            if (showSwitch) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    CalendarViewSwitch(
                        state,
                        modifier = Modifier
                            .fillMaxWidth(0.9f)
                            .align(Alignment.Center)
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .helpTopic("view.switch"),
                    )
                    // voile de la feuille de jour par-dessus la rangée de
                    // modes ; un clic la ferme.
                    if (state.daySheetScrimOverHeader) {
                        // Both are remembered so recompositions of the scrim keep the same
                        // interaction source and click lambda.
                        val dismiss = remember { MutableInteractionSource() }
                        val closeDaySheet = remember(state) {
                            { state.daySheetDate = null }
                        }
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .background(Color.Black.copy(alpha = DaySheetScrimAlpha))
                                .clickable(
                                    interactionSource = dismiss,
                                    indication = null,
                                    onClick = closeDaySheet,
                                ),
                        )
                    }
                }
            }
        }
        if (fitsWide) {
            // le pan-droit se découvre par la largeur animée du slot, rogné
            // par clipToBounds.
            Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // la colonne du calendrier prend la place laissée par le
                // pan-droit ; la marge haute ne s'applique qu'à elle.
                Box(modifier = Modifier.weight(1f).fillMaxHeight().padding(top = topZone)) {
                    CalendarViewContent(state)
                }
                // The rail stays composed through the closing animation and leaves composition
                // only once the slot reaches 0 dp, so each opening composes it afresh.
                if (slotWidth > 0.dp) {
                    Box(
                        modifier = Modifier
                            .width(slotWidth)
                            .fillMaxHeight()
                            .clipToBounds(),
                    ) {
                        // The rail keeps its full 340 dp while the slot narrows. Unbounded
                        // wrapping lets it overflow the slot instead of being squeezed, and
                        // clipToBounds hides the overflow.
                        DayAgendaRail(
                            state,
                            modifier = Modifier
                                // déplié ancré au bord gauche (intérieur), il se rogne
                                // proprement au clip au lieu de flotter centré
                                .wrapContentWidth(Alignment.Start, unbounded = true)
                                .width(DayRailWidth)
                                .fillMaxHeight(),
                        )
                    }
                }
            }
        } else {
            // Without the rail, the content takes the rest of the column, below the top inset set
            // on the Column.
            CalendarViewContent(state)
        }
        }
        // le voile d'arrivée recouvre toute la scène, rail compris.
        ArrivalCover(modifier = Modifier.matchParentSize())
    }
}

@Composable
private fun CalendarViewContent(state: CalendarState) {
    // relit la date du jour à chaque changement de vue.
    LaunchedEffect(state.calendarViewMode) { state.refreshToday() }
    // passage de minuit : réancre la date du jour au changement de jour civil.
    val today = state.today
    // Keyed on today: once refreshToday moves the date past midnight, this effect is cancelled and
    // relaunched, waiting for the following midnight. Leaving the composition cancels the pending
    // wait.
    LaunchedEffect(today) {
        delay(state.timeUntilTomorrow())
        state.refreshToday()
    }
    when (state.calendarViewMode) {
        CalendarViewMode.Month -> MonthViewContent(state)
        CalendarViewMode.Week -> WeekViewScreen(state)
        CalendarViewMode.Day -> DayViewScreen(state)
        // la grille d'année n'existe qu'en coque pointeur ; ailleurs, retombée sur le mois.
        CalendarViewMode.Year -> if (isPointerShell()) YearViewContent(state) else MonthViewContent(state)
    }
}

/**
 * The month view: a heading with the month and the way to the months either side, then the
 * months in a pager, each drawn as the grid that suits the window. Tapping a day selects it;
 * tapping an event opens its page.
 */
@Composable
private fun MonthViewContent(state: CalendarState) {
    val pointer = isPointerShell()
    val controller = rememberMonthPagerController(state)
    val month = state.currentMonth
    val today = state.today
    val showingToday = month == Month(today.monthNumber, today.year)
    // One pair of callbacks per state, shared by every page.
    val onDayClick = remember(state) {
        { date: LocalDate ->
            state.currentMonth = Month(date.monthNumber, date.year)
            state.selectedDay = date.dayOfMonth
        }
    }
    val onEventClick = remember(state) { { instance: EventInstance -> state.openEventDetail(instance) } }
    Column(modifier = Modifier.fillMaxSize()) {
        if (pointer) {
            PointerCalendarHeader(
                state = state,
                title = MONTH_NAMES[month.month - 1],
                year = month.year,
                showingToday = showingToday,
                prevLabel = "Previous Month",
                nextLabel = "Next Month",
                onPrev = { state.prevMonth() },
                onNext = { state.nextMonth() },
            )
        } else {
            MonthHeading(state, month, showingToday)
        }
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Short landscape windows lay the weeks out as columns.
            val transposed = !pointer && transposedMonth(maxWidth, maxHeight)
            val gridHeight = maxHeight
            MonthPager(controller, modifier = Modifier.fillMaxSize()) { shown ->
                when {
                    pointer -> PointerMonthGrid(
                        state = state,
                        month = shown,
                        onDayClick = onDayClick,
                        onEventClick = onEventClick,
                        filterState = state.tagFilter,
                        modifier = Modifier.fillMaxSize(),
                    )
                    transposed -> TransposedMonthGrid(
                        state = state,
                        month = shown,
                        onDayClick = onDayClick,
                        onEventClick = onEventClick,
                        filterState = state.tagFilter,
                        modifier = Modifier.fillMaxSize(),
                    )
                    else -> CalendarGrid(
                        state = state,
                        month = shown,
                        onDayClick = onDayClick,
                        onEventClick = onEventClick,
                        filterState = state.tagFilter,
                        gridHeight = gridHeight,
                    )
                }
            }
        }
    }
}

/** The month heading outside the pointer shell: arrows either side of the month and year. */
@Composable
private fun MonthHeading(state: CalendarState, month: Month, showingToday: Boolean) {
    val colors = LocalCalendarColors.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ViewNavArrow(isLeft = true, colors = colors, label = "Previous Month", onClick = { state.prevMonth() })
        Column(
            modifier = Modifier.weight(1f).helpTopic("month.heading"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                MONTH_NAMES[month.month - 1],
                color = colors.text,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalHeaderFontFamily.current,
            )
            Text(
                month.year.toString(),
                color = colors.muted,
                fontSize = 13.sp,
                fontFamily = LocalBodyFontFamily.current,
            )
        }
        // The chip stays, quieter, when the month already holds today.
        TodayChip(onClick = { state.goToToday() }, quiet = showingToday)
        ViewNavArrow(isLeft = false, colors = colors, label = "Next Month", onClick = { state.nextMonth() })
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun CalendarScreenMonth_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        CalendarScreen(state = CalendarState())
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun CalendarScreenWeek_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // The mode is set before the first composition, so the preview opens straight in Week.
        val stub = CalendarState().apply { calendarViewMode = CalendarViewMode.Week }
        CalendarScreen(state = stub)
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun CalendarScreenWithEvents_Preview() {
    val state = CalendarState()
    // Sample events are added before composing, so the preview shows them from the first frame.
    state.addSampleEvents()
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        CalendarScreen(state)
    }
}

// largeur du pan-droit une fois déplié
private val DayRailWidth = 340.dp

// opacité du voile noir posé sur la barre de modes quand la feuille de jour est ouverte
private const val DaySheetScrimAlpha = 0.55f

// glissement du pan-droit : 320 ms, courbe sans rebond.
private val DayRailSlideSpec = tween<Dp>(
    durationMillis = 320,
    easing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f),
)
