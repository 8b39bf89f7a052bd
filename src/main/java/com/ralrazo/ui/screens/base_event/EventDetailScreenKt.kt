package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localHeaderFontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.SharingMember
import com.ralrazo.models.withEnabled
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.new_event.PeopleSheetRules
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.ui.tooling.preview.Preview

/** The end time implied by the edit state's start time plus its duration. */
private fun endTimeFromState(state: EventDetailEditState): LocalTime =
    state.startTime.plusDuration(state.duration).time

@Preview
@Composable
private fun EventDetailScreen_Preview() {
    // fromHex returns a nullable colour, and the !! asserts that this literal parses.
    val tag = EventTag.fixed("1", "Personal", Colour.fromHex("#9C6B2E")!!)
    val event = EventSeries(
        id = "preview-1",
        title = "Team Standup",
        eventColour = ColourLightDark(Colour.fromHex("#9C6B2E")!!, Colour.fromHex("#9C6B2E")!!),
        startAnchor = DateTimeAnchor.floating(
            LocalDate(2026, 6, 1),
            LocalTime(9, 0),
        ),
        endAnchor = DateTimeAnchor.floating(
            LocalDate(2026, 6, 1),
            LocalTime(10, 0),
        ),
        duration = Duration(1),
        tags = listOf(tag),
        startDate = LocalDate(2026, 6, 1),
        allDay = false,
    )
    // Composables here read their palette from localCalendarColors, so the preview has to provide
    // one. Without it they have no colours to draw with.
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        // Every callback is a no-op, so interacting with the preview changes nothing.
        EventPage(
            isDetailPage = true,
            open = true,
            event = event,
            myTags = event.tags,
            myExceptions = TreeSet(),
            onAddTag = { name: String, colour: Colour -> EventTag.none },
            onSaveTags = { tags: List<String> -> },
            onSetExceptions = { tags: List<String> -> },
            onDeletePress = { },
            onDeleteConfirm = { close: Boolean -> },
            onDeleteCancel = { },
            deletingEvent = null,
            onOpenTagPicker = { e: EventSeries, d: LocalDate -> },
            isOnline = true,
        )
    }
}

/**
 * Shown in place of the body when the event's id resolves to nothing.
 */
@Composable
private fun UnresolvedEventNotice(onClose: () -> Unit) {
    val colors = localCalendarColors.current
    val bodyFont = localBodyFontFamily.current
    val headerFont = localHeaderFontFamily.current
    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Event Not Found",
            style = TextStyle(
                color = colors.text,
                fontSize = 22.sp,
                fontFamily = headerFont,
            ),
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "This event couldn't be opened because it is no longer in your calendar. Feeds such as " +
                "bank holidays replace their events when they refresh, which can leave a link behind " +
                "on a screen that was already open.",
            style = TextStyle(
                color = colors.muted,
                fontSize = 15.sp,
                fontFamily = bodyFont,
            ),
        )
        Spacer(Modifier.height(24.dp))
        // This button is the notice's only action. It hands control back through onClose.
        OutlinedButton(onClick = onClose) {
            Text("Go Back", style = TextStyle(color = colors.text, fontFamily = bodyFont))
        }
    }
}

/**
 * The People row's summary of who can see the event, followed by how many of the people it is on
 * have declined.
 */
private fun peopleRowValue(
    members: List<SharingMember>,
    event: EventSeries,
    declinedBy: Set<String>,
): String {
    // Any audience other than Members passes an empty invitee set, so the summary is built from
    // the members list alone.
    val invitees = (event.audience as? EventAudience.Members)?.memberIds ?: emptySet()
    val summary = PeopleSheetRules.summary(members, invitees)
    // Only decliners who still have the event on their calendar are counted. For example,
    // declinedBy {a, b, c} and onCalendarOf {b, c, d} give 2, so the row reads "summary · 2
    // declined".
    val declined = declinedBy.intersect(event.onCalendarOf).size
    // With no decliners the suffix is dropped entirely rather than showing "0 declined".
    if (declined == 0) return summary
    return "$summary · $declined declined"
}

/** Every reminder, with this one switched on or off. Nothing else is touched. */
private fun TreeSet<EventAlert>.withSwitched(id: String, on: Boolean): TreeSet<EventAlert> =
    TreeSet(comparator = compareBy<EventAlert> { it.id }.thenBy { it.enabled }).apply {
        // The result is a new set ordered by id, then by enabled. The receiver is only read. Every
        // alert with a matching id is replaced, and all others are added unchanged.
        this@withSwitched.forEach { alert ->
            add(if (alert.id == id) alert.withEnabled(on) else alert)
        }
    }

/**
 * Whether this event is live and still has a published invite that nobody has answered.
 */
private fun waitsOnAnAnswer(shared: SharedEvent): Boolean =
    shared.isLive && shared.invites.any { it.answer == null && it.link.isPublished }
