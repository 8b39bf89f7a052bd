/*
 * Shows the received invites still waiting on the person, lets them answer Going or Can't Make It
 * from a row after a confirm dialog, and on a linked device lets them open an invite from a pasted
 * link. WaitingInvites holds the pure rules that filter, sort and word the invites. The first
 * WaitingInvitesScreen wires calendar state and the sharing calls into the second, which
 * recomputes the list from all() whenever revision, moved or today change. A row's answer only
 * records a pending (invite, status) pair; the dialog's Yes clears it and launches sendAnswer,
 * which clears any old problem, awaits send, then bumps revision so the list is read again, or
 * shows a message if send throws. The paste box turns its text into a fragment through
 * fragmentFrom before handing it on.
 */
package com.ralrazo.ui.screens.invite

import com.ralrazo.sharing.eventlink.EventShareLink
import com.ralrazo.sharing.eventlink.InviteTimes
import com.ralrazo.sharing.eventlink.ReceivedEvent
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.sharing.LinkedInvites
import com.ralrazo.sharing.LinkedReceived
import com.ralrazo.sharing.answerEventLink
import com.ralrazo.sharing.receivedEventLinks
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.AppConfirmDialog
import com.ralrazo.ui.components.ConfirmChoice
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import com.ralrazo.ui.screens.sharing.SharingLead
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The questions asked of received events: which wait on the person, the lines they read, and
 * the one note any of them carries. Pure: nothing here remembers, fetches or opens anything.
 */
object WaitingInvites {
    /**
     * The invites still waiting on the person, soonest first. An answer, a "taken down" and a
     * "moved on" each take an invite out; so does one that no longer stands or whose last date
     * has passed.
     */
    fun of(all: List<ReceivedEvent>, today: LocalDate): List<ReceivedEvent> = all
        .filter {
            // Reading it.event is wrapped in runCatching, so an invite whose event cannot be read
            // is dropped instead of throwing; `== true` turns that failed read's null into false.
            // The event must also carry replies and not be reported by InviteWords.noLongerStands.
            // The next filter keeps an invite whose last date is today, and the sort uses the same
            // nextDate that line shows.
            it.answer == null &&
                !it.takenDown &&
                !it.movedOn &&
                runCatching { it.event }.getOrNull()?.let { event ->
                    event.replies != null && !InviteWords.noLongerStands(event, change = null)
                } == true
        }
        .filter { lastDate(it) >= today }
        .sortedBy { nextDate(it, today) }

    /**
     * Whatever link the paste box was given, in the one shape [EventShareLink.parse] keeps:
     * the piece after the `#` when the whole link came across, the link as it stands when it
     * did not, cut at any `?`. null when what remains parses to nothing.
     */
    fun fragmentFrom(pasted: String): String? {
        // Trimming first means stray spaces or a newline around a paste do not count toward the
        // fragment.
        val wholeLink = pasted.trim()
        // substringAfter falls back to the whole text when there is no '#', so "a#b?c" and "b?c"
        // both give "b".
        val fragment = wholeLink.substringAfter('#', wholeLink).substringBefore('?').trim()
        // Anything EventShareLink.parse rejects comes back as null, which the paste box shows as a
        // problem.
        return fragment.takeIf { EventShareLink.parse(it) != null }
    }

    /** The line under the button to more invites: how many are waiting. */
    fun moreDetail(count: Int): String = if (count == 0) "Nothing waiting" else "$count waiting for your answer"

