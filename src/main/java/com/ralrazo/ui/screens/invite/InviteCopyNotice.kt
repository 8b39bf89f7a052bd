/*
 * Builds the InviteCopyLook for a received invite: a header that shows the invite and lets the
 * reader change their reply, and an optional footer notice. Tapping a different answer in Band
 * stores it in asking, which opens a confirm dialog. Choosing Yes sends the reply through onAnswer
 * in a coroutine, while sending and sendFailed track the attempt. InviteView shows the sending
 * flag, and the footer shows any failure. The footer also explains a cancelled event or a
 * cancelled single date and offers to remove it. All local state is keyed on received.rid, so it
 * resets when a different invite is shown.
 */
package com.ralrazo.ui.screens.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.InviteCalendar
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.ui.components.AppConfirmDialog
import com.ralrazo.ui.components.ConfirmChoice
import com.ralrazo.ui.components.NoticeButton
import com.ralrazo.ui.screens.base_event.InviteCopyLook

import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * initiallyAsking opens the confirm dialog at once with that answer and no name. struckDate marks
 * one cancelled date of a split invite. The default onRemoveDate is a remembered no-op, so its
 * identity stays the same across recompositions.
 */
@Composable
fun rememberInviteCopyLook(
    received: ReceivedEvent,
    today: LocalDate,
    onAnswer: suspend (String, String?) -> Unit,
    onRemove: () -> Unit,
    onChooseDates: () -> Unit,
    initiallyAsking: String? = null,
    struckDate: String? = null,
    onRemoveDate: (String) -> Unit = remember { {} },
): InviteCopyLook {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val scope = rememberCoroutineScope()

    // The answer and name waiting to be confirmed in the "Are You Sure?"
    // dialog, or null when it isn't open.
    var asking by remember(received.rid) { mutableStateOf(initiallyAsking?.let { it to null as String? }) }
    // sending is true only while onAnswer runs, and it is passed into InviteView so the band can
    // show a reply in flight.
    var sending by remember(received.rid) { mutableStateOf(false) }
    // Holds the error text from the last failed send. It is null when there is no failure, and it
    // is cleared at the start of each new attempt.
    var sendFailed by remember(received.rid) { mutableStateOf<String?>(null) }

    // Stays null when the invite was never answered.
    val answeredOn = received.answeredAt?.let { InviteWords.dateOf(it) }
    // onCalendar is fixed to InviteOnCalendar.On for this copy of the invite.
    val content = InviteView(
        event = received.event,
        today = today,
        answer = received.answer,
        answeredOn = answeredOn,
        answerDates = received.answerDates,
        takenDown = received.takenDown,
        onCalendar = InviteOnCalendar.On,
        sending = sending,
        plusOneName = received.plusOneName,
    )

    /**
     * The footer says the event is gone and what you can do.
     * A split invite uses its own words, and offers to take the date down
     * from your calendar rather than the whole thing.
     */
    val gone: Pair<String, String>? =
        if (struckDate != null) {
            // If struckDate is not an ISO date, parsing fails and the headline shows the raw
            // string instead of a long date.
            val day = runCatching { LocalDate.parse(struckDate) }.getOrNull()
            val headline =
                InviteCopy.organiser(received) + " cancelled " +
                    (day?.let(InviteWords::longDate) ?: struckDate)
            // The first part is the headline and the second is the muted explanation under it.
            headline to "The other dates stand. This one stays crossed out on your " +
                "calendar until you remove it."
        } else {
            // A null result here means no gone notice is needed for the whole event.
            InviteCopy.gone(received)
        }

    // Stays null unless there is a cancellation notice or a send error, so the look carries no
    // empty notice.
    val footer: (@Composable () -> Unit)? =
        if (gone != null || sendFailed != null) {
            {
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(13.dp))
                        .background(colors.surface)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                ) {
                    sendFailed?.let {
                        Text(
                            it, color = colors.danger, fontSize = 13.sp,
                            fontFamily = bodyFont,
                        )
                    }
                    // The cancellation text and remove button appear only for a struck date or
                    // when InviteCalendar says the event no longer stands.
                    if (gone != null &&
                        (struckDate != null || InviteCalendar.noLongerStands(received))
                    ) {
                        // The gap is added only when an error line sits above the headline.
                        if (sendFailed != null) Spacer(Modifier.height(8.dp))
                        Text(
                            gone.first, color = colors.text, fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold, fontFamily = bodyFont,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            gone.second, color = colors.muted, fontSize = 13.sp,
                            fontFamily = bodyFont,
                        )
                        NoticeButton(
                            "Remove From My Calendar",
                            null,
                            colors.danger,
                            {
                                // A struck date removes just that date; otherwise the whole invite
                                // is removed.
                                if (struckDate != null) onRemoveDate(struckDate)
                                else onRemove()
                            },
                            Modifier.fillMaxWidth().padding(top = 12.dp),
                        )
                    }
                }
            }
        } else {
            null
        }

    // theirTime drops the leading "That's " and the trailing period from the sentence InviteWords
    // builds, leaving a bare time phrase.
    return InviteCopyLook(
        organiser = InviteCopy.organiser(received),
        description = received.event.description,
        theirTime = InviteWords.theirTime(received.event)?.removePrefix("That's ")?.removeSuffix("."),
        header = {
            Band(
                content,
                { answer, name -> if (answer != received.answer) asking = answer to name },
                onChooseDates,
                dressed = false,
            )

            asking?.let { (answer, name) ->
                val message = buildAnnotatedString {
                    // The message names the answer in words, then the event title in bold.
                    append(
                        "You want to reply '${InviteWords.answerWords(answer)}' to ",
                    )
                    withStyle(
                        SpanStyle(
                            fontWeight = FontWeight.Bold,
                        ),
                    ) {
                        append(received.event.title)
                    }
                }
                // Dismissing the dialog or choosing Cancel clears asking, which closes the dialog
                // without sending anything.
                AppConfirmDialog(
                    title = "Are You Sure?",
                    text = message,
                    onDismiss = { asking = null },
                    choices =
                        listOf(
                            ConfirmChoice("Cancel", colors.muted) { asking = null },
                            ConfirmChoice("Yes", colors.accent) {
                                // The dialog closes before the send starts, so it is not shown
                                // while the reply goes out.
                                asking = null
                                // Uses the scope remembered by this composable, so the send is
                                // tied to this screen's lifetime.
                                scope.launch {
                                    sending = true
                                    // Clears any earlier error, so a retry starts with no error
                                    // shown.
                                    sendFailed = null
                                    try {
                                        onAnswer(answer, name)
                                    } catch (e: Exception) {
                                        // Any exception from onAnswer becomes this one message,
                                        // which the footer shows in the danger colour.
                                        sendFailed =
                                            "That did not send. Check the connection and try again."
                                    } finally {
                                        // Resets the flag after both success and failure, so the
                                        // band never stays in the sending state.
                                        sending = false
                                    }
                                }
                            },
                        ),
                )
            }
        },
        notice = footer,
    )
}
