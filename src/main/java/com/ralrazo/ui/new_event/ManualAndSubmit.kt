/*
 * Composables for the foot of the new-event form: an outlined button that only forwards its click,
 * and a primary submit button. The submit button's click runs the private submit function, which
 * passes the form state and the checks to submitPrimaryEvent and routes the returned
 * SubmitOutcome. Blocked messages go to the inline toast and to onBlocked, loops go to onLoop, and
 * unseen references go to onUnseen together with a retry callback. The SubmitGuard and the toast
 * state are remembered, so they outlive recomposition and are shared by every submit attempt.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.UnseenReference
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.InlineToast
import com.ralrazo.ui.components.InlineToastState
import com.ralrazo.ui.components.rememberInlineToastState

// --- Manual-details + Create button ------------------------------------------

@Preview
@Composable
private fun PreviewManualAndSubmit() {
    PreviewTokens {
        // tagIds names "tag1", the id of the only tag passed as availableTags below, so the
        // preview's state and tag list agree.
        val state = NewEventFormState(
            startDate = LocalDate(2026, 5, 31),
            tagIds = listOf("tag1"),
        )
        val tags = listOf(EventTag.fixed("tag1", "Tag", Colour(180, 83, 9)))
        Column(modifier = androidx.compose.ui.Modifier.padding(16.dp)) {
            ManualDatesButton(bodyFont = LocalBodyFontFamily.current, onClick = {})
            SubmitButton(
                state = state,
                availableTags = tags,
                label = "Create",
                onEventCreated = { _, _ -> },
            )
        }
    }
}

/**
 * Alpha for the submit button while the form state reports blocked: at 0.45 the button is still
 * drawn and still clickable, but it reads as inactive.
 */
const val BLOCKED_BUTTON_ALPHA = 0.45f

/**
 * Full-width outlined button for adding or removing dates manually.
 */
@Composable
fun ManualDatesButton(
    bodyFont: FontFamily,
    onClick: () -> Unit
) {
    // The button takes its muted content colour and border colour from the calendar palette, so it
    // follows the current theme.
    val colors = LocalCalendarColors.current
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = colors.muted
        ),
        border = BorderStroke(1.dp, colors.border)
    ) {
        Text(
            text = "Add / Remove Dates Manually",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
        )
    }
}

/**
 * Full-width submit button, with an optional inline toast above it.
 */
@Composable
fun SubmitButton(
    state: NewEventFormState,
    submittedEvent: EventSeries? = null,
    availableTags: List<EventTag>,
    label: String,
    /** Passed through as the button's enabled flag. */
    enabled: Boolean = true,
    onBlocked: (String) -> Unit = {},
    /**
     * Whether the inline toast is shown and a blocked submit also puts its
     * message there.
     */
    showBlockedToast: Boolean = true,
    onEventCreated: (EventDraft, EventSeries?) -> Unit,
    /** Finds a rule loop the event would create; the default finds none. */
    loopThrough: (EventSeries) -> RuleLoop? = { null },
    onLoop: (RuleLoop) -> Unit = {},
    /** Finds unseen references in the event; the default finds none. */
    unseenIn: (EventSeries) -> List<UnseenReference> = { emptyList() },
    onUnseen: (List<UnseenReference>, () -> Unit) -> Unit = { _, saveAnyway -> saveAnyway() },
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The theme is passed on to submitPrimaryEvent and is one of the remember keys below, so a
    // theme change builds a fresh click lambda.
    val theme = LocalCalendarThemeMode.current

    // Remembered with no keys, so one SubmitGuard instance lasts for the life of this composable
    // and is passed to every submit call, including the retry made through onUnseen.
    val submitGuard = remember { SubmitGuard() }
    val submitToast = rememberInlineToastState()

    // This value only dims the button and does not feed the enabled flag, so a tap on a blocked
    // form still reaches submit, which reports why it is blocked.
    val baseBlocked = state.isBlocked

    // Every captured value is a key, so the lambda is rebuilt whenever any of them changes. If
    // state were missing from the keys, a tap would submit the form as it stood at first
    // composition.
    val onSubmit = remember(
        state, submittedEvent, availableTags, theme,
        submitGuard, loopThrough, unseenIn, onEventCreated,
        showBlockedToast, submitToast, onBlocked, onLoop, onUnseen,
    ) {
        {
            submit(
                state, submittedEvent, availableTags, theme,
                submitGuard, loopThrough, unseenIn, onEventCreated,
                showBlockedToast, submitToast, onBlocked, onLoop, onUnseen,
                acceptUnseen = false,
            )
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With showBlockedToast false the toast is not composed, and submit skips showing it too,
        // so onBlocked is the only route for the message.
        if (showBlockedToast) {
            InlineToast(state = submitToast)
        }
        Button(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .alpha(if (baseBlocked) BLOCKED_BUTTON_ALPHA else 1f)
                .helpTopic("form.create"),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.accent,
            ),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            onClick = onSubmit,
        ) {
            Text(
                text = label,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
                color = LocalCalendarColors.current.onAccent
            )
        }
    }
}

@Preview
@Composable
private fun ManualAndSubmit_Preview() {
    // LightSandColors is supplied here because ManualDatesButton reads LocalCalendarColors for its
    // content and border colours.
    CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors,
    ) {
        ManualDatesButton(bodyFont = FontFamily.Default, onClick = {})
    }
}

// Runs the primary submit and routes its outcome; when the event names others'
// events, onUnseen may retry it with acceptUnseen = true.
private fun submit(
    state: NewEventFormState,
    submittedEvent: EventSeries?,
    availableTags: List<EventTag>,
    theme: ThemeColourTransformer.Theme,
    submitGuard: SubmitGuard,
    loopThrough: (EventSeries) -> RuleLoop?,
    unseenIn: (EventSeries) -> List<UnseenReference>,
    onEventCreated: (EventDraft, EventSeries?) -> Unit,
    showBlockedToast: Boolean,
    submitToast: InlineToastState,
    onBlocked: (String) -> Unit,
    onLoop: (RuleLoop) -> Unit,
    onUnseen: (List<UnseenReference>, () -> Unit) -> Unit,
    acceptUnseen: Boolean,
) {
    // On the first call acceptUnseen is false; only the retry closure below passes true.
    when (val outcome = submitPrimaryEvent(state, submittedEvent, availableTags, theme, submitGuard, loopThrough, unseenIn, acceptUnseen, onEventCreated)) {
        is SubmitOutcome.Blocked -> {
            // The toast shows first, then onBlocked gets the same message, so a caller can react
            // even when the toast is hidden.
            if (showBlockedToast) submitToast.show(outcome.message)
            onBlocked(outcome.message)
        }
        is SubmitOutcome.InACircle -> onLoop(outcome.loop)
        is SubmitOutcome.NamesOthersEvents -> onUnseen(outcome.refs) {
            submit(state, submittedEvent, availableTags, theme, submitGuard, loopThrough, unseenIn, onEventCreated, showBlockedToast, submitToast, onBlocked, onLoop, onUnseen, acceptUnseen = true)
        }
        // These outcomes need no further routing here, and nothing else is done for them.
        SubmitOutcome.Submitted, SubmitOutcome.Ignored -> Unit
    }
}