    /**
     * The line an invite wears in the list: the sender first, then the day and time it happens,
     * then, when it repeats, the shape of the repetition without its end date.
     */
    fun line(received: ReceivedEvent, today: LocalDate, reader: TimeZone = TimeZone.currentSystemDefault()): String {
        // Unlike of, this reads event directly, so it expects an invite whose event can be read.
        val event = received.event
        val who = when {
            // A blank or missing guestOf becomes "Someone's plus one"; a blank organiser name
            // becomes "From the organiser".
            InviteWords.isPlusOne(event) -> "${event.invite?.guestOf?.trim().orEmpty().ifEmpty { "Someone" }}'s plus one"
            else -> "From ${event.organiserName?.trim().orEmpty().ifEmpty { "the organiser" }}"
        }
        // When the reader's zone differs from the event's, the day and time are read in the
        // reader's zone; otherwise the event's own day and start time are shown.
        val read = InviteTimes.on(event.timing, nextDate(received, today), reader)
            ?.takeIf { InviteTimes.differs(event.timing, reader) }
        // read is non-null only when InviteTimes.on gives a time and the zones differ, so in every
        // other case the day falls back to the event's next date.
        val day = read?.start?.date ?: nextDate(received, today)
        // A time is added only when the event has one.
        val clock = read?.start?.time
            ?.let { ", ${it.hour.toString().padStart(2, '0')}:${it.minute.toString().padStart(2, '0')}" }
            ?: event.timing.startTime?.takeIf { !event.timing.allDay }?.let { ", $it" }.orEmpty()
        // The whole pattern when there is one. Its date range is left out.
        val shape = event.repeat?.inWords?.trim()
            ?.takeIf { it.isNotEmpty() && event.timing.dates.size > 1 }
            ?.let {
                // Pattern words get a "Then " lead with their first letter lowered, unless they
                // already have one; the end is then cut at " until " and trailing dots are
                // stripped, so "Every week until the end." becomes "Then every week". The shape is
                // only shown when the event has more than one date.
                when {
                    it.startsWith("Then ") -> it
                    else -> "Then ${it.take(1).lowercase()}${it.substring(1)}"
                }
            }
            ?.substringBefore(" until ")
            ?.trimEnd('.')
        // listOfNotNull drops a missing pattern, so a line has two or three parts joined by middle
        // dots, such as "From the organiser · <day>, 18:00".
        return listOfNotNull(who, "${shortDay(day)}$clock", shape).joinToString(" · ")
    }

    /**
     * The one note an open invite may carry on its face: that its date moved and the answer was
     * cleared, or, for a plus one, to whom the person's name goes.
     */
    fun note(received: ReceivedEvent): String? = when {
        // This case is checked first, so a plus-one invite whose answer was cleared shows only the
        // cleared note, never the plus-one note.
        received.answerClearedAt != null -> "The date moved, so your answer was cleared"
        InviteWords.isPlusOne(received.event) ->
            "Your name goes to ${received.event.invite?.guestOf?.trim().orEmpty().ifEmpty { "the person who sent it" }}"
        else -> null
    }

    /** Whether choosing this invite answers it here, rather than opening somebody else's card. */
    fun answersHere(received: ReceivedEvent): Boolean = !InviteWords.isPlusOne(received.event)

    /**
     * The sort in of and the day shown in line both go through this, so the list order matches the
     * days the rows show.
     */
    private fun nextDate(received: ReceivedEvent, today: LocalDate): LocalDate = InviteWords.nextDate(received.event, today)

    /** The last day an invite can still be waited on. End of time without a parseable date. */
    private fun lastDate(received: ReceivedEvent): LocalDate {
        val timing = received.event.timing
        // Every date the timing names counts, whether from the date list, the end date or the
        // start date; strings LocalDate.parse rejects are skipped.
        val ends = buildList {
            addAll(timing.dates)
            timing.endDate?.let(::add)
            timing.startDate?.let(::add)
        }.mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }
        // With no parseable date the invite is treated as never expiring, so the date filter in of
        // never removes it.
        return ends.maxOrNull() ?: LocalDate(9999, 12, 31)
    }

    /**
     * Builds "Mon 3 Mar" style text from the enum names; the day number is not padded.
     */
    private fun shortDay(date: LocalDate) = "${date.dayOfWeek.name.take(3).lowercase().replaceFirstChar { it.uppercase() }} " +
        "${date.day} ${date.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }}"
}

/**
 * Gathers the real data sources and callbacks from state and the sharing calls, then hands them to
 * the stateless screen.
 */
