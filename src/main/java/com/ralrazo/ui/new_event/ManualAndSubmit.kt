package com.ralrazo.ui.new_event

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview

// --- Manual-details + Create button ------------------------------------------

@Composable
internal fun ManualDatesButton(bodyFamily: FontFamily?, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(bottom = Masonry.sp2),
        border = BorderStroke(1.dp, LocalCalendarColors.current.rule),
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(horizontal = Masonry.sp5, vertical = 10.dp),
    ) {
        Text("Manual details", fontFamily = bodyFamily, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun SubmitButton(
    state: NewEventFormState,
    editingSeries: EventSeries? = null,
    tagOptions: List<EventTag>,
    submitLabel: String,
    isSubmitting: Boolean = false,
    onInvalidSubmit: ((String) -> Unit)? = null,
    showQuickMode: Boolean = false,
    onSubmit: (EventDraft, EventSeries?) -> Unit,
    submitError: String? = null,
    helperText: String? = null,
    bodyFamily: FontFamily? = null,
    modifier: Modifier = Modifier,
) {
    // Valid needs a non-blank title and, only while the end date is on, at least one selected
    // date. A title of "   " fails.
    val valid = state.title.isNotBlank() && (!state.endDateEnabled || state.selectedDates.isNotEmpty())
    // Valid input is still disabled while a save is in flight, so repeated taps cannot send it
    // twice.
    val canSubmit = valid && !isSubmitting
    val bg = if (canSubmit) LocalCalendarColors.current.accent else LocalCalendarColors.current.ruleSoft
    // Passing btnFg as disabledContentColor keeps the ink3 label chosen here instead of the
    // default disabled tint.
    val btnFg = if (canSubmit) Color.White else LocalCalendarColors.current.ink3
    // Set only for invalid input, not while submitting, so a valid form mid-save gets no "Add a
    // name" hint.
    val disabledReason = if (!valid) "Add a name and an end date to create" else null

    // The draft and series are built from the form state at tap time.
    Button(
        onClick = {
            val built = buildSubmission(state, tagOptions, editingSeriesId = null)
            onSubmit(built.draft, built.series)
        },
        enabled = canSubmit,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = btnFg, disabledContentColor = btnFg),
        contentPadding = PaddingValues(vertical = 14.dp),
    ) {
        Text(
            if (isSubmitting) "Saving…" else submitLabel,
            fontFamily = bodyFamily ?: LocalBodyFontFamily.current,
            fontSize = 14.sp, fontWeight = FontWeight.Medium,
        )
    }
    // The error shows even while submitting, unlike the helper line below.
    if (submitError != null) {
        Text(
            submitError, fontFamily = LocalBodyFontFamily.current,
            fontSize = 11.sp, color = LocalCalendarColors.current.red,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
    // Precedence is disabledReason, then helperText, then the quick-mode hint. With a blank title,
    // the disabled reason hides any helperText.
    val helper = disabledReason ?: helperText ?: if (showQuickMode) "Tab for manual details" else null
    if (helper != null && !isSubmitting) {
        Text(
            helper, fontFamily = LocalBodyFontFamily.current, fontSize = 10.5.sp,
            fontStyle = FontStyle.Italic, color = LocalCalendarColors.current.ink3,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        )
    }
}

@Preview
@Composable
private fun PreviewManualAndSubmit() {
    PreviewTokens {
        val state = NewEventFormState(
            startDate = LocalDate(2026, 5, 31),
            serviceIds = listOf("tag1"),
        )
        val tags = listOf(EventTag.fixed("tag1", "Tag", Colour(180, 83, 9)))
        Column(modifier = androidx.compose.ui.Modifier.padding(16.dp)) {
            ManualDatesButton(bodyFamily = LocalBodyFontFamily.current, onClick = {})
            SubmitButton(
                state = state,
                tagOptions = tags,
                submitLabel = "Create",
                onSubmit = { _, _ -> },
            )
        }
    }
}
