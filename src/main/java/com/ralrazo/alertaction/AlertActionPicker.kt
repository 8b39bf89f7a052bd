package com.ralrazo.alertaction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralrazo.applaunch.AppPickerScreen
import com.ralrazo.applaunch.AppPickerUiState
import com.ralrazo.helper.Uuid
import com.ralrazo.links.AddLinkContent
import com.ralrazo.links.LinkDraft
import com.ralrazo.models.AlertAction
import com.ralrazo.models.EventLink
import com.ralrazo.models.PhoneNumber
import com.ralrazo.ui.sheets.AppBottomSheet
import com.ralrazo.ui.sheets.repeat.DisableSheetKeyboardResize

/**
 * Picker for an alert action, shown as a series of bottom sheets. [step] says which
 * sheet shows; each step's signals ride as callbacks.
 *
 * @param step which screen (sub-sheet) is currently shown
 * @param current the action already set on the owner, if any
 * @param contextLine context line passed on to each sheet
 * @param onStepChange navigate between screens
 * @param onPicked an action was chosen
 * @param onClear the action was cleared
 * @param onCancel the whole sheet closes
 * @param links the event's links — the meeting ones are offered in [ChooseActionSheet]
 * @param onLinkPasted a new link, not among [links], was entered
 * @param onNumberAdded a new number, not among [phoneNumbers], was entered
 */
@Composable
fun AlertActionPicker(
    step: ActionStep,
    current: AlertAction?,
    contextLine: String,
    onStepChange: (ActionStep) -> Unit,
    onPicked: (AlertAction) -> Unit,
    onClear: () -> Unit,
    onCancel: () -> Unit,
    links: List<EventLink> = emptyList(),
    linksBelongToEvent: Boolean = true,
    onLinkPasted: (EventLink) -> Unit = { onPicked(AlertAction.OpenLink.of(it)) },
    phoneNumbers: List<PhoneNumber> = emptyList(),
    phoneNumbersBelongToEvent: Boolean = true,
    onNumberAdded: (PhoneNumber) -> Unit = { number ->
        onPicked(
            AlertAction.Call(
                number.number,
                number.name,
            ),
        )
    },
) {
    // The app picker's state, used only by the .App step. Hoisted above the step
    // switch so it survives moving between steps.
    var appPickerState by remember { mutableStateOf(AppPickerUiState()) }

    // Back links form a tree: AddLink returns to Link, AddPhone to Phone, and Link and Phone to
    // Choose. The App step has no back and offers onClear instead.
    when (step) {
        ActionStep.Choose ->
            ChooseActionSheet(
                current = current,
                contextLine = contextLine,
                onOpenApp = { onStepChange(ActionStep.App) },
                onPhoneCall = { onStepChange(ActionStep.Phone) },
                onCancel = onCancel,
                meetingLinks = links.filter { it.kind.isMeeting },
                onJoin = { onPicked(AlertAction.OpenLink.of(it)) },
                onOpenLink = { onStepChange(ActionStep.Link) },
            )
        // currentPackage is null unless the current action is OpenApp, so no app is marked as
        // chosen.
        ActionStep.App ->
            AppPickerScreen(
                state = appPickerState,
                onStateChange = { appPickerState = it },
                onPicked = { app -> onPicked(AlertAction.OpenApp(app)) },
                onCancel = onCancel,
                onClear = onClear,
                currentPackage = (current as? AlertAction.OpenApp)?.app?.packageName,
                contextLine = contextLine,
            )
        // currentCall is null unless the current action is a Call.
        ActionStep.Phone ->
            ChoosePhoneSheet(
                numbers = phoneNumbers,
                current = current as? AlertAction.Call,
                contextLine = contextLine,
                numbersBelongToEvent = phoneNumbersBelongToEvent,
                onPick = { number -> onPicked(AlertAction.Call(number.number, number.name)) },
                onAdd = { onStepChange(ActionStep.AddPhone) },
                onBack = { onStepChange(ActionStep.Choose) },
                onCancel = onCancel,
            )
        ActionStep.AddPhone -> {
            PhoneCallSheet(
                current = current as? AlertAction.Call,
                onBack = { onStepChange(ActionStep.Phone) },
                onContinue = { action ->
                    val existing = phoneNumbers.firstOrNull { it.number == action.number }
                    if (existing != null) {
                        // The number must match exactly. The stored entry's name wins over the
                        // name typed on the sheet.
                        onPicked(AlertAction.Call(existing.number, existing.name))
                    } else {
                        // A number not among phoneNumbers gets a fresh id and goes to
                        // onNumberAdded, whose default picks it at once.
                        onNumberAdded(PhoneNumber(Uuid.generate(), action.number, action.name))
                    }
                },
                onCancel = onCancel,
                contextLine = contextLine,
            )
        }
        // All links are listed here, not only the meeting ones offered on the Choose sheet.
        ActionStep.Link ->
            ChooseLinkSheet(
                links = links,
                current = current as? AlertAction.OpenLink,
                contextLine = contextLine,
                linksBelongToEvent = linksBelongToEvent,
                onPick = { link -> onPicked(AlertAction.OpenLink.of(link)) },
                onAdd = { onStepChange(ActionStep.AddLink) },
                onBack = { onStepChange(ActionStep.Choose) },
                onCancel = onCancel,
            )
        // The draft is remembered inside this branch, so leaving for any other step discards it.
        ActionStep.AddLink -> {
            // A fresh draft each time this step is entered.
            var linkDraft by remember { mutableStateOf(LinkDraft()) }
            AppBottomSheet(onDismiss = onCancel, helpTopic = "screen.add-link") {
                DisableSheetKeyboardResize()
                AddLinkContent(
                    draft = linkDraft,
                    contextLine = contextLine,
                    onDraftChange = { linkDraft = it },
                    onBack = { onStepChange(ActionStep.Link) },
                    onContinue = {
                        val link = linkDraft.toLink(Uuid.generate())
                        if (link != null) {
                            // URLs are compared ignoring case, so a pasted link that differs from
                            // an existing one only in letter case reuses that existing link and
                            // its id rather than adding a duplicate.
                            val existing = links.firstOrNull {
                                it.url.equals(
                                    link.url,
                                    ignoreCase = true,
                                )
                            }
                            // Only a link not found in links reaches onLinkPasted. When toLink
                            // gives null, nothing is called and the sheet stays open.
                            if (existing != null) onPicked(AlertAction.OpenLink.of(existing))
                            else onLinkPasted(link)
                        }
                    },
                    onCancel = onCancel,
                )
            }
        }
    }
}