@Composable
fun WaitingInvitesScreen(state: CalendarState, today: LocalDate) {
    // Each new value of this change count is a remember key below, so the waiting list is filtered
    // again whenever invites move.
    val moved by LinkedInvites.changes.collectAsState()
    // Remembered once so the lambda stays the same object, yet every call reads receivedEventLinks
    // afresh.
    val all: () -> List<ReceivedEvent> = remember { { receivedEventLinks() } }

    // Keyed on state so the callback is rebuilt only when a different CalendarState arrives.
    val onOpen: (ReceivedEvent) -> Unit = remember(state) {
        { received -> state.openReceivedInvite(received.fragment) }
    }

    // Answering sends the reply and, for GOING, puts the invite on the calendar.
    val send: suspend (ReceivedEvent, String) -> Unit = remember(state) {
        { received, answer ->
            val updated = answerEventLink(received.fragment, answer, null, emptyList())
            // Only a GOING answer that came back as a non-null updated event reaches the calendar;
            // CANT_MAKE_IT just sends.
            if (answer == "GOING" && updated != null) state.putInviteOnCalendar(updated)
        }
    }

    // Only a linked device offers the paste box.
    val onPaste: ((String) -> Unit)? = if (LinkedReceived.isLinked) remember(state) {
        { fragment: String -> state.openReceivedInvite(fragment) }
    } else null

    // initiallyAsking is left at its default, so this screen never opens with the dialog already
    // up.
    WaitingInvitesScreen(
        today = today, all = all, onOpen = onOpen,
        send = send, onPaste = onPaste, moved = moved,
    )
}

/**
 * Everything this screen reads arrives as parameters; initiallyAsking, a (rid, status) pair, can
 * start it with the confirm dialog open.
 */
