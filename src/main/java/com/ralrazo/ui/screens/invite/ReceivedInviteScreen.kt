/*
 * Draws a received invite from a single InviteView snapshot. All wording comes from InviteWords
 * and every action goes out through a callback, so the only state this file holds is the plus-one
 * name typed into Band. ReceivedInviteScreen stacks the parts of the page in order: greeting,
 * title, time lines, banner, struck dates, answer band, calendar button, plus-one places and note.
 * When view.takenDown is set, the answer band, the Put On button and the places are left out. Band
 * is internal and takes dressed, so the same answer controls can appear without their card.
 * eventColour falls back to the theme accent when the hex is missing or any step of the conversion
 * yields null.
 */
package com.ralrazo.ui.screens.invite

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberHeaderFontFamily
import com.ralrazo.sharing.eventlink.PublishedEvent
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.NoticeButton
import com.ralrazo.ui.screens.base_event.share.InviteSwitch
import com.ralrazo.ui.screens.sharing.NameBox
import com.ralrazo.ui.screens.sharing.SharingPrimaryButton
import com.ralrazo.ui.screens.sharing.SharingSecondaryButton

/** The colour the organiser gave the event, or the accent when it has none that reads. */
@Composable
fun eventColour(event: PublishedEvent): Color =
    event.colorHex?.let(Colour::fromHex)?.let(::asComposeColor) ?: LocalCalendarColors.current.accent

/**
 * A received invite, opened from its link: who sent it, when it is, any change, the answer band,
 * whether it is on your calendar, and the plus-one places you can give out.
 */
@Composable
fun ReceivedInviteScreen(
    view: InviteView,
    onSend: (answer: String, name: String?) -> Unit,
    onPutOnCalendar: () -> Unit,
    onTakeOffCalendar: () -> Unit,
    places: PlaceActions,
    onChooseDates: () -> Unit,
    onBack: () -> Unit,
    onDismissStruck: (String) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val event = view.event
    // This one colour fills the greeting's initial circle, so the sender mark matches the event.
    val colour = eventColour(event)
    // The navigation-bar inset is applied outside the scroll while the background is applied
    // before it. The colour therefore fills the whole screen, and the content still scrolls clear
    // of the bar.
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 18.dp),
    ) {
        // The box is clipped to a circle before clickable, so the press ripple stays round and the
        // whole 40dp square is the target, not only the icon.
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable(onClickLabel = "Back", role = Role.Button, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.text)
        }
        Spacer(Modifier.height(8.dp))
        // greeting gives two parts, an initial and a line, or null. Null drops the whole row
        // together with its trailing spacer, so the title moves up with no gap.
        InviteWords.greeting(event)?.let { (initial, line) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(30.dp).clip(CircleShape).background(colour),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(initial, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = body)
                }
                Spacer(Modifier.width(10.dp))
                Text(line, color = colors.faint, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, fontFamily = body)
            }
            Spacer(Modifier.height(14.dp))
        }
        Text(
            event.title, color = colors.text, fontSize = 28.sp, lineHeight = 34.sp,
            fontWeight = FontWeight.Bold, fontFamily = rememberHeaderFontFamily(),
        )
        Spacer(Modifier.height(6.dp))
        // whenLine and countdown both take view.today, so relative wording is worked out from the
        // date carried in the view rather than from a clock read here.
        Text(InviteWords.whenLine(event, view.today), color = colors.text, fontSize = 15.sp, fontFamily = body)
        // listOfNotNull drops any of the three lines that InviteWords returns null for, so missing
        // lines leave no empty Text and no extra spacing.
        listOfNotNull(
            InviteWords.theirTime(event),
            InviteWords.repeatsLine(event),
            InviteWords.countdown(event, view.today),
        ).forEach { line ->
            Text(line, color = colors.muted, fontSize = 13.sp, lineHeight = 19.sp, fontFamily = body)
        }

        // The change the organiser made, or that they stopped sharing it.
        val banner = if (view.takenDown) InviteWords.takenDownBanner(event)
        else InviteWords.changeBanner(event, view.change, view.onCalendar == InviteOnCalendar.On)
        // The banner is a title and line pair. A takedown replaces any change banner. changeBanner
        // is told true only for On, so Adding and Removing count as not on the calendar.
        banner?.let { (title, line) ->
            Spacer(Modifier.height(14.dp))
            NoticeCard(title, line)
        }
        // Struck dates are kept as ISO strings. If struckDateLine returns null for one, that date
        // is skipped. The cross passes the raw ISO string back, not the displayed wording.
        view.struckDates.forEach { iso ->
            InviteWords.struckDateLine(iso)?.let { line ->
                Spacer(Modifier.height(8.dp))
                StruckDate(line) { onDismissStruck(iso) }
            }
        }

        // A taken-down invite cannot be answered, so the band is not drawn at all rather than
        // drawn disabled.
        if (!view.takenDown) {
            Spacer(Modifier.height(18.dp))
            Band(view, onSend, onChooseDates)
        }

        Spacer(Modifier.height(16.dp))
        // NotOn offers Put On only while the invite is live. On always offers Take Off, even after
        // a takedown, so the copy can still be removed. Adding and Removing show a waiting line
        // instead of a button, so there is nothing to tap again while the change is under way.
        when (view.onCalendar) {
            InviteOnCalendar.NotOn -> if (!view.takenDown) SharingSecondaryButton("Put On My Calendar", onPutOnCalendar)
            InviteOnCalendar.On -> SharingSecondaryButton("Take Off My Calendar", onTakeOffCalendar)
            InviteOnCalendar.Adding -> WaitingLine("Adding it to your calendar…")
            InviteOnCalendar.Removing -> WaitingLine("Taking it off your calendar…")
        }

        // view.places is a map, read here by size and by values. The section appears only when
        // there is at least one place and the invite is still live.
        if (view.places.isNotEmpty() && !view.takenDown) {
            Spacer(Modifier.height(22.dp))
            Places(view, places)
        }

        // A null or blank description shows no note section and no heading.
        event.description?.takeIf { it.isNotBlank() }?.let { note ->
            Spacer(Modifier.height(22.dp))
            Text(InviteWords.personalNoteTitle(event), color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = body)
            Spacer(Modifier.height(4.dp))
            Text(note, color = colors.muted, fontSize = 13.5.sp, lineHeight = 20.sp, fontFamily = body)
        }

        // The phone-in-touch line needs both conditions: running on a computer and a non-null line
        // in the view.
        if (view.onComputer) view.phoneInTouch?.let { line ->
            Spacer(Modifier.height(18.dp))
            Text(line, color = colors.faint, fontSize = 12.sp, fontFamily = body)
        }
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * The answer band: Going and Can't Make It, the name a plus one gives, a way into the dates when
 * the invite has several, and the line saying what was answered and who sees it. [dressed] sets
 * it on its own card; the copy on your calendar shows it bare.
 */
