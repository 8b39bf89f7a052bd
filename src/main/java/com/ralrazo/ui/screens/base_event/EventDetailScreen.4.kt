package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.calendar_days
import obnotor.composeapp.generated.resources.mail_plus
import obnotor.composeapp.generated.resources.message_2
import obnotor.composeapp.generated.resources.Res

import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.Location
import com.ralrazo.models.EventSeries
import com.ralrazo.models.units.Month
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.sharing.toChoices
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.ui.screens.base_event.add_details.GhostTile

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.resources.painterResource

private fun onRedeemCode(onRedeemCode: () -> Unit, showInviteUpgrade: MutableState<Boolean>) {
                            // The upgrade prompt is dismissed before the redeem callback runs.
                            showInviteUpgrade.value = false
                            onRedeemCode()
                        }

private fun onDayPicked(occurrence: LocalDate, showDatePicker: MutableState<Boolean>, pendingMove: MutableState<LocalDate?>, day: LocalDate) {
                        showDatePicker.value = false
                        // Picking the occurrence's own day closes the picker but records no
                        // pending move. Any earlier pending value is kept.
                        if (day != occurrence)
                            pendingMove.value = day
                    }

private fun applyRuleUpdates(trueBaseEvent: EventSeries, saveToSeries: (EventSeries) -> Unit, showAddRemoveModal: MutableState<Boolean>, updatedRules: Map<String, String>) {
                    updatedRules.forEach { (eventId, rule) ->
                        val target = if (eventId == trueBaseEvent.id) trueBaseEvent
                        else trueBaseEvent.variantEvents.find { it.id == eventId }
                        // An id matching neither the base event nor any variant leaves target null
                        // and is skipped without error. The base event's id is checked before the
                        // variants.
                        target?.copy(dslRule = rule)?.let { saveToSeries(it) }
                    }
                    // The modal closes after every update has been passed to saveToSeries,
                    // including when the map is empty or no id matched.
                    showAddRemoveModal.value = false
                }

private fun onAnyoneShared(shared: SharedEvent, showAnyoneSheet: MutableState<Boolean>, linkScope: CoroutineScope, linkBusy: MutableState<Boolean>, linkError: MutableState<String?>, ruleToNL: (String, LocalDate) -> String, notesStore: EventNotesStore, controller: EventDetailController, sharedEvent: MutableState<SharedEvent?>, inviteAllowance: MutableState<InviteAllowance?>, showInviteSheet: MutableState<Boolean>, inviteSheetTarget: MutableState<InviteSheetTarget?>, showInvitesScreen: MutableState<Boolean>, seats: Int) {
                                showAnyoneSheet.value = false
                                // The sheet is hidden before publishing starts. The seat count
                                // chosen on the sheet replaces whatever maxSeats the shared
                                // event's choices held.
                                EventDetailViewPublishInvites(linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, shared.toChoices().copy(maxSeats = seats))
                            }

@Composable
        private fun InviteGhostTile(
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteUpgrade: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInviteSheet: MutableState<Boolean>,
    m: Modifier
) {
        // Only a refreshed allowance with a limit of exactly 0 leads to the upgrade prompt. A null
        // allowance still opens the invite sheet.
        GhostTile(
                    icon = Res.drawable.mail_plus,
                    label = "Invite People",
                    modifier = m,
                    onTap = {
                        // With no invites left on the allowance, offer the upgrade instead of the invite sheet.
                        EventDetailViewRefreshAllowance(inviteAllowance)
                        val a = inviteAllowance.value
                        if (a != null && a.limit == 0) showInviteUpgrade.value = true
                        else {
                            // The target is cleared so the sheet does not open with a target left
                            // over from an earlier open.
                            inviteSheetTarget.value = null
                            showInviteSheet.value = true
                        }
                    }
                )
    }

@Composable
        private fun NotesGhostTile(showNotesSheet: MutableState<Boolean>, m: Modifier) {
        GhostTile(
                    icon = Res.drawable.message_2,
                    label = "Notes",
                    modifier = m,
                    onTap = { showNotesSheet.value = true }
                )
    }

@Composable
        private fun RowScope.EditOccurrencesLabel(bodyFont: FontFamily) {
        // The icon has no content description because the text beside it carries the meaning.
        Icon(
                        painterResource(Res.drawable.calendar_days),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(9.dp))
                    Text("View & Edit Occurrences", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
    }

@Composable
        private fun RowScope.EditLabel(bodyFont: FontFamily) {
        Text("Edit", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
    }

@Composable
        private fun RowScope.DeleteLabel(bodyFont: FontFamily) {
        Text("Delete", color = LocalCalendarColors.current.onAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
    }

/**
 * A null pick clears the location. The copy is built from the controller's current event, not from
 * a value captured earlier.
 */
private fun onLocationPicked(onEdit: (EventSeries) -> Unit, controller: EventDetailController, showLocationSheet: MutableState<Boolean>, picked: Location?) {
                    onEdit(
                                EventDetailViewCurrentEvent(controller).copy(
                                    location = picked
                                )
                            )
                    showLocationSheet.value = false
                }

private fun onExportPicked(repository: EventRepository, event: EventSeries, exportRefresh: MutableState<Int>, showExternalCalendarsSheet: MutableState<Boolean>, picked: Map<String, Boolean>) {
                    repository.setExportChoices(event.id, picked)
                    // The counter gets a new value on every pick, even when the choices equal the
                    // previous ones, so anything reading it sees a change.
                    exportRefresh.value = exportRefresh.value + 1
                    showExternalCalendarsSheet.value = false
                }

/**
 * Both year and month must match. The same month in another year is dropped, and an empty input
 * gives an empty set.
 */
private fun filterByMonth(matchingDates: Set<LocalDate>, month: Month) =
                    matchingDates.filter { it.year == month.year && it.monthNumber == month.month }.toSet()

/**
 * Unlike onAnyoneShared, the choices are passed through unchanged and no sheet is closed here.
 */
private fun onInvitesChosen(
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    choices: InviteChoices
) = EventDetailViewPublishInvites(linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, choices)
