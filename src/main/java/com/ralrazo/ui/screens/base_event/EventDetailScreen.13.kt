package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendar_sync
import obnotor.composeapp.generated.resources.link_2
import obnotor.composeapp.generated.resources.users
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.ui.new_event.ExternalCalendarsOptions
import com.ralrazo.ui.screens.base_event.description.DescriptionPreviewCard
import com.ralrazo.ui.screens.base_event.location.LocationMapCard
import com.ralrazo.ui.screens.base_event.location.LocationValueRow
import com.ralrazo.ui.screens.base_event.share.inviteRowSummary
import com.ralrazo.ui.screens.base_event.variants.VariantFamilyCard
import com.ralrazo.ui.screens.base_event.variants.VariantsDetailCard
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

// "DETAILS" block of the event page; shown only when there is a description to show or other details.
@Composable
private fun EventDetailsSection(
    includeDescription: Boolean,
    locationAsMapCard: Boolean,
    hasOtherDetails: Boolean,
    descriptionTextState: MutableState<String>,
    repeats: Boolean,
    repeatEditing: RepeatEditing,
    event: EventSeries,
    occurrence: LocalDate,
    ruleToNL: (EventSeries, LocalDate) -> String,
    tick: LocalTime,
    linksCard: @Composable () -> Unit,
    phoneNumbersCard: @Composable () -> Unit,
    alertsCard: @Composable () -> Unit,
    tasksCard: @Composable () -> Unit,
    sharingMembers: List<Any?>,
    declinedBy: Set<String>,
    peerVariants: List<EventSeries>,
    onAddVariant: () -> Unit,
    onOpenEvent: (Pair<EventSeries, LocalDate>) -> Unit,
    baseEvent: EventSeries?,
    innerEventsCard: @Composable () -> Unit,
    notesCard: @Composable () -> Unit,
    showDescriptionEditorState: MutableState<Boolean>,
    showLocationSheetState: MutableState<Boolean>,
    showPeopleSheetState: MutableState<Boolean>,
    sharedEventState: MutableState<SharedEvent?>,
    refreshAllowance: () -> Unit,
    showInvitesScreenState: MutableState<Boolean>,
    externalCalendarsState: State<ExternalCalendarsOptions?>,
    showExternalCalendarsSheetState: MutableState<Boolean>,
) {
    // Reading through `by` makes this composable recompose when the caller-owned state changes.
    // Assigning to the vars writes straight back into the caller's MutableState objects.
    val descriptionText by descriptionTextState
    var showDescriptionEditor by showDescriptionEditorState
    var showLocationSheet by showLocationSheetState
    var showPeopleSheet by showPeopleSheetState
    val sharedEvent by sharedEventState
    var showInvitesScreen by showInvitesScreenState
    val externalCalendars by externalCalendarsState
    var showExternalCalendarsSheet by showExternalCalendarsSheetState

    // && binds tighter than ||, so this reads (includeDescription && non-blank description) ||
    // hasOtherDetails. The cards below that are always called only render when this passes, so
    // hasOtherDetails must be true whenever any of them has content.
    if (includeDescription && descriptionText.isNotBlank() || hasOtherDetails) {
        Column {
            SectionLabel("DETAILS")
            // Same test as the outer condition, so a blank description never draws an empty
            // preview card even when other details keep the section visible.
            if (includeDescription && descriptionText.isNotBlank()) {
                // The remembered click lambda keeps one instance across recompositions and sets
                // the editor flag through the delegated var.
                DescriptionPreviewCard(
                    descriptionText,
                    Modifier.helpTopic("page.description"),
                    remember { { showDescriptionEditor = true } },
                )
            }
            if (repeats) {
                RepeatsCardSection(repeatEditing, event, occurrence, ruleToNL, tick)
            }
            linksCard()
            phoneNumbersCard()
            alertsCard()
            tasksCard()
            // A null location draws nothing. locationAsMapCard only picks between the map card and
            // the compact row, and both open the same sheet.
            event.location?.let { location ->
                if (locationAsMapCard) {
                    LocationMapCard(
                        location,
                        Modifier.helpTopic("page.location"),
                        remember { { showLocationSheet = true } },
                    )
                } else {
                    LocationValueRow(
                        location,
                        Modifier.helpTopic("page.location"),
                        remember { { showLocationSheet = true } },
                    )
                }
            }
            // With no members the people row is hidden entirely.
            if (sharingMembers.isNotEmpty()) {
                DetailValueRow(
                    Res.drawable.users,
                    "PEOPLE",
                    peopleRowValue(sharingMembers, event, declinedBy),
                    Modifier.helpTopic("page.people"),
                    remember { { showPeopleSheet = true } },
                )
            }
            sharedEvent?.let { shared ->
                DetailValueRow(
                    Res.drawable.link_2,
                    "INVITES",
                    inviteRowSummary(shared),
                    Modifier.helpTopic("page.invites"),
                    remember {
                        {
                            // The allowance refresh is started before the invites screen flag is
                            // raised.
                            refreshAllowance()
                            showInvitesScreen = true
                        }
                    },
                )
            }
            // Only shared options get a row; both null and non-shared options hide it.
            externalCalendars?.takeIf { it.isShared }?.let { options ->
                DetailValueRow(
                    Res.drawable.calendar_sync,
                    "EXTERNAL CALENDAR",
                    options.summary,
                    Modifier.helpTopic("tile.external"),
                    remember { { showExternalCalendarsSheet = true } },
                )
            }
            if (peerVariants.isNotEmpty()) {
                // Keyed on onOpenEvent and occurrence, so a new lambda is built when either
                // changes. The chosen variant opens at the date currently shown, not its own first
                // date.
                VariantsDetailCard(
                    event,
                    ruleToNL,
                    onAddVariant,
                    remember(onOpenEvent, occurrence) {
                        { variant: EventSeries -> onOpenEvent(variant to occurrence) }
                    },
                    modifier = Modifier.helpTopic("page.variants"),
                )
            }
            if (baseEvent != null) {
                VariantFamilyCard(
                    event,
                    baseEvent,
                    ruleToNL,
                    onAddVariant,
                    remember(onOpenEvent, occurrence) {
                        { variant: EventSeries -> onOpenEvent(variant to occurrence) }
                    },
                    Modifier.helpTopic("page.other-versions"),
                )
            }
            innerEventsCard()
            notesCard()
        }
    }
}
