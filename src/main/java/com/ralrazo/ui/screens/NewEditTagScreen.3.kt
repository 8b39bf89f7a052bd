package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.TitleColours
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

private fun saveTag(
    form:        TagFormState,
    existingTag: EventTag?,
    onSave:      (EventTag) -> Unit
) {
    // A new tag has no existing tag, so the id passed is null; editing passes the existing tag's
    // id.
    val tag = form.toEventTag(existingTag?.id)
    // Only remember a colour the person picked themselves.
    if (form.colourPickedByUser) {
        // settings can be null; the safe call then skips recording, and the tag is still passed to
        // onSave.
        TitleColours.settings?.recordPick(tag.name, form.colour, isTagName = true)
    }
    onSave(tag)
}

// Helper function to get today's date
fun today(): LocalDate {
    // Uses the device's current zone, so near midnight this date can differ from the UTC date.
    return Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
}

// ── Top-level small composables ───────────────────────────────────────────────

@Composable
private fun TagPageHeader(isNew: Boolean, onCancel: () -> Unit) {
    val colors = LocalCalendarColors.current
    ScreenHeadingWithHelp(
        topPadding = 20.dp,
        bottomPadding = 12.dp
    ) {
        TagPageHeaderContent(isNew, onCancel, colors)
    }
}

@Composable
private fun NameField(name: String, nameTaken: Boolean, onNameChange: (String) -> Unit) {
    val colors = LocalCalendarColors.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        FormField(
            label = "NAME",
            value = name,
            onValueChange = onNameChange,
            placeholder = "Tag name",
            keyboardCapitalization = KeyboardCapitalization.Words
        )
        // The caller decides nameTaken; the message trims the name so stray edge spaces don't
        // show.
        if (nameTaken) {
            Text(
                text = "You already have a tag called ${name.trim()}.",
                modifier = Modifier.padding(top = 6.dp),
                color = colors.danger,
                fontSize = 12.sp,
                fontFamily = LocalBodyFontFamily.current
            )
        }
    }
}