@Composable
internal fun Band(
    view: InviteView,
    onAnswer: (answer: String, name: String?) -> Unit,
    onChooseDates: () -> Unit,
    dressed: Boolean = true,
) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val event = view.event
    // A plus one says who they are; everyone else is known to the organiser already.
    val asksName = InviteWords.isPlusOne(event)
    // The draft is keyed on view.plusOneName. A new name arriving in the view resets what was
    // typed, while other recompositions keep it. A null name starts the box empty.
    var name by remember(view.plusOneName) { mutableStateOf(view.plusOneName.orEmpty()) }
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .then(
                if (dressed) Modifier.clip(shape).background(colors.surface).border(1.dp, colors.border, shape).padding(14.dp)
                else Modifier
            ),
    ) {
        if (asksName) {
            NameBox(
                value = name,
                onValueChange = { name = it.trimStart().take(40) },
                onDone = {},
                placeholder = "Your name",
                compact = true,
            )
            Spacer(Modifier.height(10.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The two answers are the raw strings "GOING" and "CANT_MAKE_IT". They are compared
            // with view.answer to decide which button is filled, and passed to answerWords for
            // both the label and the click label.
            listOf("GOING", "CANT_MAKE_IT").forEach { answer ->
                val chosen = view.answer == answer
                Box(
                    Modifier
                        .weight(1f)
                        .height(46.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(if (chosen) colors.accent else colors.surface2)
                        .clickable(
                            onClickLabel = InviteWords.answerWords(answer),
                            role = Role.Button,
                            onClick = { if (!view.sending) onAnswer(answer, name.trim().takeIf { asksName && it.isNotEmpty() }) },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        InviteWords.answerWords(answer),
                        color = if (chosen) colors.bg else colors.text,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = body,
                    )
                }
            }
        }
        // Choose Dates appears only for a repeating invite that already has an answer, so dates
        // are picked after choosing Going or Can't Make It.
        if (InviteDates.repeats(event) && view.answer != null) {
            Spacer(Modifier.height(10.dp))
            NoticeButton("Choose Dates", null, colors.accent, onChooseDates, Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(10.dp))
        // While sending, "Sending…" replaces the caption. Otherwise the caption is built from the
        // answer, when it was given, the change and the chosen dates.
        Text(
            if (view.sending) "Sending…"
            else InviteWords.caption(event, view.answer, view.answeredOn, view.change, view.answerDates),
            color = colors.muted, fontSize = 12.5.sp, lineHeight = 18.sp, fontFamily = body,
        )
        // A non-null error is shown under the caption in the danger colour; a null error adds no
        // space.
        view.error?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = colors.danger, fontSize = 12.5.sp, lineHeight = 18.sp, fontFamily = body)
        }
    }
}

/** The plus-one places: each one's link to share or copy, and who hears about it. */
@Composable
private fun Places(view: InviteView, actions: PlaceActions) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    Text("Your Plus Ones", color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = body)
    Spacer(Modifier.height(4.dp))
    Text(InviteWords.plusOnesCaption(view.places.size), color = colors.muted, fontSize = 12.5.sp, lineHeight = 18.sp, fontFamily = body)
    // Places are shown in slot order. Slots count from zero, so slot 0 is labelled "Place 1". A
    // guest name wins over the label; otherwise a non-null hostKey reads "taken" and a null one
    // reads "open".
    view.places.values.sortedBy { it.slot }.forEach { place ->
        Spacer(Modifier.height(10.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface)
                .padding(12.dp),
        ) {
            Text(
                place.guestName ?: if (place.hostKey != null) "Place ${place.slot + 1} · taken" else "Place ${place.slot + 1} · open",
                color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = body,
            )
            Spacer(Modifier.height(8.dp))
            // Share and Copy Link pass only the place's slot number back, so PlaceActions decides
            // which link belongs to it.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NoticeButton("Share", null, colors.accent, { actions.onShare(place.slot) }, Modifier.weight(1f))
                NoticeButton("Copy Link", null, colors.accent, { actions.onCopy(place.slot) }, Modifier.weight(1f))
            }
            // The organiser and forwarding buttons appear only on a computer.
            if (view.onComputer) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NoticeButton("Tell The Organiser", null, colors.muted, { actions.onTellOrganiser(place.slot) }, Modifier.weight(1f))
                    NoticeButton("Send To Someone Else", null, colors.muted, { actions.onSendToSomeoneElse(place.slot) }, Modifier.weight(1f))
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Tell the organiser who takes a place", Modifier.weight(1f),
            color = colors.text, fontSize = 13.5.sp, fontFamily = body,
        )
        // The switch shows view.tellOrganiser and only reports changes, so it moves only once the
        // view it is given carries the new value.
        InviteSwitch(checked = view.tellOrganiser, onChange = actions.onTellAutomatically)
    }
}

