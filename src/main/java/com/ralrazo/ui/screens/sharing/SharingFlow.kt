package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.ralrazo.link.ScannedPayload
import com.ralrazo.sharing.MemberNameChanges
import com.ralrazo.sharing.RelayRemovalChanges
import com.ralrazo.sharing.devicesCanBeLinked
import com.ralrazo.sharing.link.ScannedCode
import com.ralrazo.sharing.sharingIsUnlocked
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.storage.SharingStores
import com.ralrazo.ui.adaptive.TextButton
import com.ralrazo.ui.screens.entitlements.UpgradeToLinkScreen
import com.ralrazo.ui.screens.entitlements.UpgradeToShareScreen

import org.layeredencryption.CryptoProvider
import org.layeredencryption.platformCryptoProvider

/**
 * Runs the sharing pairing flow, showing the screen for the flow's current
 * step.
 *
 * [arriving] is a scanned code that came in from elsewhere; it is handed to
 * the flow and then reported as consumed through [onArrivalConsumed].
 */
@Composable
fun SharingFlow(
    flow: PairingFlowState,
    onLeave: () -> Unit,
    requestNearbyDevicesPermission: (onResult: (granted: Boolean) -> Unit) -> Unit = { it(true) },
    arriving: ScannedPayload? = null,
    onArrivalConsumed: () -> Unit = {},
    typeCode: Boolean = false,
    onTypeCodeConsumed: () -> Unit = {},
    onRedeemCode: () -> Unit = {},
) {
    // Ask for the nearby-devices permission once, up front.
    LaunchedEffect(Unit) {
        // The permission result is ignored, so the flow carries on whether or not it is granted.
        // The default handler reports a grant at once.
        requestNearbyDevicesPermission { }
    }

    // The relay address to warn about when it did not answer; null when there
    // is nothing to say.
    var unreachableRelay by remember { mutableStateOf<String?>(null) }

    // The relay reachability check is disabled, so this effect does nothing.
    LaunchedEffect(Unit) {
    }

    // The dialog shows only while a relay address is held. Both dismissing it and pressing OK
    // clear the address, which hides it again.
    unreachableRelay?.let { url ->
        DisableSelection {
            AlertDialog(
                onDismissRequest = { unreachableRelay = null },
                confirmButton = {
                    TextButton(onClick = { unreachableRelay = null }) {
                        Text("OK")
                    }
                },
                title = { Text("Sync server not reachable") },
                text = {
                    Text(
                        "This is a developer build, so it syncs through $url rather than the live relay \u2014 and that server did not answer.\n\nPairing and sharing will appear to work and nothing will actually travel. Deploy the debug relay, or pick a different server under Settings > Sync Server.",
                    )
                },
            )
        }
    }

    // Asked to type a code: open the scan screen with the keypad up, once, on
    // arrival.
    var startTyping by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    LaunchedEffect(typeCode) {
        if (typeCode) {
            // Set before switching to scanning so the scan screen opens with the keypad already
            // up. It stays true for as long as this composable is kept.
            startTyping = true
            flow.scanCode()
            // Reported only after the flow has moved, so the caller can reset the request. The
            // effect then reruns with false and does nothing.
            onTypeCodeConsumed()
        }
    }

    // Whether the user has asked to upgrade in order to share.
    var upgradeWanted by remember { mutableStateOf(false) }
    // Whether the user has asked to upgrade in order to link a browser.
    var linkUpgradeWanted by remember { mutableStateOf(false) }

    // A code that came in while the user was elsewhere in the app, handed to
    // the flow on arrival.
    LaunchedEffect(arriving) {
        // Keyed on the payload, so an equal payload arriving again does not run this a second
        // time.
        when (arriving) {
            is ScannedCode.LivePairing -> flow.startJoiningWith(arriving.code)
            is ScannedCode.BrowserLink ->
                if (com.ralrazo.sharing.devicesCanBeLinked()) {
                    flow.startLinkingBrowserWith(arriving.code)
                } else {
                    // The browser code is not kept here. It is still reported as consumed below,
                    // so after upgrading it has to be scanned again.
                    linkUpgradeWanted = true
                }
            is ScannedCode.BrowserUnlock -> flow.unlockBrowser(arriving)
            null -> Unit
        }
        // Clears the arrival once it has been handled.
        if (arriving != null) onArrivalConsumed()
    }

    // Checked before the share upgrade, so the link screen wins if both are wanted. Its back
    // action also leaves the flow, while the share upgrade's back action returns to the flow's own
    // screen.
    if (linkUpgradeWanted) {
        UpgradeToLinkScreen(
            onRedeemCode = { linkUpgradeWanted = false; onRedeemCode() },
            onBack = { linkUpgradeWanted = false; onLeave() },
        )
        // The early return skips every step screen below while the upgrade screen shows.
        return
    }

    if (upgradeWanted) {
        UpgradeToShareScreen(
            onRedeemCode = { upgradeWanted = false; onRedeemCode() },
            onBack = { upgradeWanted = false },
        )
        return
    }

    // Left the group: show that on its own screen.
    if (flow.leftGroup && flow.step == PairingStep.Choosing) {
        // Shown only on the choosing step, so a flow that has already moved on after leaving shows
        // its step screen instead.
        LeftGroupScreen(onShare = flow::startSharingAgain)
        return
    }

    when (flow.step) {
        PairingStep.Choosing -> SharingScreen(
            onShowInviteCode = {
                if (com.ralrazo.sharing.sharingIsUnlocked()) {
                    flow.showInviteCode()
                } else {
                    upgradeWanted = true
                }
            },
            onScanQrCode = flow::scanCode,
            onLinkBrowser = {
                if (com.ralrazo.sharing.devicesCanBeLinked()) {
                    flow.linkBrowser()
                } else {
                    linkUpgradeWanted = true
                }
            },
        )

        // With no invite code yet, the screen is handed an empty string.
        PairingStep.ShowingCode -> InviteCodeScreen(
            code = flow.inviteCode?.display.orEmpty(),
            secondsUntilNewCode = flow.secondsUntilNewCode,
            onCancel = { flow.cancel() },
            justRefreshed = flow.justRefreshed,
        )

        // Only this step gets the keypad request. Browser linking below shares the typed-code
        // handling but sends scans to the browser handler.
        PairingStep.ScanningCode -> ScanCodeScreen(
            onCodeScanned = flow::onCodeScanned,
            typedCode = flow.typedCode,
            entryState = flow.enterCodeState,
            onCodeChange = flow::onTypedCodeChange,
            onConnect = flow::connectWithTypedCode,
            startTyping = startTyping,
        )

        PairingStep.LinkingBrowser -> ScanCodeScreen(
            onCodeScanned = flow::onBrowserCodeScanned,
            typedCode = flow.typedCode,
            entryState = flow.enterCodeState,
            onCodeChange = flow::onTypedCodeChange,
            onConnect = flow::connectWithTypedCode,
            target = ScanTarget.Browser,
        )

        PairingStep.UnlockingBrowser -> BrowserUnlockScreen(
            state = flow.browserUnlock,
            onDone = onLeave,
        )

        PairingStep.CheckingSafety -> SafetyCheckScreen(
            safetyNumbers = flow.safetyNumbers,
            state = flow.safetyCheckState,
            onMatch = flow::onNumbersMatch,
            onMismatch = flow::onNumbersDoNotMatch,
            onStartAgain = flow::startAgain,
            onBackToNumbers = flow::backToNumbers,
            ownDevice = flow.linkedOwnDevice,
        )

        PairingStep.NamingPartner -> NamePartnerScreen(
            name = flow.partnerName,
            onNameChange = flow::onPartnerNameChange,
            onDone = flow::confirmPartnerName,
            joining = flow.joiningGroup,
        )

        PairingStep.NamingYourself -> OwnNameScreen(
            name = flow.ownNameDraft,
            lead = flow.ownNameLead,
            onNameChange = flow::onOwnNameChange,
            onContinue = flow::confirmOwnName,
            onNotNow = flow::skipOwnName,
        )

        PairingStep.Complete -> PairingCompleteScreen(
            partnerName = flow.partnerName,
            ownDevice = flow.linkedOwnDevice,
            onDone = onLeave,
        )

        // Sharing, and confirming a stop: either way the person sees who they
        // share with.
        PairingStep.Sharing, PairingStep.ConfirmingStop ->
            PeopleWithSameNameCheck(flow)

        PairingStep.Unavailable -> SharingUnavailableScreen(onBack = onLeave)
    }
}

