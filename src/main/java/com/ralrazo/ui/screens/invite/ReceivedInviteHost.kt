/*
 * Opens a received event invite from a link fragment and lets the reader answer it, keep a copy on
 * their calendar and hand on hosted places. ReceivedInviteHost reads the link once for each
 * fragment into a ReadOutcome held in state. It then shows either the Invite view or a problem
 * page with wording chosen for that outcome. Invite builds an InviteView and wires the screen's
 * callbacks to suspend helpers that send through answerEventLink and pass the returned copy back
 * through onReceived, which replaces the host's outcome. The `sending` wrapper raises the sending
 * mark and clears the error around each answer, while hostAction only clears and sets the error
 * for place actions.
 */
package com.ralrazo.ui.screens.invite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import com.ralrazo.CalendarState
import com.ralrazo.sharing.LinkedInvites
import com.ralrazo.sharing.LinkedReceived
import com.ralrazo.sharing.eventlink.InviteCalendar
import com.ralrazo.sharing.eventlink.ReadOutcome
import com.ralrazo.sharing.eventlink.ReceivedChange
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.sharing.eventlink.SealFailure
import com.ralrazo.sharing.answerEventLink
import com.ralrazo.sharing.openEventLink
import com.ralrazo.sharing.placeEventLink
import com.ralrazo.sharing.shareText
import com.ralrazo.sharing.pollEventLinkPlaces
import com.ralrazo.sharing.receivedEventLinks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