@Composable
fun WaitingInvitesScreen(
    today: LocalDate,
    all: () -> List<ReceivedEvent>,
    onOpen: (ReceivedEvent) -> Unit,
    send: suspend (ReceivedEvent, String) -> Unit,
    initiallyAsking: Pair<String, String>? = null,
    onPaste: ((String) -> Unit)? = null,
    moved: Int = 0,
) {
    val colors = LocalCalendarColors.current
    val scope = rememberCoroutineScope()
    // Bumped only after a send succeeds, which forces the remember below to call all() again.
    var revision by remember { mutableStateOf(0) }
    // Recomputed whenever an answer lands, invites move or the day changes.
    val waiting = remember(revision, moved, today) { WaitingInvites.of(all(), today) }
    // Matched once, at first composition, against the current list; an rid that is not waiting
    // opens no dialog.
    var asking by remember {
        mutableStateOf(
            initiallyAsking
                ?.let { (rid, status) -> waiting.find { it.rid == rid }?.let { it to status } },
        )
    }
    // Holds the send-failure message; sendAnswer clears it at the start of each attempt.
    var problem by remember { mutableStateOf<String?>(null) }

    Box(
        Modifier.fillMaxSize().background(colors.bg).verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter
    ) {
        // The max width comes before fillMaxWidth, so the column fills narrow screens but stops at
        // 720dp on wide ones.
        Column(
            Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HelpScreenTopic("screen.invites")
            ScreenHeadingWithHelp(modifier = Modifier.padding(top = 26.dp), contentAlignment = Alignment.TopCenter) {
                Text("Invites", fontSize = 28.sp)
            }
            Spacer(Modifier.height(12.dp))

            // The lead text differs with onPaste, which the first screen sets only on a linked
            // device.
            SharingLead(
                if (onPaste != null)
                    "Invites you haven't answered yet. They're the same on your " +
                        "phone and here."
                else
                    "Invites you haven't answered yet. Tap one to open it."
            )

            Spacer(Modifier.height(22.dp))

            // The paste box appears only when a paste callback was given.
            if (onPaste != null) {
                PasteInviteLink(onOpen = onPaste)
                Spacer(Modifier.height(22.dp))
            }

            // When nothing waits, the list, the problem message and the footer note are all
            // skipped.
            if (waiting.isEmpty()) {
                Text(
                    "Nothing waiting.\nWhen someone sends you an invite link, open it " +
                        "and it waits here until you answer.",
                    color = colors.muted, fontSize = 13.5.sp, fontFamily = LocalBodyFontFamily.current,
                    textAlign = TextAlign.Center, lineHeight = 21.sp,
                    modifier = Modifier.fillMaxWidth().padding(top = 18.dp)
                )
            } else {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The header counts the rows, as in "WAITING · 3".
                    Text(
                        "WAITING · " + waiting.size,
                        color = colors.muted, fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold, fontFamily = LocalBodyFontFamily.current,
                        letterSpacing = 0.9.sp,
                        modifier = Modifier.padding(start = 4.dp)
                    )
                    // onAnswer only records the pending pair; nothing is sent until the dialog's
                    // Yes.
                    waiting.forEach { received ->
                        WaitingRow(
                            received, today,
                            onOpen = { onOpen(received) },
                            onAnswer = { status -> asking = received to status },
                        )
                    }
                }

                // Shown under the list, and only while the list is not empty.
                problem?.let {
                    Text(
                        it, color = colors.danger, fontSize = 13.sp, fontFamily = LocalBodyFontFamily.current,
                        modifier = Modifier.padding(top = 10.dp)
                    )
                }

                Spacer(Modifier.height(22.dp))
                Text(
                    "An invite leaves this list once you answer it. Going puts it " +
                        "on your calendar.",
                    color = colors.muted, fontSize = 12.5.sp, fontFamily = LocalBodyFontFamily.current,
                    textAlign = TextAlign.Center, lineHeight = 18.sp,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Leaves room at the bottom so the last row can scroll clear of anything drawn over
            // the screen's lower edge.
            Spacer(Modifier.height(120.dp))
        }
    }

    // Any status other than "GOING" is worded as "Can't Make It" in the question.
    asking?.let { (received, status) ->
        val words = if (status == "GOING") "Going" else "Can't Make It"
        AppConfirmDialog(
            title = "Are You Sure?",
            text = buildAnnotatedString {
                append("You want to reply '" + words + "' to ")
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(received.event.title)
                }
            },
            choices = listOf(
                ConfirmChoice("Cancel", colors.muted) { asking = null },
                ConfirmChoice("Yes", colors.accent) {
                    // Clearing first closes the dialog at once, while the send runs in the
                    // screen's coroutine scope.
                    asking = null
                    // The answered callback bumps revision, so a sent invite drops out when the
                    // list is read again.
                    sendAnswer(scope, send, { problem = it }, { revision += 1 }, received, status)
                },
            ),
            onDismiss = { asking = null },
        )
    }
}

/**
 * One waiting invite. The whole row opens it; where [WaitingInvites.answersHere]
 * allows, Going and Can't Make It sit on the row as well.
 */
@Composable
private fun WaitingRow(
    received: ReceivedEvent,
    today: LocalDate,
    onOpen: () -> Unit,
    onAnswer: (String) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val event = received.event
    // The whole row opens the invite, with the title in its click label for accessibility
    // services.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(13.dp))
            .clickable(
                role = Role.Button, onClickLabel = "Open " + event.title,
                onClick = onOpen,
            )
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.size(34.dp).clip(CircleShape).background(eventColour(event)))
        Spacer(Modifier.width(11.dp))
        // Weight 1f gives the text column all the width left after the colour dot and spacer.
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
            Text(
                event.title, color = colors.text, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, fontFamily = bodyFont,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                WaitingInvites.line(received, today), color = colors.muted, fontSize = 11.5.sp,
                fontFamily = bodyFont, lineHeight = 16.sp, modifier = Modifier.padding(top = 2.dp)
            )
            val note = WaitingInvites.note(received)
            if (note != null) {
                // A cleared answer is the urgent case, so its note is drawn in the danger colour
                // and semibold.
                val cleared = received.answerClearedAt != null
                Text(
                    note,
                    color = if (cleared) colors.danger else colors.muted,
                    fontSize = 11.5.sp,
                    fontWeight = if (cleared) FontWeight.SemiBold else FontWeight.Normal,
                    fontFamily = bodyFont,
                    lineHeight = 16.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // Plus-one invites get no buttons here; they can only be opened.
            if (WaitingInvites.answersHere(received)) {
                Row(
                    Modifier.padding(top = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // "GOING" is the exact status the send callback and the dialog both test for.
                    QuickAnswer(
                        "Going",
                        Modifier.weight(1f),
                    ) { onAnswer("GOING") }
                    // "CANT_MAKE_IT" is passed as is; the dialog and calendar step treat it as
                    // "not GOING".
                    QuickAnswer(
                        "Can't Make It",
                        Modifier.weight(1f),
                    ) { onAnswer("CANT_MAKE_IT") }
                }
            }
        }
    }
}