/**
 * The people you share with, together with the dialog that settles people
 * who share the same name.
 */
@Composable
private fun PeopleWithSameNameCheck(flow: PairingFlowState) {
    // Read so this recomposes when the people list changes.
    flow.peopleVersion
    val people = flow.peopleSharedWith

    PeopleYouShareWithScreen(
        people = people,
        onRemove = flow::removePerson,
        onPairAnother = if (flow.canInviteSomeoneElse) flow::inviteSomeoneElse else null,
        onRenamePerson = flow::renamePerson,
        onStopSharing = flow::leaveGroup,
        inviterOffer = flow.inviterName,
        yourOffer = flow.peopleVersion.let { flow.yourself },
        onChangeMine = flow::changeOwnName,
        removedNote = flow.removedNotice,
        onPairAgain = flow::pairAgain,
    )
    // Reading the version through let ties the join order to the same recomposition trigger as the
    // people list above.
    val joinOrder = flow.peopleVersion.let { flow.joinOrder }
    SameNameDialogHost(
        people,
        joinOrder,
        { person, name -> flow.renamePerson(person, name) },
    )
}

/**
 * Remembers the pairing flow and keeps it following relay removals and
 * member name changes while it is shown.
 */
@Composable
fun rememberPairingFlow(): PairingFlowState {
    // This scope is cancelled when the composable leaves composition, which ends any work the flow
    // starts in it.
    val scope = rememberCoroutineScope()
    val flow = remember {
        // Built once inside remember. The flow, the people store and the device store all share
        // this one crypto provider.
        val cryptoProvider: CryptoProvider = platformCryptoProvider()
        val peopleStore: SharedCalendarStore = SharingStores.people(cryptoProvider)
        // The device's own identity comes from the people store, so both refer to the same keys.
        PairingFlowState(
            provider = cryptoProvider,
            deviceKeys = peopleStore.deviceKeys(),
            store = peopleStore,
            scope = scope,
            ownDevicesStore = SharingStores.ownDevices(cryptoProvider),
        )
    }
    // Releases the flow's stores when it leaves composition.
    DisposableEffect(flow) { onDispose(flow::cancel) }
    // Follows relay removals while the flow is shown.
    LaunchedEffect(flow) { com.ralrazo.sharing.RelayRemovalChanges.changes.collect { flow.refreshRelayRemoval() } }
    // Follows member name changes while the flow is shown.
    LaunchedEffect(flow) {
        // Both collectors are keyed on the remembered flow, so each starts once and is cancelled
        // when the flow leaves composition.
        com.ralrazo.sharing.MemberNameChanges.changes.collect { flow.peopleChanged() }
    }
    return flow
}
