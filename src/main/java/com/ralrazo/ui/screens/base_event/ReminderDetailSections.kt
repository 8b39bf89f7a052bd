package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.check
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.help.helpTopic
import com.ralrazo.helper.Uuid
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventSeries
import com.ralrazo.models.time
import com.ralrazo.models.withReminderTime
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.AlertDelivery
import com.ralrazo.ui.components.AlertDeliveryWarning
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.resources.painterResource

/** Reminder alert kind (Alarm / Notification): a full-width [SegmentedPill] plus a
 *  caption and a delivery warning for the selected kind. */
@Composable
fun ReminderAlertSection(
    type: EventAlertType,
    onTypeChange: (EventAlertType) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val selected = listOf("Alarm", "Notification")
    // Any type other than NOTIFICATION shows as Alarm; indices must match the order of the list
    // above and the mapping in onSelected.
    val selIndex = if (type == EventAlertType.NOTIFICATION) 1 else 0

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).helpTopic("form.alert-kind"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PointInTimeCapsLabel("ALERT", colors)
        // The pill is controlled: a tap only reports through onTypeChange, and the selection moves
        // once the caller passes the new type back in.
        SegmentedPill(
            options = selected,
            selectedIndex = selIndex,
            onSelectionChange = { i ->
                onTypeChange(
                    if (i == 1) EventAlertType.NOTIFICATION else EventAlertType.ALARM,
                )
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            size = SegmentedPillSize.Regular,
        )
        PointInTimeCaption(
            text = if (type == EventAlertType.ALARM) "Rings full-screen until you respond."
                else "Appears quietly in the notification shade.",
            colors = colors,
        )
        // ALARM rings, anything else posts a notification.
        AlertDeliveryWarning(
            delivery = if (type == EventAlertType.ALARM) AlertDelivery.Rings
            else AlertDelivery.Posts,
        )
    }
}

/** "Don't interrupt events" row: a caps label with a tickable check square, and a
 *  caption explaining that the reminder waits until the running event ends. */
@Composable
fun ReminderDoNotInterruptRow(
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val colors = LocalCalendarColors.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp).helpTopic("form.dont-interrupt"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PointInTimeCapsLabel("DON'T INTERRUPT EVENTS", colors)
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .background(
                        color = if (enabled) colors.accent else Color.Transparent,
                        shape = RoundedCornerShape(6.dp),
                    )
                    .border(
                        width = 2.dp,
                        color = if (enabled) colors.accent else colors.border,
                        shape = RoundedCornerShape(6.dp),
                    )
                    .clickable { onChange(!enabled) }
                    .a11yLabel("Don't Interrupt Events", role = Role.Checkbox, state = if (enabled) "Ticked" else "Not ticked"),
                contentAlignment = Alignment.Center,
            ) {
                // The check is drawn only when ticked, tinted with the background colour to stand
                // out on the accent fill.
                if (enabled) {
                    Icon(
                        painter = painterResource(Res.drawable.check),
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = colors.bg,
                    )
                }
            }
        }
        PointInTimeCaption(
            text = "If this reminder fires during an event, it waits until the event ends.",
            colors = colors,
        )
    }
}

/** Return a copy of this event-series whose alerts are replaced by a single alert
 *  rebuilt from the first one, with its type set to [type]. */
fun EventSeries.withReminderAlertType(type: EventAlertType): EventSeries =
    withRebuiltReminderAlert(newType = type)

/** Return a copy of this event-series with the reminder time moved to [newTime]
 *  (see [withReminderTime]). */
fun EventSeries.withReminderAlertTime(newTime: LocalTime): EventSeries =
    withReminderTime(newTime)

/** Rebuild the first alert from its parts, applying [newType] and/or [newTime] where
 *  given; missing parts fall back to a new id, an empty title, ALARM and the series'
 *  time. The result holds only this one alert. */
private fun EventSeries.withRebuiltReminderAlert(
    newTime: LocalTime? = null,
    newType: EventAlertType? = null,
): EventSeries {
    // With no alerts, every part falls back to a default and a fresh alert is created.
    val src = alerts.firstOrNull()
    // Ordered by time in minutes, with a null time counting as 0; ties fall back to id so the
    // order stays fixed for alerts at the same time.
    val updated = TreeSet<EventAlert>(compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id })
    // The existing id is kept so the rebuilt alert stays the same alert; a new id is generated
    // only when there was none.
    val id = src?.id ?: Uuid.generate()
    val title = src?.title ?: ""
    // The requested type wins, then the existing alert's type, and ALARM only when there is no
    // alert at all.
    val type = newType ?: src?.type ?: EventAlertType.ALARM
    // A given newTime always gets a day offset of 0, so an existing offset is dropped: an alert at
    // (08:00, 1 day) moved to 09:00 becomes (09:00, 0).
    val time =
        if (newTime != null) TimeWithDays(newTime, 0)
        else src?.time ?: TimeWithDays(this.time, 0)
    updated.add(
        EventAlert(
            id,
            title,
            type,
            time,
            src?.triggerType,
            src?.timeOffsetMinutes,
            src?.action,
        ),
    )
    // Any alerts after the first are discarded, because the set holds only the rebuilt one.
    return copy(alerts = updated)
}
