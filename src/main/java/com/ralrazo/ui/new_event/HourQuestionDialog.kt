/*
 * Asks which of several clock readings a phrase meant, such as "7am" or "7pm" for "at 7", and
 * reports the choice. HourQuestionDialog puts HourQuestionBody in a Dialog framed by a HelpLayer.
 * The body stacks a heading, the user's words with the phrase highlighted, one accent button per
 * HourAnswer, and a note that the time can still be changed. A button calls onPick with its
 * answer, while dismissing the dialog calls onDismiss instead. Every piece reads its palette from
 * LocalCalendarColors, which the previews set explicitly for light and dark colours.
 */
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.darkSandColors
import com.ralrazo.help.HelpLayer
import com.ralrazo.help.helpTopic
import com.ralrazo.lightSandColors
import com.ralrazo.ui.adaptive.Button
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * AM/PM clarification for a bare clock word ("at 7" — 7am or 7pm?): shows the
 * words as said and one button per possible answer.
 */
@Composable
fun HourQuestionDialog(
    phrase: String,
    said: String,
    answers: List<HourAnswer>,
    onPick: (HourAnswer) -> Unit,
    onDismiss: () -> Unit,
) {
    // These colours are used only for the frame's surface fill and its 17dp rounded border.
    val colors = LocalCalendarColors.current
    // This stops text inside the dialog from being selected, even if an enclosing
    // SelectionContainer would allow it.
    DisableSelection {
        // A back press or a tap outside ends here with onDismiss, and no answer is passed to
        // onPick.
        Dialog(onDismissRequest = onDismiss) {
            // The screenTopic key is the same string that HourQuestionBody tags its Column with
            // through helpTopic, so editing one should go with editing the other.
            HelpLayer(
                Modifier
                    .fillMaxWidth()
                    .background(colors.surface, RoundedCornerShape(17.dp))
                    .border(1.dp, colors.border, RoundedCornerShape(17.dp)),
                screenTopic = "describe.hour-question",
                cornerButton = true,
            ) { HourQuestionBody(phrase = phrase, said = said, answers = answers, onPick = onPick) }
        }
    }
}

/**
 * The body is kept apart from Dialog so the previews can draw it in a plain Box without opening a
 * window.
 */
@Composable
private fun HourQuestionBody(
    phrase: String,
    said: String,
    answers: List<HourAnswer>,
    onPick: (HourAnswer) -> Unit,
) {
    val colors = LocalCalendarColors.current
    Column(
        Modifier
            .fillMaxWidth()
            .helpTopic("describe.hour-question")
            .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            hourQuestionHeading(phrase, colors),
            modifier = Modifier.padding(horizontal = 28.dp),
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalHeaderFontFamily.current,
            textAlign = TextAlign.Center,
            lineHeight = 30.sp,
        )
        Spacer(Modifier.height(14.dp))
        SaidWords(said = said, phrase = phrase)
        Spacer(Modifier.height(16.dp))
        // Buttons follow the order of answers. If the list is empty, no buttons appear and only
        // dismissal closes the dialog.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // Each onClick lambda captures its own loop value, so a tap reports the answer that
            // belongs to that button.
            for (answer in answers) HourAnswerButton(answer, onClick = { onPick(answer) })
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "You can still change the time afterwards.",
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = LocalBodyFontFamily.current,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp,
        )
    }
}

/** The words as said, echoed back with the ambiguous phrase picked out. */
@Composable
private fun SaidWords(said: String, phrase: String) {
    val colors = LocalCalendarColors.current
    Box(
        Modifier
            .fillMaxWidth()
            .border(1.dp, colors.border, RoundedCornerShape(9.dp))
            .padding(horizontal = 11.dp, vertical = 10.dp),
    ) {
        // Input longer than four lines is cut off, so a highlighted phrase far into a long
        // sentence may not be visible.
        Text(
            withPhrasePickedOut(said, phrase, colors),
            Modifier.fillMaxWidth(),
            color = colors.muted,
            fontSize = 11.5.sp,
            fontFamily = LocalBodyFontFamily.current,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            maxLines = 4,
        )
    }
}

