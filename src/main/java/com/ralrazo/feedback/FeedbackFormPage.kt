/*
 * Renders the feedback form from a FeedbackForm holder, writing edits to kind, message, page,
 * event and the report switch straight back into its properties. Choices that need another screen
 * (back, how long, picking an event, what is sent, sending) go out through FeedbackFormActions
 * callbacks instead. The selected kind sets the wording of the lead, the message label and its
 * placeholder, and whether the bug-only sections appear. The send button's label, enabled state
 * and footnote come from form.noEmailApp, form.canSend and the preparing flag.
 */
package com.ralrazo.feedback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.MoreScreenHeader
import com.ralrazo.ui.components.moreScreenGutter
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import com.ralrazo.ui.screens.base_event.alerts.alertSwitchColors

/**
 * The feedback form. [preparing] is true while the diagnostic report is being put together;
 * sending is disabled meanwhile.
 */
@Composable
fun FeedbackFormPage(
    form: FeedbackForm,
    report: BuiltReport?,
    eventColour: Color?,
    actions: FeedbackFormActions,
    preparing: Boolean = false,
    pageFieldOpen: Boolean = false,
) {
    // Read once per composition and used for the lead text, the message label and placeholder, and
    // whether the bug sections are shown.
    val isBug = form.kind == FeedbackKind.BUG

    // The column scrolls and takes IME padding, so the lower fields and the send button can still
    // be reached while the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = moreScreenGutter),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Header, with the kind and an explanation directly underneath.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            MoreScreenHeader(title = "Send Feedback", onBack = actions.onBack, titleSize = 30.sp)
            // The selected index is the enum ordinal, and a tap maps the index back through
            // FeedbackKind.entries. The pill's labels come from the same entries list, so index 0
            // always selects the first declared kind.
            SegmentedPill(
                options = FeedbackKind.entries.map { it.label },
                selectedIndex = form.kind.ordinal,
                onSelectionChange = { i -> form.kind = FeedbackKind.entries[i] },
                size = SegmentedPillSize.Compact,
            )
            Lead(
                if (isBug) "Tell us what went wrong."
                else "Suggest something we could do to make Calendite better.",
            )
        }

        FeedbackSection(
            label = if (isBug) "YOUR MESSAGE" else "YOUR SUGGESTION",
            hint = "Please do not share personal information.",
        ) {
            FeedbackMessageField(
                value = form.message,
                onChange = { form.message = it },
                placeholder = if (isBug) "What happened?" else "What would you like?",
            )
        }

        FeedbackSection(label = "PAGE") {
            // startOpen comes from pageFieldOpen, which defaults to false, so a caller can show
            // the page field already expanded.
            FeedbackPageField(
                value = form.page,
                onChange = { form.page = it },
                startOpen = pageFieldOpen,
            )
        }

        // A bug also asks how long this has been going on, what it is about, and attaches the
        // diagnostic report. A suggestion needs none of that.
        if (isBug) {
            // Switching to a suggestion only hides these sections. Nothing here clears howLong,
            // event or includeReport, so those values stay on the form.
            BugParts(form, report, eventColour, actions)
        }

        SendButton(form = form, preparing = preparing, onSend = actions.onSend)
        // Leaves a small gap below the footnote at the end of the scroll.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Has no layout of its own, so its three sections go straight into the caller's column and take
 * its 16.dp spacing.
 */
@Composable
private fun BugParts(
    form: FeedbackForm,
    report: BuiltReport?,
    eventColour: Color?,
    actions: FeedbackFormActions,
) {
    FeedbackSection(label = "HOW LONG HAS THIS BEEN HAPPENING") {
        // Only shows the current value. Changing it is left to the onChooseHowLong callback, since
        // this row never writes to the form.
        HowLongField(
            value = form.howLong,
            onClick = actions.onChooseHowLong,
        )
    }

    FeedbackSection(label = "WHAT IT IS ABOUT") {
        FeedbackCard {
            EventRow(form, eventColour, actions.onChooseEvent)
        }
    }

    FeedbackSection(label = "ATTACHED") {
        FeedbackCard {
            FeedbackRow(
                title = "Diagnostic Report",
                detail = ReportWords.detail(form),
            ) {
                Switch(
                    checked = form.includeReport,
                    onCheckedChange = { form.includeReport = it },
                    colors = alertSwitchColors(),
                )
            }
            // The "What Is Sent" row exists only while the report is included. Its size label
            // waits for a non-null report, so until then only the chevron appears.
            if (form.includeReport) {
                FeedbackRowDivider()
                FeedbackRow(
                    title = "What Is Sent",
                    onClick = actions.onWhatIsSent,
                ) {
                    report?.let {
                        Text(text = it.sizeLabel, color = LocalCalendarColors.current.muted, fontSize = 12.sp, fontFamily = LocalBodyFontFamily.current)
                    }
                    RowChevron()
                }
            }
        }
    }
}

/**
 * Shows a prompt row while no event is chosen; otherwise it shows the chosen event with a way to
 * remove it.
 */
@Composable
private fun EventRow(form: FeedbackForm, colour: Color?, onChoose: () -> Unit) {
    val event = form.event
    if (event == null) {
        FeedbackRow(
            title = "Choose An Event",
            detail = "Optional. Adds what happened to that event.",
            onClick = onChoose,
        ) {
            RowChevron()
        }
    } else {
        FeedbackRow(
            title = event.title,
            detail = listOfNotNull(event.ownerLine, "Its history is added to the report.").joinToString(". "),
            onClick = onChoose,
            leading = { colour?.let { EventDot(it) } },
        ) {
            // Removing the event sets form.event to null directly, not through the actions, which
            // brings back the "Choose An Event" row. Tapping the rest of the row still calls
            // onChoose.
            Icon(Icons.Default.Close, "Remove", modifier = Modifier.size(18.dp).clickable { form.event = null }, tint = LocalCalendarColors.current.muted)
        }
    }
}

@Composable
private fun SendButton(form: FeedbackForm, preparing: Boolean, onSend: () -> Unit) {
    Column(
        modifier = Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Sending needs both canSend and not preparing. The same onSend runs whether the label
        // reads "Open Email" or "Share Instead".
        FeedbackButton(
            label = if (form.noEmailApp) "Share Instead" else "Open Email",
            enabled = form.canSend && !preparing,
            onClick = onSend,
        )
        // The branches are checked in order, so while the report is being prepared the no-email
        // warning is hidden even when noEmailApp is true.
        when {
            preparing -> FeedbackFootnote("Putting the report together.")
            form.noEmailApp -> FeedbackFootnote(
                text = "No email app was found. Share it another way, to feedback@mail.example.",
                color = LocalCalendarColors.current.danger,
            )
            else -> FeedbackFootnote("Nothing is sent until you send the email.")
        }
    }
}

@Composable
private fun Lead(text: String) {
    // Muted body text shown under the kind selector.
    Text(
        text = text,
        color = LocalCalendarColors.current.muted,
        fontSize = 14.sp,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = 21.sp,
    )
}
