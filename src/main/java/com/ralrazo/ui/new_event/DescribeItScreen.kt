package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.DescribedPlace
import com.ralrazo.data.location.KnownPlace
import com.ralrazo.data.location.Location
import com.ralrazo.data.location.PhotonClient
import com.ralrazo.data.location.LocalSavedPlaces
import com.ralrazo.help.helpTopic
import com.ralrazo.nl.describe.fetchCalendarItemJson
import com.ralrazo.nl.draft.CalendarItemParser
import com.ralrazo.ui.components.StandardSheetHeader
import com.ralrazo.ui.screens.SearchAreas
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

/**
 * Describe It: a phrase of what the user wants to make. One field, one CTA: [describeIt] sends the phrase to the
 * hosted parser and hands the parsed form on, asks about an ambiguous hour first, or shows a "nothing found" message
 * whose Continue hands on a blank form carrying the words.
 */
/**
 * How long the "describe it" flow may spend resolving a named spot to its place before giving up and leaving the
 * spot as named, so a slow lookup can never hang the flow.
 */
private const val PLACE_LOOKUP_MS = 4_000L

/**
 * Holds the sheet's whole state. Every member is remembered with no saved-state backing, so a new
 * composition of the sheet starts empty.
 */
@Composable
fun DescribeItScreen(
    onDismiss: () -> Unit,
    // The form the parse produced, or a blank form carrying the user's words.
    onParsed: (NewEventFormState) -> Unit,
    // When present, its known places feed the place lookup. Null (preview, no data layer) leaves them empty.
    repository: EventRepository? = null,
) {
    val text = remember { mutableStateOf("") }
    val isReading = remember { mutableStateOf(false) }
    // Holds the trimmed words that found nothing. Once non-null, the sheet shows only the message.
    // Nothing in this sheet sets it back to null.
    val nothingFoundFor = remember { mutableStateOf<String?>(null) }
    // An ambiguous hour waiting on the user's pick: the question, the user's words, the two answers.
    val hourToAsk = remember { mutableStateOf<DescribeOutcome.AskHour?>(null) }
    val scope = rememberCoroutineScope()
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // Fixed when the sheet first composes. A sheet left open across midnight keeps reading phrases
    // against the earlier day.
    val today = remember {
        Clock.System
            .now()
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
    }
    // A named spot is resolved against saved places, spots the user already logged, the search areas' point and
    // Photon (see [DescribedPlace.resolve]).
    val client = remember { PhotonClient() }
    val savedPlaces = LocalSavedPlaces.current
    // Rebuilt only when the repository changes.
    val areas = remember(repository) { SearchAreas(repository, savedPlaces) }
    val knownPlaces: List<KnownPlace> =
        remember(repository) {
            // A failing or absent repository leaves the known places empty, so the place lookup
            // still runs on the other sources.
            runCatching { repository?.knownPlaces }.getOrNull() ?: emptyList()
        }
    // The search areas' point is read inside the lambda, so each lookup uses the point current at
    // call time, not at build time.
    val resolvePlace =
        remember<suspend (Location) -> Location>(savedPlaces, knownPlaces, areas) {
            { place: Location ->
                DescribedPlace.resolve(
                    place,
                    savedPlaces.places,
                    knownPlaces,
                    areas.resolved.point,
                ) { query, near -> client.search(query, near) }
            }
        }

    // An ambiguous hour waits on the user's pick; picking hands that answer's form on.
    hourToAsk.value?.let { ask ->
        HourQuestionDialog(
            ask.phrase,
            ask.said,
            ask.answers,
            { onParsed(it.form) },
            { hourToAsk.value = null },
        )
    }

    // The help topic key identifies this sheet in the help system. The nothing-found message and
    // the field carry their own keys.
    AppBottomSheet(onDismiss = onDismiss, helpTopic = "screen.describe-it") {
        Column(
            modifier =
                Modifier
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp, bottom = 32.dp),
        ) {
            // Nothing found: the sheet swaps to its own message.
            val nothingFound = nothingFoundFor.value
            // A terminal state: the header, field and button below are skipped for as long as this
            // is set.
            if (nothingFound != null) {
                NothingFoundMessage(
                    text = nothingFound,
                    onContinue = { onParsed(blankFormWithNotes(nothingFound, today)) },
                    modifier = Modifier.helpTopic("describe.nothing-found"),
                )
                // Returns from the Column content only. The sheet itself stays up, with only the
                // message.
                return@Column
            }
            StandardSheetHeader(
                title = "Describe It",
                modifier = Modifier.padding(top = 4.dp),
            )
            Spacer(Modifier.height(20.dp))

            // Disabled while a read is in flight, so the field cannot change under a running
            // request.
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.fillMaxWidth().helpTopic("describe.field"),
                enabled = !isReading.value,
                textStyle = TextStyle(fontFamily = inter, fontSize = 13.sp, color = colors.text),
                placeholder = {
                    Text(
                        "lunch with sarah next tuesday at 1, remind me 20 min before",
                        fontFamily = inter,
                        fontSize = 13.sp,
                        color = colors.faint,
                    )
                },
                minLines = 4,
                shape = RoundedCornerShape(12.dp),
                colors = describeItFieldColors(),
            )

            Spacer(Modifier.height(14.dp))
            CanDoList()
            Spacer(Modifier.height(20.dp))

            if (isReading.value) {
                ReadingRow()
            } else {
                // The button is enabled only for non-blank text, and the click trims the text
                // again. A whitespace-only phrase is never sent.
                Button(
                    onClick = {
                        val said = text.value.trim()
                        if (said.isEmpty()) return@Button
                        isReading.value = true
                        scope.launch {
                            // Each outcome leads to exactly one of three results: hand the form
                            // on, open the hour question, or swap to the nothing-found message.
                            when (val outcome = describeIt(said, today, resolvePlace)) {
                                is DescribeOutcome.Parsed -> onParsed(outcome.form)
                                is DescribeOutcome.AskHour -> hourToAsk.value = outcome
                                is DescribeOutcome.NothingFound -> nothingFoundFor.value = said
                            }
                            // Reset after every outcome, including after onParsed, so the field
                            // and button come back if the sheet stays up.
                            isReading.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = text.value.isNotBlank(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                ) {
                    Text(
                        "Continue",
                        fontFamily = inter,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.onAccent,
                    )
                }
            }
        }
    }
}

/**
 * The Nothing Found treatment: the describe panel swaps to a "Didn't Quite Catch That" message echoing what was read,
 * with a Continue that hands on a blank form. Rendered only when the flow couldn't find a calendar thing, a terminal
 * state for this sheet.
 */
@Composable
private fun NothingFoundMessage(
    text: String,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    Column(modifier = modifier) {
        Text(
            text =
                buildAnnotatedString {
                    withStyle(SpanStyle(color = colors.text)) { append("Didn't Quite ") }
                    withStyle(SpanStyle(color = colors.accent, textDecoration = TextDecoration.Underline)) { append("Catch That") }
                },
            fontFamily = headerFont,
            fontWeight = FontWeight.Bold,
            fontSize = 26.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "Your words are in the Description below. Fill in the rest and it's ready to save.",
            color = colors.muted,
            fontSize = 12.5.sp,
            fontFamily = inter,
        )
        Spacer(Modifier.height(16.dp))
        // The words read back, inside a card.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, colors.border, RoundedCornerShape(9.dp))
                    .padding(horizontal = 11.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = text,
                color = colors.muted,
                fontSize = 11.5.sp,
                lineHeight = 16.sp,
                fontFamily = inter,
            )
        }
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
        ) {
            Text(
                "Continue",
                fontFamily = inter,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = colors.onAccent,
            )
        }
    }
}