/**
 * The tinted card for the change or takedown banner uses the accent at 13% alpha behind a bold
 * title and a muted line.
 */
@Composable
private fun NoticeCard(title: String, line: String) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(colors.accent.copy(alpha = 0.13f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(title, color = colors.text, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, fontFamily = body)
        Spacer(Modifier.height(2.dp))
        Text(line, color = colors.muted, fontSize = 13.sp, lineHeight = 19.sp, fontFamily = body)
    }
}

/** A date the organiser took off, with a cross that clears it from the page and your calendar. */
@Composable
private fun StruckDate(line: String, onDismiss: () -> Unit) {
    val colors = LocalCalendarColors.current
    // Padding is set only at the start because the 40dp close box fills the end of the row and
    // gives it its space.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.surface2)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(line, Modifier.weight(1f), color = colors.text, fontSize = 13.sp, fontFamily = LocalBodyFontFamily.current)
        // The touch target is 40dp around an 18dp icon, and its click label names the date being
        // cleared.
        Box(
            Modifier
                .size(40.dp)
                .clickable(onClickLabel = "Clear $line", role = Role.Button, onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Close, contentDescription = "Clear", modifier = Modifier.size(18.dp), tint = colors.muted)
        }
    }
}

/**
 * Centred muted text shown in place of the calendar button while adding or removing.
 */
@Composable
private fun WaitingLine(text: String) {
    Text(
        text, Modifier.fillMaxWidth(), color = LocalCalendarColors.current.muted, fontSize = 13.sp,
        textAlign = TextAlign.Center, fontFamily = LocalBodyFontFamily.current,
    )
}

/** An invite link that shows nothing: what happened, and the way back. */
@Composable
fun InviteProblem(headline: String, explanation: String, onBack: () -> Unit) {
    // A full page with its content centred vertically. Back is the only action.
    val colors = LocalCalendarColors.current
    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            headline, color = colors.text, fontSize = 26.sp, lineHeight = 32.sp, fontWeight = FontWeight.Bold,
            fontFamily = rememberHeaderFontFamily(), textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            explanation, color = colors.muted, fontSize = 14.sp, lineHeight = 21.sp,
            fontFamily = LocalBodyFontFamily.current, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        SharingPrimaryButton("Back", onBack)
    }
}