@Composable
private fun HourAnswerButton(answer: HourAnswer, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
    ) {
        // The label and clock sit side by side, for example "7pm" in bold followed by "(19:00)" in
        // the mono font.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                answer.label,
                color = LocalCalendarColors.current.onAccent,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalBodyFontFamily.current,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "(${answer.clock})",
                color = LocalCalendarColors.current.onAccent,
                fontSize = 13.sp,
                fontFamily = LocalMonoFontFamily.current,
            )
        }
    }
}

/** "By “phrase”" and, on a second line, "Do You Mean?"; the phrase in the accent colour. */
fun hourQuestionHeading(phrase: String, colors: CalendarColors): AnnotatedString =
    buildAnnotatedString {
        withStyle(SpanStyle(color = colors.text)) { append("By ") }
        // With phrase "at 7" the heading reads By “at 7” in accent colour, and the newline puts
        // "Do You Mean?" on its own line below.
        withStyle(SpanStyle(color = colors.accent)) { append("“$phrase”") }
        withStyle(SpanStyle(color = colors.text)) { append("\nDo You Mean?") }
    }

/** Sets the phrase's first occurrence (ignoring case) in bold on an accent-tinted background. */
fun withPhrasePickedOut(said: String, phrase: String, colors: CalendarColors): AnnotatedString {
    // The search ignores case, but the highlighted slice is copied from said, so the user's own
    // capitalisation shows. For example, phrase "at 7" in "…on friday at 7, remind…" is bolded
    // exactly as written in said.
    val at = said.indexOf(phrase, ignoreCase = true)
    // A missing phrase returns plain text. An empty phrase would be matched at index 0 with
    // nothing to style, so it also returns plain text.
    if (at < 0 || phrase.isEmpty()) return AnnotatedString(said)
    return buildAnnotatedString {
        append(said.substring(0, at))
        withStyle(
            SpanStyle(
                color = colors.text,
                fontWeight = FontWeight.Bold,
                background = colors.accent.copy(alpha = 0.13f),
            ),
        ) { append(said.substring(at, at + phrase.length)) }
        // Only the first match is styled. A later repeat of the phrase is appended as ordinary
        // text with the rest of the sentence.
        append(said.substring(at + phrase.length))
    }
}

// region Previews

/** "meeting with sam on Friday at 7" → 7am / 7pm, the bare-clock case. */
private val previewAnswers =
    listOf(
        HourAnswer("7am", "07:00", NewEventFormState(startDate = LocalDate(2026, 11, 20))),
        HourAnswer("7pm", "19:00", NewEventFormState(startDate = LocalDate(2026, 11, 20))),
    )

@Composable
private fun HourQuestionPreview(colors: CalendarColors) {
    // Providing the palette here makes HourQuestionBody and its helpers read this preview's
    // colours instead of whatever the ambient value is.
    CompositionLocalProvider(LocalCalendarColors provides colors) {
        Box(
            Modifier
                .background(colors.surface, RoundedCornerShape(17.dp))
                .border(1.dp, colors.border, RoundedCornerShape(17.dp)),
        ) {
            // The sample sentence contains a second time expression ("20 min before"), which shows
            // that only the phrase passed in is picked out.
            HourQuestionBody(
                phrase = "at 7",
                said = "meeting with sam on friday at 7, remind me 20 min before",
                answers = previewAnswers,
                onPick = {},
            )
        }
    }
}

/**
 * This preview renders the body with the light sand palette on a light background.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun HourQuestion_Preview() = HourQuestionPreview(lightSandColors)

/**
 * This is the same body under the dark sand palette, to check contrast of the accent, muted and
 * onAccent colours.
 */
@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
private fun HourQuestion_Dark_Preview() = HourQuestionPreview(darkSandColors)

// endregion
