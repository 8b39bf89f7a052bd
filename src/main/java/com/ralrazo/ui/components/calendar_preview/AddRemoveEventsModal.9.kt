package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheetHeightFraction
import kotlinx.datetime.LocalDate

// Bottom sheet with the calendar header, the occurrence pager, the editing panel and the action footer.
@Composable
fun AddRemoveEventsModalDialog(
    colors: CalendarColors,
    state: AddRemoveEventsModalState,
    schedules: List<ScheduleInfo>,
    today: LocalDate,
    occurrence: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AppBottomSheet(onDismiss = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(sheetHeightFraction())
                .padding(horizontal = 20.dp)
                .padding(top = if (inSubPanel()) 0.dp else 12.dp)
        ) {
            // Inside a sub panel the pager takes the remaining height instead of scrolling.
            val fillHeight = inSubPanel()
            // Takes the height left after the footer, so the footer stays at the bottom. Outside a
            // sub panel this part scrolls on its own instead of pushing the footer down.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(if (fillHeight) Modifier else Modifier.verticalScroll(rememberScrollState())),
                verticalArrangement = Arrangement.spacedBy(if (fillHeight) 12.dp else 16.dp),
            ) {
                if (!inSubPanel()) {
                    // Drag handle
                    Box(
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .size(38.dp, 4.dp)
                            .background(colors.border, RoundedCornerShape(2.dp))
                    )
                }
                // Each remember(state) keeps the same function reference across recompositions and
                // rebuilds it only when the state object changes.
                SharedCalendarHeader(
                    colors,
                    state.previewMonth,
                    remember(state) { state::showPreviousMonth },
                    remember(state) { state::showNextMonth },
                )
                // The pager gets weight only when its parent column does not scroll, since a
                // scrolling column has no bounded height to share out. It gets the same previous
                // and next month handlers as the header, so both change months through the same
                // state methods.
                EditableCalendarPager(
                    colors,
                    schedules,
                    state.previewMonth,
                    today,
                    occurrence,
                    remember(state) { state::onDayTapped },
                    remember(state) { state::onPageChanged },
                    remember(state) { state::onDayLongPressed },
                    remember(state) { state::showPreviousMonth },
                    remember(state) { state::showNextMonth },
                    (if (fillHeight) Modifier.weight(1f).fillMaxWidth() else Modifier.fillMaxWidth())
                        .helpTopic("screen.occurrences", variantConditions(schedules)),
                    fillHeight,
                )
                // The owner is null when no schedule owns the occurrence, or when the owner's id
                // is not in schedules.
                EditingPanel(
                    colors,
                    schedules,
                    state.activeTargetId,
                    occurrence,
                    state.currentOwnerOf(occurrence)?.let { id -> schedules.firstOrNull { it.id == id } },
                    state.pendingChangeCounts(),
                    remember(state) { { id: String -> state.selectTarget(id) } },
                    remember(state) { state::clearSelection },
                )
            }
            // The footer sits outside the scrolling column, so the actions stay visible.
            Column(Modifier.fillMaxWidth().background(colors.bg)) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
                Box(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 18.dp)) {
                    SharedCalendarActions(colors, onDismiss = onDismiss, onConfirm = onConfirm)
                }
            }
        }
    }
}
