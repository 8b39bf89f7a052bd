package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.entitlements.AppTier
import com.ralrazo.sharing.CeremonyTrace
import com.ralrazo.sharing.memberNumbered
import com.ralrazo.sharing.noteDeviceUnlocked
import com.ralrazo.sharing.rethrowIfCancelled
import com.ralrazo.sharing.sharingGroupMembers
import com.ralrazo.sharing.stopSharing
import com.ralrazo.sharing.syncAfterPairing
import com.ralrazo.sharing.RelayRemovalChanges
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.link.ScannedCode
import com.ralrazo.sharing.relay.HandshakeIntermediary
import com.ralrazo.sharing.relay.LinkRendezvous
import com.ralrazo.sharing.relay.PairingLogMailbox
import com.ralrazo.sharing.relay.RelayChannelException
import com.ralrazo.sharing.relay.RelayChannelTimeout
import com.ralrazo.sharing.relay.RelayCodeRejected
import com.ralrazo.sharing.relay.RelayFrameChannel
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.sharing.storage.RelayRemoval
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.sync.DeviceIds
import com.ralrazo.sharing.sync.InstallIds
import com.ralrazo.sharing.sync.SharingTrace
import com.ralrazo.sharing.webunlock.UnlockRequest
import com.ralrazo.sharing.webunlock.WebUnlock
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.layeredencryption.CryptoProvider
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.membership.MembershipVerification
import org.layeredencryption.pairing.ContextId
import org.layeredencryption.pairing.ExistingCalendar
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.pairing.PairingFerry

/**
 * A const val, so it must stay a compile-time literal.
 */
const val LARGEST_LOG_SENT_WHOLE = 322176

/**
 * Holds the state of the pairing screens and runs the pairing ceremonies
 * behind them. A screen renders what it is given and calls back in; it does
 * not decide what a failure means.
 *
 * The ceremony itself is [runCeremony], the one path inviting, joining and
 * linking a browser all take. Every failure is told to the developer log
 * through a [CeremonyTrace].
 */