@Composable
fun ReceivedInviteHost(state: CalendarState, fragment: String) {
    // Keyed on the fragment, so opening a different link starts again from null, which shows
    // ReceivedInviteContent until the read below finishes.
    var outcome by remember(fragment) { mutableStateOf<ReadOutcome?>(null) }
    var sending by remember(fragment) { mutableStateOf(false) }
    // Message shown when a send fails.
    var error by remember(fragment) { mutableStateOf<String?>(null) }
    // Remembered without a key, so the date is fixed when the page first composes and does not
    // roll over if the page stays open past midnight.
    val today = remember {
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    }

    // Runs once for each fragment: it stores the outcome first so the page can render, then does
    // the side effects that belong to that case.
    LaunchedEffect(fragment) {
        val read = openEventLink(fragment)
        outcome = read
        when (read) {
            is ReadOutcome.Opened -> {
                // The invite is put on the calendar only when the read copy already carries a
                // calendar event id.
                if (read.received.calendarEventId != null) state.putInviteOnCalendar(read.received)
                // A notice is shown only when seenOnPage returns one for this copy and change.
                InviteChangeNotice.seenOnPage(read.received, read.change)?.let { notice ->
                    withContext(Dispatchers.Default) { showNotice(notice) }
                }
                // Poll again only when some place is hosted.
                if (read.received.places.values.any { it.hostKey != null }) {
                    // A successful poll replaces the shown copy but keeps the change from the
                    // first read; a null result leaves the first read on screen.
                    pollEventLinkPlaces(fragment)?.let { later ->
                        outcome = ReadOutcome.Opened(later, read.change)
                    }
                }
            }
            is ReadOutcome.TakenDown -> {
                // A taken-down copy is kept as the last copy only when it has a calendar event and
                // InviteCalendar.noLongerStands says false.
                read.kept?.let { kept ->
                    if (kept.calendarEventId != null && !InviteCalendar.noLongerStands(kept)) {
                        state.keepInviteAsLastCopy(kept.rid)
                    }
                }
            }
            else -> Unit // offline and the failure cases have their own wording below
        }
    }

    // Re-reads the stored copy whenever linked invites change, so the page follows edits made elsewhere.
    val silentChanges by LinkedInvites.changes.collectAsState()
    // Restarts on every emission of LinkedInvites.changes and does nothing unless a linked service
    // is present and an Opened outcome is shown.
    LaunchedEffect(silentChanges) {
        if (!LinkedReceived.isLinked) return@LaunchedEffect
        val shown = outcome as? ReadOutcome.Opened ?: return@LaunchedEffect
        // The stored copy is matched by rid; the outcome is replaced only when it differs, so an
        // equal copy does not reassign the state.
        val current = receivedEventLinks().firstOrNull { it.rid == shown.received.rid }
            ?: return@LaunchedEffect
        if (current != shown.received) {
            outcome = ReadOutcome.Opened(current, shown.change)
        }
    }

    val onClose: () -> Unit = { state.closeReceivedInvite() }
    when (val read = outcome) {
        null -> ReceivedInviteContent()
        is ReadOutcome.Opened -> Invite(
            state = state,
            fragment = fragment,
            received = read.received,
            change = read.change,
            taken = false,
            today = today,
            sending = sending,
            error = error,
            onSending = { sending = it },
            onError = { error = it },
            onReceived = { outcome = ReadOutcome.Opened(it, read.change) },
        )
        is ReadOutcome.TakenDown -> {
            val kept = read.kept
            // A taken-down event with a kept copy is shown read-only: its send, error and received
            // callbacks are no-ops.
            if (kept != null) Invite(
                state = state, fragment = fragment, received = kept, change = null,
                taken = true, today = today, sending = sending, error = error,
                onSending = { }, onError = { }, onReceived = { },
            ) else InviteProblem(
                headline = "This Event Has Been Taken Down",
                explanation = "The organiser has stopped sharing it, or it ended more than a month ago. Anything you already added to your own calendar stays there.",
                onBack = onClose,
            )
        }
        is ReadOutcome.Offline -> {
            val held = read.held
            // An offline held copy shows the connection message as its error unless a send error
            // is already set; a successful send turns the outcome into Opened with no change.
            if (held != null) Invite(
                state = state, fragment = fragment, received = held, change = null,
                taken = held.takenDown, today = today, sending = sending,
                error = error ?: "Showing the copy you already had. The server could not be reached to check for changes.",
                onSending = { sending = it },
                onError = { error = it }, onReceived = { outcome = ReadOutcome.Opened(it, null) },
            ) else InviteProblem(
                headline = "The Event Could Not Be Fetched",
                explanation = "Your phone could not reach the server that holds it. Check the connection and try again.",
                onBack = onClose,
            )
        }
        ReadOutcome.MissingKey -> InviteProblem(
            headline = "This Link Is Missing Its Key",
            explanation = "The part after the # unlocks the event, and some of it did not make it here. Ask whoever sent it to share it again.",
            onBack = onClose,
        )
        is ReadOutcome.MovedOn -> InviteProblem(
            headline = "This Invite Has Moved On",
            explanation = "The place it held has been given to someone else, so there is nothing here to use. If that is a surprise, ask the person who sent it to you.",
            onBack = onClose,
        )
        is ReadOutcome.CannotOpen -> {
            // Two SealFailure values get their own wording; every other failure falls to the
            // key-mismatch message.
            val (headline, explanation) = when (read.failure) {
                SealFailure.NOT_THE_ORGANISER -> "This Is Not The Event The Link Names" to "What the server holds was not sealed by the person this link came from. Ask whoever sent it to share it again."
                SealFailure.BAD_SIGNATURE -> "This Event Has Been Tampered With" to "The event's signature does not match its contents, so it is not shown. Ask whoever sent it to share it again."
                else -> "This Link Does Not Open The Event" to "The key in the link does not match what was published. Ask whoever sent it to share it again."
            }
            InviteProblem(headline = headline, explanation = explanation, onBack = onClose)
        }
    }
}

/**
 * Renders one received invite and turns the screen's actions into sends whose results return
 * through onReceived.
 */