/** The "what this can do" list: three quiet lines with bright bullets. */
@Composable
private fun CanDoList() {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val lines =
        listOf(
            "Paste in appointment confirmations",
            "Texts from friends",
            "Or just tell us what you want to make",
        )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (line in lines) {
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(5.dp).background(colors.accent, CircleShape))
                Text(line, color = colors.muted, fontSize = 12.sp, fontFamily = inter)
            }
        }
    }
}

/**
 * Stands in for the Continue button while describeIt runs.
 */
@Composable
private fun ReadingRow() {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Row(modifier = Modifier.fillMaxWidth().height(42.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), color = colors.accent, strokeWidth = 2.dp)
        Spacer(Modifier.width(9.dp))
        Text("Reading your description…", color = colors.muted, fontSize = 12.5.sp, fontFamily = inter)
    }
}

/**
 * Reads the describe phrase and turns it into a form, or into a question about an ambiguous hour. The phrase is read
 * in the system's time zone. A place named in the phrase becomes this event's location; the rest of the form comes
 * back unchanged for the user to edit. A failed fetch or parse yields the nothing-found outcome.
 */
internal suspend fun describeIt(
    text: String,
    today: LocalDate,
    resolvePlace: suspend (Location) -> Location,
): DescribeOutcome {
    // The same zone id goes to the hosted fetch and to the local parser, so both read times like
    // "at 1" in one zone.
    val zone = TimeZone.currentSystemDefault()
    // A failed fetch becomes null here and is handled as nothing found, not thrown.
    val response = fetchCalendarItemJson(text, today, zone.id).getOrNull()
    // The fetch failed or the model found nothing: a terminal "nothing found" state.
    if (response == null || "nothing_found" in response.flags) return DescribeOutcome.NothingFound
    // A fresh parser is built for each parse, the main item and each hour option alike.
    val parsed = CalendarItemParser().parse(response.itemJson, today, zone).getOrNull()
    // Unreadable item: the same nothing-found state.
    if (parsed == null) return DescribeOutcome.NothingFound
    // A named spot is resolved to its place, bounded so a slow lookup keeps the spot as named. Both hour answers
    // share the one resolved place: they differ in time.
    val place =
        parsed.form.location?.let { named ->
            withTimeoutOrNull(PLACE_LOOKUP_MS) { resolvePlace(named) } ?: named
        }
    // An ambiguous hour defers to one question instead of guessing: each option is re-read through the parser.
    val question = response.hourQuestion
    // Options whose item fails to parse are dropped. Each kept option gets the one resolved place,
    // or its own location when nothing was named.
    val answers =
        question?.options?.mapNotNull { option ->
            val form = CalendarItemParser().parse(option.itemJson, today, zone).getOrNull()?.form ?: return@mapNotNull null
            HourAnswer(label = option.label, clock = option.clock, form = form.copy(location = place ?: form.location))
        } ?: emptyList()
    // The question is asked only when exactly two answers survive. With none, one, or more than
    // two, the main parsed form is used instead. This check also makes question non-null below.
    if (answers.size == 2) {
        return DescribeOutcome.AskHour(
            phrase = question!!.phrase,
            said = text,
            answers = answers,
        )
    }
    // The place is null only when the phrase named no spot. A lookup that times out returns the
    // spot as named.
    return DescribeOutcome.Parsed(parsed.form.copy(location = place ?: parsed.form.location))
}

/** A blank create form carrying the user's words in the notes slot, for the Nothing Found screen's Continue. */
private fun blankFormWithNotes(
    text: String,
    today: LocalDate,
): NewEventFormState = NewEventFormState(startDate = today).copy(description = text)

/**
 * Reads colours from composition locals, so it can only be called from a composable.
 */
@Composable
private fun describeItFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = LocalCalendarColors.current.surface2,
    unfocusedContainerColor = LocalCalendarColors.current.surface2,
    cursorColor = LocalCalendarColors.current.accent,
    focusedBorderColor = LocalCalendarColors.current.accent,
    unfocusedBorderColor = LocalCalendarColors.current.border,
)