class PairingFlowState(
    internal val provider: CryptoProvider,
    /**
     * This install's identity: it names this install's own member id, and
     * founds a new calendar's membership log when there is none to invite into.
     */
    internal val deviceKeys: DeviceKeys,
    internal val store: SharedCalendarStore,
    private val scope: CoroutineScope,
    /**
     * Where this install meets a relay for a rendezvous, or null when this
     * build cannot reach one. A test passes one in to supply a fake relay.
     */
    private val letterboxOf: (relayBaseUrl: String, rendezvous: String) -> HandshakeIntermediary?
        = PlatformHandshakeFunction,
    /**
     * The store a browser's pairing is written to, kept apart from the
     * group's members; a browser's unlock key is read from here too.
     */
    internal val ownDevicesStore: SharedCalendarStore = store,
    /** Makes the mailbox a pairing's log is exchanged through, given the calendar's id. */
    internal val mailboxOf: (calendarId: String) -> PairingLogMailbox =
        { PairingLogMailbox(provider, it) },
    /** Whether this install asks for its own name before its first invite or join. */
    private val asksOwnName: Boolean = false,
) {

    // Persists the default only for an install that is unpaired and has no server, so a paired
    // install's choice is never overwritten here.
    init {
        // A fresh install that has never chosen a sync server starts on the default one.
        if (!store.isPaired() && store.relayBaseUrl == null) {
            store.relayBaseUrl = SyncServerChoice.defaultRelayUrl()
            SharingLog.d("Sync server: defaulting a fresh install to ${SyncServerChoice.defaultRelayUrl()}")
        }
    }

    // ---- Observable state. One field per thing a screen paints. -----------

    /** The screen the user is on. */
    var step: PairingStep by mutableStateOf(openingStep())
        private set

    /** The code being shown to a joining partner. Null until the invite is drawn. */
    var inviteCode: PairingCode? by mutableStateOf(null)
        private set

    /**
     * Seconds until the shown code is replaced by a fresh one. Only the state
     * restarts the timer, and only the state cancels it, so a view can go away
     * and come back without a timer left behind or a second one started.
     */
    var secondsUntilNewCode: Int? by mutableStateOf(CODE_LIFETIME_SECONDS)
        private set

    /** The shown code replaced one that expired unused. */
    var justRefreshed: Boolean by mutableStateOf(false)
        private set

    /** What is typed into the join screen's field. Seeded empty with the field. */
    var typedCode: String by mutableStateOf("")
        private set

    /** Whether the join screen is editing, or waiting on the relay. */
    var enterCodeState: EnterCodeState by mutableStateOf(EnterCodeState.Editing)
        private set

    /** The numbers both devices displayed, once the ceremony reaches that point. */
    var safetyNumbers: String by mutableStateOf("")
        private set

    /** Where the user is in confirming the numbers above. */
    var safetyCheckState: SafetyCheckState by mutableStateOf(SafetyCheckState.Comparing)
        private set

    /** The name being given to the partner, seeded from the store. */
    var partnerName: String by mutableStateOf(store.partnerName ?: "")
        private set

    /**
     * True when the pairing now running links one of the user's own devices,
     * a browser, rather than a member. Decided when the ceremony starts.
     */
    var linkedOwnDevice: Boolean by mutableStateOf(false)
        private set

    /**
     * What is being typed when this install is asked for its own name. Held
     * here rather than in the screen, because it decides what the confirm
     * button does.
     */
    var ownNameDraft: String by mutableStateOf("")
        private set

    /**
     * What the asking for a name says it is for: the name is asked in more
     * than one situation, and only the reason differs between them.
     */
    var ownNameLead: String by mutableStateOf(EVERYONE_SEES_IT)
        private set

    /** How unlocking a browser is going. */
    var browserUnlock: BrowserUnlockState by mutableStateOf(BrowserUnlockState.Working)
        private set

    /** The group this install is joining while its inviter is being named. Null otherwise. */
    var joiningGroup: JoiningGroup? by mutableStateOf(null)
        private set

    /** True after the user leaves the group and before they choose to share again. */
    var leftGroup: Boolean by mutableStateOf(false)
        private set

    /**
     * Bumped whenever this install's people change underneath a screen that is
     * already showing them: someone was renamed, or a name was set. A screen
     * reads it to notice.
     */
    var peopleVersion: Int by mutableStateOf(0)
        private set

    /** The removed-phone beat on screen, if this install is the removed one. */
    var relayRemoval: RelayRemoval? by mutableStateOf(store.relayRemoval())
        private set

    // One job at a time for inviting, joining, linking and unlocking; the in-flight check on it is
    // what turns away repeat requests.
    private var ceremony: Job? = null

    private var countdown: Job? = null

    /** Whether the running ceremony is linking a browser, so its steps are traced. */
    @Volatile
    private var tracingBrowserLink = false

    // ---- Derived, read fresh wherever a screen asks for it. ---------------

    /** This install, as the people list shows it: its own name and its joining number. */
    val yourself: Yourself
        get() {
            // When the key cannot be read, indexOf(null) gives -1 and the number becomes 0. With
            // join order [a, b, c] and this install b, the number is 2.
            val key = runCatching { deviceKeys.identity.signingPublicKey.toHexString() }.getOrNull()
            return Yourself(
                name = store.ownName,
                // The place in the joining order, counted from one; zero when
                // this install is not in it.
                number = store.joinOrder().indexOf(key) + 1,
            )
        }

    /**
     * The joining order the people rows are looked up by. Read fresh from the
     * store wherever a row is asked for its number.
     */
    val joinOrder: List<String>
        get() = store.joinOrder()

    /** Whether adding the person being invited keeps this calendar within its member cap. */
    val canInviteSomeoneElse: Boolean
        get() = withinMemberLimit(store.membershipLog(), 1)

    /** The screen to show for this state, decided. */
    private fun openingStep(): PairingStep = when {
        // This build cannot reach a relay, so it has nothing to pair over,
        // whether or not anything is paired.
        letterboxOf(relayBaseUrl(), PROBE_RENDEZVOUS) == null -> PairingStep.Unavailable
        // The relay probe is tested first, so a paired install on a build with no relay still
        // opens on Unavailable.
        store.isPaired() -> PairingStep.Sharing
        else -> PairingStep.Choosing
    }

    // ---- Invite capability ------------------------------------------------

    /** Shows an invite code, asking for this install's own name first when it has not been asked yet. */
    fun showInviteCode() {
        if (needsOwnName()) {
            // The invite does not draw until the name is settled.
            askOwnName(lead = EVERYONE_SEES_IT, then = ::beginInviting)
            return
        }
        beginInviting()
    }

    private fun beginInviting() {
        SharingLog.d("Inviting: starting")
        step = PairingStep.ShowingCode
        startInviting()
    }

    // ---- Own name ---------------------------------------------------------

    /** Whether this install is still to be asked for its own name. */
    private fun needsOwnName(): Boolean = asksOwnName && !store.ownNameAsked

    private fun askOwnName(lead: String, then: () -> Unit) {
        // Seeded from the stored name, so changing it starts from the current one.
        ownNameDraft = store.ownName ?: ""
        ownNameLead = lead
        afterNamingYourself = then
        step = PairingStep.NamingYourself
    }

    fun onOwnNameChange(value: String) {
        ownNameDraft = sanitisePartnerName(value)
    }

    /** Asks again for this install's own name, to change it. */
    fun changeOwnName() {
        askOwnName(lead = EVERYONE_SEES_IT) { step = PairingStep.Sharing }
    }

    fun confirmOwnName() {
        val name = ownNameDraft.trim()
        // Marked as asked even when the name is blank, so confirming an empty field is not asked
        // again.
        store.ownNameAsked = true
        if (name.isNotEmpty()) {
            // The name is settled here; carrying it further runs in the
            // background, independent of what this screen does next.
            store.ownName = name
            scope.launch(Dispatchers.Default) { com.ralrazo.ui.screens.sharing.confirmOwnName(name) }
        }
        // Bumped even when no name was stored, so a screen showing people rereads them either way.
        peopleVersion += 1
        afterNamingYourself()
    }

    fun skipOwnName() {
        // "Maybe later" is a decision too: the question is asked once.
        store.ownNameAsked = true
        afterNamingYourself()
    }

    /** Where the asking for a name leads, set where it is asked. */
    private var afterNamingYourself: () -> Unit = {}

    /**
     * Completes a ceremony that has delivered what it came for. An install
     * that has not named itself yet is asked for its name here first.
     */
    private fun finishPairing(lead: String) {
        if (needsOwnName()) {
            askOwnName(lead) { step = PairingStep.Complete }
        } else {
            step = PairingStep.Complete
        }
    }

    /** Opens the scanner. */
    fun scanCode() {
        step = PairingStep.ScanningCode
    }

    /** The start of linking a web browser: a code is read off its page. */
    fun linkBrowser() {
        typedCode = ""
        enterCodeState = EnterCodeState.Editing
        step = PairingStep.LinkingBrowser
    }

    /** A code read off a page already open in a browser. */
    fun onBrowserCodeScanned(scanned: String) {
        // A scanner keeps reading the same QR code every frame until it
        // leaves composition.
        if (ceremonyInFlight()) return
        // A scan that is not a pairing code is dropped without a message, since the scanner will
        // read again.
        val code = runCatching { PairingCode.of(scanned) }.getOrNull() ?: return
        startLinkingBrowserWith(code)
    }

    /** Links a browser with a code that came from outside the screen. */
    fun startLinkingBrowserWith(code: PairingCode) {
        if (ceremonyInFlight()) return
        typedCode = code.display
        enterCodeState = EnterCodeState.Connecting
        step = PairingStep.LinkingBrowser
        startLinkingBrowser(code)
    }

    // ---- Joiner side ------------------------------------------------------

    /** Joins with a code that came from outside the screen. */
    fun startJoiningWith(code: PairingCode) {
        if (ceremonyInFlight()) return
        typedCode = code.display
        enterCodeState = EnterCodeState.Connecting
        step = PairingStep.ScanningCode
        startJoining(code)
    }

    private fun startInviting() {
        if (ceremonyInFlight()) {
            SharingLog.d("Inviting: already running, ignoring the repeat request")
            return
        }
        // The cap is checked before anything is drawn or sent; when refused, the user is returned
        // to the sharing screen.
        if (!canInviteSomeoneElse) {
            SharingLog.w("Inviting: refused, this calendar already has ${MAX_MEMBERS} people in it (Multi_Person_Sharing.md)")
            step = PairingStep.Sharing
            return
        }
        linkedOwnDevice = false
        // Each pass of the loop draws a new code and runs a whole ceremony; only success or a
        // non-timeout failure ends it.
        ceremony = scope.launch(Dispatchers.Default) {
            while (true) {
                val code = PairingCode.generate(provider)
                inviteCode = code
                restartCountdown()
                val trace = CeremonyTrace("Inviting")
                val outcome = runCeremony(code, RelayFrameChannel.Role.INVITER, trace) { channel ->
                    runInviterHandshake(trace, code, channel)
                }
                rethrowIfCancelled(outcome, trace) // Leaving the screen ends this, wherever it was stuck.
                val paired = outcome.getOrNull()
                if (paired != null) {
                    trace.succeeded()
                    onCeremonySucceeded(paired)
                    return@launch
                }
                val failure = outcome.exceptionOrNull()
                // A timeout rotates the code: the loop draws a fresh one and restarts the
                // countdown, instead of reporting a failure.
                if (failure is RelayChannelTimeout) {
                    trace.gaveUp("nobody joined before the code expired, rotating it")
                    // The code expired unused: show a fresh one in silence.
                    justRefreshed = true
                    continue
                }
                // The joiner's screen is the one that shows the failure: this
                // side only tells the log, once, and stops.
                trace.failed(failure)
                trace.told("(nothing: the invite screen stops trying, and shows no error)", failure)
                return@launch
            }
        }
    }

    /**
     * The ceremony every role runs once the role is given. [ceremony] is the
     * side's own work on the channel; [afterSuccess] runs on the still-open
     * letterbox once it has succeeded. Every throw is turned into a [Result].
     *
     * After a failure, what this side left on the relay is swept, even while
     * the caller is being cancelled.
     */
    private suspend fun runCeremony(
        code: PairingCode,
        role: RelayFrameChannel.Role,
        trace: CeremonyTrace,
        isBrowser: Boolean = false,
        // Runs on the still-open letterbox once the ceremony has succeeded.
        afterSuccess: suspend (HandshakeIntermediary, rendezvous: String, PairingFerry.PairingResult) -> Unit = { _, _, _ -> },
        ceremony: suspend (RelayFrameChannel) -> PairingFerry.PairingResult,
    ): Result<PendingPairing> {
        // When no rendezvous can be derived, nothing has been put on the relay yet, so this
        // returns before the sweep with nothing to clear.
        val rendezvous = LinkRendezvous.forCode(provider, code.canonical)
            ?: return Result.failure(RelayChannelException("'${code.display}' is not a pairing code"))
        val intermediary = letterboxOf(relayBaseUrl(), rendezvous)
            ?: return Result.failure(RelayChannelException("this platform cannot reach a relay"))
        // Where this is happening: the rendezvous names a mailbox, and the
        // mailbox is nowhere unless the relay is named too.
        trace.note("rendezvous ${rendezvous.take(8)}… via ${relayBaseUrl()}")
        val channel = RelayFrameChannel(provider, intermediary, rendezvous, code.canonical, role)
        // runCatching also catches the CancellationException of a caller that is leaving, so the
        // channel is still closed and the sweep still runs on cancellation; the caller rethrows it
        // afterwards through rethrowIfCancelled.
        val outcome = runCatching {
            val result = ceremony(channel)
            // afterSuccess runs inside the same runCatching, so a throw while handing a browser
            // its unlock key counts as a failed ceremony, and what this side left on the relay is
            // swept.
            afterSuccess(intermediary, rendezvous, result)
            PendingPairing(result, isBrowser)
        }
        channel.close()
        if (outcome.isFailure) {
            runCatching {
                // NonCancellable lets the sweep finish while the caller is being cancelled, and
                // the outer runCatching keeps a sweep that fails from replacing the ceremony's own
                // failure.
                withContext(NonCancellable) { sweepAfterFailure(channel, role) }
            }
        }
        // The letterbox is closed last, after the sweep that still talks through it, on success
        // and failure alike.
        intermediary.close()
        return outcome
    }

    /**
     * After an unsuccessful ceremony: an inviter clears its rendezvous, a
     * joiner clears the frames it left there.
     */
    private suspend fun sweepAfterFailure(
        channel: RelayFrameChannel,
        role: RelayFrameChannel.Role,
    ) = when (role) {
        RelayFrameChannel.Role.INVITER -> channel.clearRendezvous()
        RelayFrameChannel.Role.JOINER -> channel.clearOwnFrames()
    }

    private fun restartCountdown() {
        // The previous timer is cancelled first, so a restart never leaves two of them counting
        // the same field.
        countdown?.cancel()
        secondsUntilNewCode = CODE_LIFETIME_SECONDS
        countdown = scope.launch {
            // Counts 600 down to 0 once a second and then stops; a null value ends the loop.
            while ((secondsUntilNewCode ?: 0) > 0) {
                delay(1000L)
                secondsUntilNewCode = (secondsUntilNewCode ?: 1) - 1
            }
        }
    }

    /** Typing clears an error: the field is for trying again, not for reading. */
    fun onTypedCodeChange(value: String) {
        typedCode = value
        if (enterCodeState !is EnterCodeState.Editing) enterCodeState = EnterCodeState.Editing
    }

    fun connectWithTypedCode() {
        // A code that does not parse is ignored, and the field stays in Editing.
        val code = runCatching { PairingCode.of(typedCode) }.getOrNull()
        if (code == null) {
            SharingLog.w("Joining: '$typedCode' is not a valid code, ignoring")
            return
        }
        // The same typed field serves joining and linking a browser; the current step decides
        // which ceremony runs.
        if (step == PairingStep.LinkingBrowser) {
            enterCodeState = EnterCodeState.Connecting
            startLinkingBrowser(code)
            return
        }
        enterCodeState = EnterCodeState.Connecting
        startJoining(code)
    }

    /** A joining partner's QR camera has read the inviter's code. */
    fun onCodeScanned(scanned: String) {
        // The scanner keeps reading until it is told to stop, and is not
        // told until it leaves composition.
        if (ceremonyInFlight()) return
        val code = runCatching { PairingCode.of(scanned) }.getOrNull() ?: return
        typedCode = code.display
        enterCodeState = EnterCodeState.Connecting
        step = PairingStep.ScanningCode // Held on screen with its progress until Done or failure arrives.
        startJoining(code)
    }

    private var repeatJoinLogged = false

    private fun startJoining(code: PairingCode) {
        if (ceremonyInFlight()) {
            // Logged once until the next ceremony starts, because the scanner repeats the request
            // every frame.
            if (!repeatJoinLogged) {
                SharingLog.d("Joining: already running, ignoring repeat requests (the scanner re-reads the same code every frame)")
                repeatJoinLogged = true
            }
            return
        }
        linkedOwnDevice = false
        repeatJoinLogged = false
        ceremony = scope.launch(Dispatchers.Default) {
            val trace = CeremonyTrace("Joining")
            val outcome = runCeremony(code, RelayFrameChannel.Role.JOINER, trace) { channel ->
                runJoinerHandshake(trace, code, channel)
            }
            rethrowIfCancelled(outcome, trace)
            val paired = outcome.getOrNull()
            // The joiner checks the cap only after the ceremony, against the log it received,
            // which already counts this install; that is why nothing is added for the newcomer
            // here.
            if (paired != null && !withinMemberLimit(paired.log)) {
                trace.gaveUp("the calendar would hold more than ${MAX_MEMBERS} people (Multi_Person_Sharing.md)")
                trace.told("That calendar is already full.", null)
                enterCodeState = EnterCodeState.CalendarFull
                step = PairingStep.ScanningCode
                return@launch
            }
            if (paired != null) {
                trace.succeeded()
                onCeremonySucceeded(paired)
                return@launch
            }
            // Read together: a timeout with nothing sent is a code nobody is
            // waiting at, and a timeout WITH a frame sent is somebody waiting
            // that never saw ours, so the misfortunes have different advice.
            val failure = outcome.exceptionOrNull()
            // The when takes the first branch that matches, so a silence before any frame is told
            // apart from a mid-ceremony timeout, and a rejected code is tested before the broader
            // relay failure.
            enterCodeState = when {
                failure is RelayChannelTimeout && !failure.midCeremony -> {
                    // A silence before any frame: the likely reasons go to the
                    // trace, with the relay the code was looked up on.
                    trace.gaveUp(
                        "nobody was waiting at that code. The invite screen was closed, " +
                            "or its code has since been replaced, or it is on a different relay from " +
                            relayBaseUrl(),
                    )
                    trace.told("Nobody is waiting at that code.", failure)
                    EnterCodeState.NotFound
                }
                failure is RelayChannelTimeout -> undelivered(trace, failure)
                failure is RelayCodeRejected -> wrongCode(trace, failure)
                // The code was heard, but the relay failed before the link was finished.
                failure is RelayChannelException -> undelivered(trace, failure)
                else -> wrongCode(trace, failure)
            }
            step = PairingStep.ScanningCode
        }
    }

    private fun startLinkingBrowser(code: PairingCode) {
        if (ceremonyInFlight()) {
            SharingLog.d("Linking a browser: already running, ignoring the repeat request")
            return
        }
        linkedOwnDevice = true
        // Cleared at the start, so an install id left from an earlier link cannot be saved against
        // this browser.
        linkedInstallId = null
        ceremony = scope.launch(Dispatchers.Default) {
            val trace = CeremonyTrace("Linking a browser")
            // Read by the safety-number steps on other threads, hence @Volatile; set only for the
            // span of the browser ceremony.
            tracingBrowserLink = true
            SharingTrace.link("code_entered")
            // The phone takes the inviter role here even though the code came from the browser's
            // page, so a failure sweeps the whole rendezvous rather than only its own frames.
            val outcome = runCeremony(
                code, RelayFrameChannel.Role.INVITER, trace, isBrowser = true,
                afterSuccess = { intermediary, rendezvous, result ->
                    issueWebUnlockKey(intermediary, rendezvous, result)
                    linkedInstallId = collectInstallId(intermediary, rendezvous, result.masterKey)
                },
            ) { channel ->
                BrowserHandshake(trace, this@PairingFlowState, code)(channel)
            }
            tracingBrowserLink = false
            rethrowIfCancelled(outcome, trace)
            val paired = outcome.getOrNull()
            if (paired != null) {
                trace.succeeded()
                SharingTrace.link("linked")
                onCeremonySucceeded(paired)
                return@launch
            }
            val failure = outcome.exceptionOrNull()
            enterCodeState = when {
                // This screen is doing the joining, so a silence before any
                // frame most likely means the page is not there at all.
                failure is RelayChannelTimeout && !failure.midCeremony -> {
                    trace.gaveUp(
                        "nothing was waiting at that code. The page was probably closed, " +
                            "or its code has since been replaced, or it is on a different relay from " +
                            relayBaseUrl(),
                    )
                    trace.told("Nobody is waiting at that code.", failure)
                    EnterCodeState.NotFound
                }
                failure is RelayChannelTimeout -> undelivered(trace, failure)
                failure is RelayCodeRejected -> wrongCode(trace, failure)
                // The code was heard, but the relay failed before the link was finished.
                failure is RelayChannelException -> undelivered(trace, failure)
                else -> wrongCode(trace, failure)
            }
            step = PairingStep.LinkingBrowser
        }
    }

    /** The relay this install meets others at: the stored one, or the default. */
    internal fun relayBaseUrl(): String = store.relayBaseUrl ?: SyncServerChoice.defaultRelayUrl()

    /**
     * Gives the browser just linked its own unlock key: kept in
     * [ownDevicesStore], and left sealed under the ceremony's master key at
     * the rendezvous for the browser to pick up.
     */
    internal suspend fun issueWebUnlockKey(
        intermediary: HandshakeIntermediary,
        rendezvous: String,
        result: PairingFerry.PairingResult,
    ) {
        // With no one to issue to, the ceremony is not failed; the browser is linked without an
        // unlock key.
        val browser = newlyPairedMemberId(result.membershipLog)
        if (browser == null) {
            SharingLog.e("Linking a browser: the log names nobody to issue an unlock key to")
            return
        }
        val key = WebUnlock.newKey(provider)
        // The key is stored here before it is put on the relay. If the put throws, the ceremony
        // fails and is swept, but the stored key stays behind.
        ownDevicesStore.storeWebUnlockKey(browser, key)
        intermediary.put("unlock-key", WebUnlock.sealForLink(provider, result.masterKey, rendezvous, key))
        SharingLog.d("Linking a browser: unlock key issued to ${browser.take(16)}")
    }

    /**
     * Reads the install id the browser left at the rendezvous, removes it
     * there, and opens it. Null when it left none or it does not open.
     */
    internal suspend fun collectInstallId(
        intermediary: HandshakeIntermediary,
        rendezvous: String,
        masterKey: ByteArray,
    ): String? {
        // A wait that throws is treated like one that found nothing: the install id is optional
        // and linking still succeeds with null.
        val sealed = runCatching { intermediary.await("install-id", INSTALL_ID_WAIT) }.getOrNull()
        if (sealed == null) {
            SharingLog.d("Linking a browser: it left no install id")
            return null
        }
        // A failed delete is ignored; the id is still opened.
        runCatching { intermediary.delete("install-id") }
        return runCatching { InstallIds.openFromLink(provider, masterKey, rendezvous, sealed) }
            .onFailure { SharingLog.e("Linking a browser: the install id did not open", it) }
            .getOrNull()
    }

    // ---- Unlocking a linked browser ---------------------------------------

    /** Grants a browser this phone linked the key it asks for on the page that was scanned. */
    fun unlockBrowser(scan: ScannedCode.BrowserUnlock) {
        step = PairingStep.UnlockingBrowser
        browserUnlock = BrowserUnlockState.Working
        // Any ceremony still running is cancelled, because this job takes its place in [ceremony].
        ceremony?.cancel()
        ceremony = scope.launch(Dispatchers.Default) {
            // Any throw becomes NothingWaiting, whatever its cause; the cause only reaches the
            // log.
            val outcome = runCatching { grantUnlock(scan) }
            // A job that was replaced or cancelled leaves the state to whatever replaced it.
            ensureActive()
            browserUnlock = outcome
                .onFailure { SharingLog.e("Unlocking a browser failed", it) }
                .getOrDefault(BrowserUnlockState.Failed(BrowserUnlockFailure.NothingWaiting))
        }
    }

    /**
     * Waits for the browser's unlock request, checks it against what was
     * scanned, and leaves it a grant sealed to its one-time key.
     */
    private suspend fun grantUnlock(scan: ScannedCode.BrowserUnlock): BrowserUnlockState {
        // Only a device this phone marked as its own and holding an unlock key can be granted; any
        // other device id is refused as not linked.
        val member = ownDevicesStore.coDeviceIds().firstOrNull { DeviceIds.fromPublicKeyHex(it) == scan.deviceId }
        val key = member?.let { ownDevicesStore.webUnlockKey(it) }
        if (member == null || key == null) {
            SharingLog.w("Unlocking a browser: ${scan.deviceId} is not a browser this phone linked")
            return BrowserUnlockState.Failed(BrowserUnlockFailure.NotLinked)
        }
        val rendezvous = WebUnlock.sessionRendezvous(provider, scan.sessionId)
        val intermediary = letterboxOf(relayBaseUrl(), rendezvous)
            ?: return BrowserUnlockState.Failed(BrowserUnlockFailure.NothingWaiting)
        // The finally closes the letterbox on every return below, early failures included.
        try {
            val request = intermediary.await("unlock-request", UNLOCK_REQUEST_WAIT)
                ?.let { UnlockRequest.decode(it) }
                ?: return BrowserUnlockState.Failed(BrowserUnlockFailure.NothingWaiting)
            // All three must agree: the same session, the same device, and a published one-time
            // key whose commitment equals the scanned one. Otherwise no grant is left.
            if (!request.matches(scan)) {
                SharingLog.w("Unlocking a browser: the published key does not match the scanned commitment")
                return BrowserUnlockState.Failed(BrowserUnlockFailure.Mismatch)
            }
            intermediary.put("grant", WebUnlock.sealGrant(provider, request.oneTimePublicKey, scan.sessionId, key))
            SharingLog.d("Unlocking a browser: grant left for ${scan.deviceId}")
            // The grant is already on the relay, so failing to record the unlock does not fail it.
            runCatching { noteDeviceUnlocked(member) }
                .onFailure { SharingLog.w("Unlocking a browser: could not record the unlock: ${it.message}") }
            return BrowserUnlockState.Done
        } finally {
            intermediary.close()
        }
    }

    private fun UnlockRequest.matches(scan: ScannedCode.BrowserUnlock): Boolean =
        sessionId == scan.sessionId &&
            deviceId == scan.deviceId &&
            WebUnlock.commitment(provider, oneTimePublicKey) == scan.commitment

    private fun wrongCode(trace: CeremonyTrace, failure: Throwable?): EnterCodeState {
        trace.failed(failure)
        // Tries floor at zero: from 10, the first wrong code reports 9 and the tenth reports 0,
        // and later ones stay at 0.
        return EnterCodeState.WrongCode(spendAttempt().also {
            trace.told("That code did not work. $it tries left", failure)
        })
    }

    private fun undelivered(trace: CeremonyTrace, failure: Throwable?): EnterCodeState {
        trace.failed(failure)
        trace.told("That code worked, but the link could not be finished.", failure)
        return EnterCodeState.Undelivered
    }

    // Only cancel() puts this back to MAX_TRIES; neither a successful pairing nor a new code
    // resets it.
    private var triesLeft = MAX_TRIES

    private fun spendAttempt(): Int {
        triesLeft = (triesLeft - 1).coerceAtLeast(0)
        return triesLeft
    }

    // ---- Safety numbers ---------------------------------------------------

    /**
     * Called by the ceremony itself: shows the safety numbers and suspends
     * until the user has said whether they match on both screens.
     */
    internal suspend fun awaitSasDecision(sas: String): Boolean {
        SharingLog.d("Safety check: showing $sas, waiting for the human")
        if (tracingBrowserLink) SharingTrace.link("safety_shown", sas = sas)
        safetyNumbers = sas
        safetyCheckState = SafetyCheckState.Comparing
        step = PairingStep.CheckingSafety
        // The deferred is stored before suspending, so onNumbersMatch or startAgain can resume
        // this ceremony with true or false.
        return CompletableDeferred<Boolean>().also { sasDecision = it }.await()
    }

    private var sasDecision: CompletableDeferred<Boolean>? = null

    fun onNumbersMatch() {
        SharingLog.d("Safety check: confirmed as matching")
        if (tracingBrowserLink) SharingTrace.link("safety_confirmed")
        sasDecision?.complete(true)
        // Cleared after completing, so a second tap finds nothing to complete.
        sasDecision = null
    }

    fun onNumbersDoNotMatch() {
        // Confirm the mismatch before starting over.
        safetyCheckState = SafetyCheckState.ConfirmingMismatch
    }

    fun backToNumbers() {
        safetyCheckState = SafetyCheckState.Comparing
    }

    fun startAgain() {
        // The ceremony must not survive the reset.
        SharingLog.w("Safety check: rejected, aborting the ceremony")
        // Completing with false resumes the suspended ceremony with a rejection before cancel()
        // tears the job down; by the time cancel() looks, there is no deferred left.
        sasDecision?.complete(false)
        sasDecision = null
        cancel()
        step = PairingStep.Choosing
    }

    // ---- Both sides, after the numbers: name the partner ------------------

    private var pending: PendingPairing? = null

    /** Everything from a successful ceremony, held until the partner is named. */
    internal class PendingPairing(
        val masterKey: ByteArray,
        val keys: EpochKeys,
        val log: MembershipLog,
        val isBrowser: Boolean = false,
    ) {
        constructor(result: PairingFerry.PairingResult, isBrowser: Boolean = false) : this(
            masterKey = result.masterKey,
            keys = result.calendarKeys,
            log = result.membershipLog,
            isBrowser = isBrowser,
        )
    }

    /**
     * The group being joined and its inviter. [inviterOwnName] is null until
     * the inviter's own name has arrived.
     */
    data class JoiningGroup(
        val people: Int,
        val inviterKey: String,
        val inviterOwnName: String? = null,
    )

    /** This install as the people list shows it: its own name and its number in the joining order. */
    data class Yourself(
        val name: String?,
        /** Your number in the joining order. Zero when this install is not in it. */
        val number: Int,
    )

    /** The install id the browser being linked left, once collected. */
    @Volatile
    internal var linkedInstallId: String? = null

    private fun onCeremonySucceeded(paired: PendingPairing) {
        pending = paired
        // A web browser is one of the user's own devices: it is named for
        // what it is rather than asked about.
        if (paired.isBrowser) {
            // The browser's name is set and confirmed at once, so the naming screen is never shown
            // for it.
            partnerName = BROWSER_NAME
            confirmPartnerName()
            return
        }
        // Clears the name seeded from the store, so a new partner starts with an empty field.
        partnerName = ""
        // Joining an established group is named differently from a
        // two-person pairing.
        val people = groupJoinedBy(paired.log)
        if (people == null) {
            step = PairingStep.NamingPartner
            return
        }
        joinGroup(paired, people)
    }

    /**
     * The number of active members when this pairing brought this install,
     * as the newest member, into a group of more than two; null otherwise.
     */
    private fun groupJoinedBy(log: MembershipLog): Int? {
        // A join into a group counts only when the newest entry adds this install itself; an
        // invite this install sent is not a join.
        val last = log.entries.lastOrNull() ?: return null
        val own = deviceKeys.identity.signingPublicKey.toHexString()
        if (last.deviceIdentity.signingPublicKey.toHexString() != own) return null
        val valid = log.verify(provider) as? MembershipVerification.Valid ?: return null
        // Two active members is a plain two-person pairing, so it returns null; three or more
        // returns the count, for example 3.
        return valid.activeMembers?.size?.takeIf { it > 2 }
    }

    /**
     * Saves a pairing that joined an existing group, then syncs and waits for
     * the inviter's own name while the inviter is being named.
     */
    private fun joinGroup(paired: PendingPairing, people: Int) {
        // The pairing is saved with no name before the inviter is named; when the log names no new
        // member, nothing is saved and the step does not change.
        val keyHash = savePending(paired, name = null) ?: return
        val joining = JoiningGroup(people = people, inviterKey = keyHash)
        joiningGroup = joining
        step = PairingStep.NamingPartner
        scope.launch(Dispatchers.Default) {
            runCatching { syncAfterPairing() }.exceptionOrNull()?.let {
                SharingLog.e("First sync after joining failed", it)
            }
            awaitInviterOwnName(joining)
        }
    }

    /**
     * Looks for the inviter's own name once a second, for a while, and fills
     * it in if this join is still being named.
     */
    private suspend fun awaitInviterOwnName(joining: JoiningGroup) {
        repeat(INVITER_NAME_POLLS) {
            val own = sharingGroupMembers()
                .firstOrNull { it.signingKey == joining.inviterKey }
                ?.ownName
            if (own != null) {
                // The wait is dropped if the join was confirmed, cancelled or replaced by another
                // join meanwhile, so a late name never lands on another join.
                if (joiningGroup?.inviterKey != joining.inviterKey) return
                joiningGroup = joining.copy(inviterOwnName = own)
                // A name the user has already typed is kept; the inviter's own name only fills an
                // empty field.
                if (partnerName.isBlank()) partnerName = own
                return
            }
            delay(1.seconds)
        }
    }

    /**
     * Settles what this install calls the inviter: a typed name is kept as a
     * local name unless it is the inviter's own, and an empty field falls back
     * to the inviter's own name or their number.
     */
    private fun confirmInviterName(joining: JoiningGroup) {
        val entered = partnerName.trim()
        // A typed name equal to the inviter's own name is not stored as a local name, so it keeps
        // following the inviter's own name.
        if (entered.isNotEmpty() && entered != joining.inviterOwnName) {
            store.setMemberName(joining.inviterKey, entered)
        }
        partnerName = entered.ifEmpty {
            // With the inviter first in the joining order, indexOf gives 0 and the fallback reads
            // memberNumbered(1).
            joining.inviterOwnName ?: memberNumbered(store.joinOrder().indexOf(joining.inviterKey) + 1)
        }
        joiningGroup = null
        val inviterFirstName = joining.inviterOwnName?.let(::firstNameOf)
        finishPairing(
            if (inviterFirstName != null) "Everyone in $inviterFirstName's group sees this name on your events."
            else EVERYONE_SEES_IT,
        )
        scope.launch(Dispatchers.Default) { syncAfterInviterName() }
    }

    fun onPartnerNameChange(value: String) {
        partnerName = value
    }

    fun confirmPartnerName() {
        // While a group join is being named, confirming names the inviter instead of saving the
        // pending pairing, which joinGroup already saved.
        joiningGroup?.let { confirmInviterName(it); return }
        val paired = pending
        if (paired == null) {
            // The step is only reachable after onCeremonySucceeded set [pending].
            SharingLog.e("confirmPartnerName with nothing pending: the ceremony did not complete")
            return
        }
        // An empty field saves the partner as "Partner".
        val name = partnerName.trim().ifEmpty { DEFAULT_PARTNER_NAME }
        if (savePending(paired, name) == null) return
        // A browser goes straight to Complete and never triggers the own-name question that
        // finishPairing can ask.
        if (paired.isBrowser) {
            step = PairingStep.Complete
            scope.launch(Dispatchers.Default) { syncFirstAfterPairing(paired) }
            return
        }
        finishPairing(EVERYONE_SEES_IT)
        scope.launch(Dispatchers.Default) { syncFirstAfterPairing(paired) }
    }

    /**
     * Writes the pending pairing to its store and returns the new member's
     * id, or null when the log names nobody. A browser's pairing goes into
     * [ownDevicesStore].
     */
    private fun savePending(
        paired: PendingPairing,
        name: String?,
    ): String? {
        val calendarId = ContextId.forCalendar(provider, paired.log)
        val memberId = newlyPairedMemberId(paired.log)
        // Surface the identifiers that decide where this is written, and
        // their absence above all.
        SharingLog.d("Saving pairing: calendarId=$calendarId member=${memberId?.take(16)} name='${name ?: ""}'")
        // The identifiers are logged before the null return, so a missing member id still shows in
        // the log.
        val target = if (paired.isBrowser) ownDevicesStore else store
        memberId ?: return null
        target.savePairing(calendarId, paired.masterKey, paired.log, memberId, name, paired.keys)
        // A browser is one of this user's own devices, not a partner.
        if (paired.isBrowser) {
            target.markCoDevice(memberId)
            // The install id may be null when the browser left none; the link is saved either way.
            target.noteLinked(memberId, linkedInstallId)
        }
        // Clearing pending means a second confirm finds nothing and only logs an error.
        pending = null
        SharingLog.d("Pairing saved")
        AppTier.refresh()
        return memberId
    }

    /** Everyone this install shares the group with, named and shaped for the People screen, sorted by name. */
    val peopleSharedWith: List<SharedWithPerson>
        get() {
            // Only active members from a verified log are listed. With no valid log the list is
            // empty, whatever sync has received.
            val group = sharingGroupMembers().associateBy { it.signingKey }
            val order = store.joinOrder()
            val own = runCatching { deviceKeys.identity.signingPublicKey.toHexString() }.getOrNull()
            val localNames = store.memberNames()
            val lastSeen = store.memberLastSeen()
            val now = Clock.System.now().toEpochMilliseconds()
            // The membership log is the authority for who is in the group: a
            // member nobody has happened to receive from must not be invisible here.
            val active = store.membershipLog()
                ?.let { (it.verify(provider) as? MembershipVerification.Valid)?.activeMembers }
                ?.filter { it != own }
            // A browser linked by this install is one of its own devices, not a partner.
            val coDevices = store.coDeviceIds()
            val members = active ?: emptyList()
            val partners = members.filterNot { it in coDevices }
            // With a single partner, the name given when pairing still names them.
            val solePartner = partners.takeIf { it.size == 1 }
            val pausedByRemoval = relayRemoval != null
            val people = partners.map { key ->
                val named = group[key]
                // A name the user gave by hand wins, then the member's own
                // name, then the name given at pairing, then their number in
                // the joining order.
                val name = localNames[key]
                    ?: named?.ownName
                    ?: solePartner?.let { partnerName.takeIf(String::isNotBlank) }
                    ?: memberNumbered(order.indexOf(key) + 1)
                SharedWithPerson(
                    id = key,
                    name = name,
                    // A paused calendar has nothing to be caught up with.
                    syncStatus = if (pausedByRemoval) RemovedPhoneWords.rowStatus(lastSeen[key])
                    else sharingStatusText(lastSeen[key], now),
                    isActive = !pausedByRemoval && isRecentlySeen(lastSeen[key], now),
                    ownName = named?.ownName,
                    localName = localNames[key],
                    isPaused = pausedByRemoval,
                )
            }
            // Sorted ignoring case, so "ann" and "Bob" order as they read.
            return people.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        }

    /** The first name of whoever added this install to the group, if known. */
    val inviterName: String?
        get() {
            val own = runCatching {
                deviceKeys.identity.signingPublicKey.toHexString()
            }.getOrNull() ?: return null
            val inviter = store.addedBy(own) ?: return null
            return peopleSharedWith.firstOrNull { it.id == inviter }?.name?.let(::firstNameOf)
        }

    /**
     * Renames one person on this install. A blank name, or the person's own
     * name, clears the local name instead.
     */
    fun renamePerson(person: SharedWithPerson, name: String?) {
        if (!name.isNullOrBlank() && name != person.ownName) {
            store.setMemberName(person.id, name)
        } else {
            store.clearLocalName(person.id)
        }
        scope.launch(Dispatchers.Default) { renamePersonSync() }
        peopleVersion += 1
    }

    /** Tells a screen showing people that they changed elsewhere. */
    fun peopleChanged() {
        peopleVersion += 1
    }

    /**
     * Leaves the group: stops sharing, then returns to the choosing screen
     * with the left-group notice showing.
     */
    fun leaveGroup() {
        SharingLog.d("Leaving the group")
        // The screen returns to Choosing with the notice even when stopping fails; the failure
        // only reaches the log.
        scope.launch(Dispatchers.Default) {
            runCatching { stopSharing() }
                .onFailure { SharingLog.e("Leaving the group failed", it) }
            partnerName = ""
            leftGroup = true
            step = PairingStep.Choosing
        }
    }

    /** The user has asked to share again. */
    fun startSharingAgain() {
        leftGroup = false
    }

    /**
     * Re-reads the removal beat from the store: a removal arriving through
     * sync changes it without this screen being involved.
     */
    fun refreshRelayRemoval() {
        relayRemoval = store.relayRemoval()
    }

    /** What the removed-phone notice says at this instant: the people shown, and whether a rejoin was asked for. */
    val removedNotice: RemovedPhoneNotice?
        get() {
            val removal = relayRemoval ?: return null
            return RemovedPhoneNotice(
                names = peopleSharedWith.map { it.name },
                waiting = removal.rejoinRequested,
            )
        }

    /** Asks to rejoin after this phone was removed. */
    fun pairAgain() {
        // The request is written first, so the reread and the change notice both see it.
        store.requestRejoin()
        refreshRelayRemoval()
        RelayRemovalChanges.changed()
        scope.launch { com.ralrazo.ui.screens.sharing.pairAgain() }
    }

    // With no valid log this counts as one member. With a cap of 4 and 4 active members, inviting
    // (joining = 1) gives 5 > 4 and is refused.
    private fun withinMemberLimit(log: MembershipLog?, joining: Int = 0): Boolean {
        // Without a valid log this install is the only member.
        val members = log
            ?.let { (it.verify(provider) as? MembershipVerification.Valid)?.activeMembers?.size }
            ?: 1
        return members + joining <= MAX_MEMBERS
    }

    fun inviteSomeoneElse() {
        SharingLog.d("Invite someone else: adding to the existing calendar")
        showInviteCode()
    }

    /**
     * The member this pairing added: the newest entry's subject, or its
     * signer when the subject is this install itself.
     */
    private fun newlyPairedMemberId(log: MembershipLog): String? {
        val last = log.entries.lastOrNull() ?: return null
        val ownId = deviceKeys.identity.signingPublicKey.toHexString()
        val subject = last.deviceIdentity.signingPublicKey.toHexString()
        // When the newest entry adds this install, the member gained is whoever signed it, the
        // inviter; otherwise the entry's subject is the one who was added.
        return if (subject == ownId) last.signerPublicKey.toHexString() else subject
    }

    /** The calendar an invite brings someone into: the existing one, or a freshly founded one. */
    internal fun calendarToInviteInto(group: SharedCalendarStore): ExistingCalendar =
        existingCalendar(group) ?: ExistingCalendar(
            EpochKeys.founding(provider.randomBytes(MASTER_KEY_SIZE)),
            MembershipLog.found(
                provider,
                deviceKeys.identity,
                deviceKeys.signingKeyPair,
                provider.randomBytes(GENESIS_NONCE_SIZE),
            ),
        )

    // An existing calendar needs both its keys and its log; with either missing, an invite founds
    // a new calendar.
    private fun existingCalendar(group: SharedCalendarStore): ExistingCalendar? {
        val keys = group.keysForANewcomer() ?: return null
        val log = group.membershipLog() ?: return null
        return ExistingCalendar(keys, log)
    }

    fun removePerson(person: SharedWithPerson) {
        // Removing the last remaining person dissolves the calendar rather than leaving this
        // install alone in it.
        val others = peopleSharedWith.filterNot { it.id == person.id }
        if (others.isEmpty()) {
            SharingLog.d("Removing the last person: dissolving the calendar")
            confirmStopSharing()
            return
        }
        scope.launch(Dispatchers.Default) {
            removeMember(person)
            peopleChanged()
        }
    }

    fun askToStopSharing() {
        step = PairingStep.ConfirmingStop
    }

    fun keepSharing() {
        step = PairingStep.Sharing
    }

    fun confirmStopSharing() {
        scope.launch(Dispatchers.Default) {
            runCatching { stopSharing() }
                .onFailure { SharingLog.e("Stop sharing failed", it) }
            partnerName = ""
            step = PairingStep.Choosing
        }
    }

    // Everything a code attempt held is reset here, the tries left included, and the opening
    // screen is decided afresh.
    fun cancel() {
        SharingLog.d("Pairing cancelled, abandoning the ceremony")
        ceremony?.cancel()
        ceremony = null
        countdown?.cancel()
        countdown = null
        sasDecision?.complete(false)
        sasDecision = null
        inviteCode = null
        justRefreshed = false
        typedCode = ""
        triesLeft = MAX_TRIES
        joiningGroup = null
        step = openingStep()
    }

    // A finished or cancelled job reads as not in flight, so a new ceremony can start without
    // clearing the field first.
    private fun ceremonyInFlight(): Boolean = ceremony?.isActive ?: false

    private companion object {
        /**
         * 600 seconds, ten minutes, before an unused code is replaced.
         */
        const val CODE_LIFETIME_SECONDS = 600
        const val MAX_TRIES = 10
        /**
         * Thirty polls one second apart, so about thirty seconds after the first sync.
         */
        const val INVITER_NAME_POLLS = 30 // × 1 s
        const val DEFAULT_PARTNER_NAME = "Partner"
        // The default lead when asking for this install's own name.
        const val EVERYONE_SEES_IT = "Everyone you share with sees this name on your events."

        /** How long a browser's unlock request is waited for. */
        val UNLOCK_REQUEST_WAIT = 20.seconds
        val INSTALL_ID_WAIT = 10.seconds

        const val BROWSER_NAME = "Web browser"
        // Valid lowercase hex of the right width, but produced by no
        // ceremony: only used to ask whether this build can reach a relay.
        const val PROBE_RENDEZVOUS =
            "00000000000000000000000000000000000000000000000000000000000000ff"

        /**
         * 32 random bytes, 256 bits, for a freshly founded calendar's master key.
         */
        private const val MASTER_KEY_SIZE = 32
        private const val GENESIS_NONCE_SIZE = 32

        /**
         * A getter, so the cap is read from SharingLimit on each use rather than fixed when this
         * object is made.
         */
        val MAX_MEMBERS: Int
            get() = SharingLimit.maxMembers
    }
}