/**
 * A fixed-height outlined button whose modifier carries the caller's weight so the two answers
 * share the row equally.
 */
@Composable
private fun QuickAnswer(label: String, modifier: Modifier, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    Box(
        modifier
            .height(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .border(1.5.dp, colors.border, RoundedCornerShape(9.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label, color = colors.text, fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold, fontFamily = LocalBodyFontFamily.current
        )
    }
}

/**
 * The paste box: opens the invite carried by a pasted link.
 */
@Composable
private fun PasteInviteLink(onOpen: (String) -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Held locally, so the text survives recomposition but not leaving the screen.
    var text by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf(false) }

    // Shared by the keyboard Go action and the Open button: bad text raises the problem flag and
    // stays, while a good fragment clears the box and is handed on.
    fun open() {
        val fragment = WaitingInvites.fragmentFrom(text)
        problem = fragment == null
        if (fragment != null) {
            text = ""
            onOpen(fragment)
        }
    }

    Column(
        Modifier.fillMaxWidth().widthIn(max = 560.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any edit clears the problem flag, so the red border and message go away as soon as
            // the person changes the text.
            BasicTextField(
                value = text,
                onValueChange = { text = it; problem = false },
                singleLine = true,
                textStyle = TextStyle(colors.text, 14.sp, fontFamily = bodyFont),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { open() }),
                decorationBox = { inner ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(11.dp))
                            .background(colors.surface)
                            .border(
                                1.dp, if (problem) colors.danger else colors.border,
                                RoundedCornerShape(11.dp)
                            )
                            .padding(horizontal = 13.dp, vertical = 12.dp)
                    ) {
                        // The placeholder is drawn only while the text is empty, inside the same
                        // box as the field.
                        if (text.isEmpty()) Text(
                            "Paste an invite link", color = colors.faint, fontSize = 14.sp,
                            fontFamily = bodyFont
                        )
                        inner()
                    }
                },
                modifier = Modifier.weight(1f),
            )
            Box(
                Modifier
                    .clip(RoundedCornerShape(11.dp))
                    .background(colors.accent)
                    .clickable(role = Role.Button, onClick = { open() })
                    .padding(horizontal = 18.dp, vertical = 12.dp)
            ) {
                Text(
                    "Open", color = colors.surface, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, fontFamily = bodyFont
                )
            }
        }
        // Shown only after a failed open, until the next edit or a successful open clears it.
        if (problem) Text(
            "That isn't an invite link. Copy the whole link from the message it " +
                "came in.",
            color = colors.danger, fontSize = 12.5.sp, fontFamily = bodyFont,
            modifier = Modifier.padding(top = 6.dp, start = 2.dp)
        )
    }
}

/**
 * Runs one answer in the background and reports back through the two callbacks instead of touching
 * screen state itself.
 */
private fun sendAnswer(
    scope: CoroutineScope,
    send: suspend (ReceivedEvent, String) -> Unit,
    onProblem: (String?) -> Unit,
    onAnswered: () -> Unit,
    received: ReceivedEvent,
    status: String,
) {
    scope.launch {
        // Clears any earlier failure before trying again.
        onProblem(null)
        try {
            send(received, status)
            // Reached only when send returns without throwing, so the list refreshes only after a
            // successful send.
            onAnswered()
        } catch (e: Exception) {
            // Any exception leaves the list unchanged and puts this message under it.
            onProblem("That did not send. Check the connection and try again.")
        }
    }
}