@Composable
private fun Invite(
    state: CalendarState,
    fragment: String,
    received: ReceivedEvent,
    change: ReceivedChange?,
    taken: Boolean,
    today: LocalDate,
    sending: Boolean,
    error: String?,
    onSending: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onReceived: (ReceivedEvent) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    var choosingDates by remember { mutableStateOf(false) }

    // Ticks once a minute so the phone-in-touch wording stays current.
    var minute by remember { mutableStateOf(0) }
    // The loop only stops when Invite leaves composition and the effect is cancelled.
    LaunchedEffect(Unit) {
        while (true) { delay(60_000); minute++ }
    }
    // Null when no link exists; otherwise recomputed whenever the copy changes or the minute
    // counter ticks.
    val phoneInTouch = LinkedReceived.link?.let { link ->
        remember(received, minute) {
            InviteWords.phoneInTouch(seenAtMillis = link.phoneSeenAt(), nowMillis = Clock.System.now().toEpochMilliseconds())
        }
    }
    val view = InviteView(
        event = received.event,
        today = today,
        answer = received.answer,
        answeredOn = received.answeredAt?.let { InviteWords.dateOf(it) },
        answerDates = received.answerDates,
        change = change,
        takenDown = taken,
        onCalendar = when {
            // A pending request wins over the stored id: calendarAsked true shows Adding and false
            // shows Removing even if an id is set; only a null request falls back to whether
            // calendarEventId is present.
            received.calendarAsked == true -> InviteOnCalendar.Adding
            received.calendarAsked == false -> InviteOnCalendar.Removing
            received.calendarEventId != null -> InviteOnCalendar.On
            else -> InviteOnCalendar.NotOn
        },
        sending = sending,
        error = error,
        places = received.places,
        tellOrganiser = received.tellOrganiser,
        plusOneName = received.plusOneName,
        onComputer = LinkedReceived.isLinked,
        phoneInTouch = phoneInTouch,
        struckDates = received.struckDates,
    )

    // Share and copy launch directly, while the other three place actions go through hostAction so
    // a failure shows the error line.
    val places = PlaceActions(
        onShare = { slot -> scope.launch { placeEventLink(fragment, slot)?.let { shareText(received.event.title, it) } } },
        onCopy = { slot -> scope.launch { copyPlaceLinkAndNotify(fragment, slot, received, onReceived, clipboard) } },
        onTellOrganiser = { slot -> hostAction(scope, onError, onReceived) { tellOrganiserAboutPlace(fragment, slot) } },
        onSendToSomeoneElse = { slot -> hostAction(scope, onError, onReceived) { sendPlaceToSomeoneElseLink(fragment, slot) } },
        onTellAutomatically = { on -> hostAction(scope, onError, onReceived) { setTellsOrganiserAndPollPlace(fragment, on) } },
    )

    if (choosingDates) InviteDatesSheet(
        event = received.event,
        answer = received.answer,
        answerDates = received.answerDates,
        eventColour = eventColour(received.event),
        today = today,
        eventsFor = { month -> state.repository.getEvents(month) },
        onDismiss = { choosingDates = false },
        onDone = { picked, dates ->
            choosingDates = false
            scope.launch {
                // The sheet closes before the send starts, so the sending mark shows on the main
                // screen.
                sendAnswer(onSending, onError, fragment, picked, dates, state, onReceived, received)
            }
        },
    )

    ReceivedInviteScreen(
        view = view,
        onSend = { picked, name ->
            scope.launch { sendName(onSending, onError, fragment, picked, name, state, onReceived, received) }
        },
        onPutOnCalendar = {
            state.putInviteOnCalendar(received)
            if (LinkedReceived.isLinked) {
                // With a linked service the copy only records the request; onCalendarHere would
                // return it unchanged there.
                onReceived(received.copy(calendarAsked = true))
            } else {
                onReceived(onCalendarHere(received))
            }
        },
        onTakeOffCalendar = {
            if (received.answer == "GOING" &&
                received.event.replies != null &&
                !taken
            ) {
                // A Going answer on an event with replies first sends Can't Make It, and the
                // calendar copy is removed only after that send succeeds.
                scope.launch { sendReplies(onSending, fragment, state, onReceived, onError) }
            } else {
                state.takeInviteOffCalendar(received.rid)
                // When linked and other copies exist, calendarAsked false marks the removal as
                // pending; otherwise the request is cleared to null.
                val hearingNothing = LinkedReceived.isLinked && received.copyEventIds.isNotEmpty()
                onReceived(received.copy(calendarEventId = null, calendarAsked = if (hearingNothing) false else null))
            }
        },
        places = places,
        onChooseDates = { choosingDates = true },
        onBack = { state.closeReceivedInvite() },
        onDismissStruck = { date -> state.removeCancelledDate(received.rid, date); onReceived(received.copy(struckDates = received.struckDates - date)) },
    )
}

/** Marks the invite as on this device's calendar, unless a linked service decides instead. */
internal fun onCalendarHere(received: ReceivedEvent): ReceivedEvent =
    if (LinkedReceived.isLinked) received
    else received.copy(calendarEventId = com.ralrazo.sharing.eventlink.InviteCalendar.sourceId(received.rid))


/** Runs a host action and passes on the copy it returns, or shows an error line when it fails. */
private fun hostAction(
    scope: CoroutineScope,
    onError: (String?) -> Unit,
    onReceived: (ReceivedEvent) -> Unit,
    block: suspend () -> ReceivedEvent?,
) {
    // Each action runs in its own coroutine and clears any earlier error before it starts.
    scope.launch {
        onError(null)
        // A null result leaves the shown copy as it is. Cancellation is rethrown so that leaving
        // the page is not reported as a failed send.
        try { block()?.let(onReceived) }
        catch (e: kotlinx.coroutines.CancellationException) { throw e }
        catch (_: Exception) { onError("That did not send. Check the connection and try again.") }
    }
}

/** The answer picked in the dates sheet, sent with its dates; a copy on the calendar follows it. */
private suspend fun sendAnswer(
    onSending: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    fragment: String,
    picked: String,
    dates: List<String>,
    state: CalendarState,
    onReceived: (ReceivedEvent) -> Unit,
    received: ReceivedEvent,
) = sending(onSending, onError) {
    // The plus-one name already on the copy is sent again together with the dates picked in the
    // sheet.
    answerEventLink(fragment, picked, received.plusOneName, dates)?.let { sent ->
        if (sent.calendarEventId != null) state.putInviteOnCalendar(sent)
        onReceived(sent)
    }
}

/**
 * An answer from the band, with the name a plus one gives. The dates picked before still stand
 * while the answer stays the same; a new answer starts without exceptions.
 */
private suspend fun sendName(
    onSending: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    fragment: String,
    picked: String,
    name: String?,
    state: CalendarState,
    onReceived: (ReceivedEvent) -> Unit,
    received: ReceivedEvent,
) = sending(onSending, onError) {
    // For example, with answer GOING and dates [a, b], picking GOING again sends [a, b], while
    // picking any other answer sends an empty list.
    val dates = if (picked == received.answer) received.answerDates else emptyList()
    // A null name from the screen keeps the plus-one name already on the copy.
    answerEventLink(fragment, picked, name ?: received.plusOneName, dates)?.let { sent ->
        if (sent.calendarEventId != null) state.putInviteOnCalendar(sent)
        onReceived(sent)
    }
}

/**
 * Taking a Going invite off the calendar tells the organiser: the reply turns to Can't Make It,
 * then the copy comes off.
 */
private suspend fun sendReplies(
    onSending: (Boolean) -> Unit,
    fragment: String,
    state: CalendarState,
    onReceived: (ReceivedEvent) -> Unit,
    onError: (String?) -> Unit,
) = sending(onSending, onError) {
    // The reply is sent with no name and no dates. Only on success is the calendar entry removed
    // and both calendarEventId and calendarAsked cleared.
    answerEventLink(fragment, "CANT_MAKE_IT", null, emptyList())?.let { sent ->
        state.takeInviteOffCalendar(sent.rid)
        onReceived(sent.copy(calendarEventId = null, calendarAsked = null))
    }
}

/** Runs one send with the sending mark up, showing the error line when it fails. */
private suspend fun sending(onSending: (Boolean) -> Unit, onError: (String?) -> Unit, block: suspend () -> Unit) {
    // The mark goes up and the old error is cleared before the block runs. The finally block
    // lowers the mark on success, failure and cancellation alike.
    onSending(true)
    onError(null)
    try { block() }
    catch (e: kotlinx.coroutines.CancellationException) { throw e }
    catch (_: Exception) { onError("That did not send. Check the connection and try again.") }
    finally { onSending(false) }
}
