package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.SharedEvent

/**
 * The "From" row: an editable sender name that is reported back when the
 * field loses focus or the keyboard's Done action is used.
 */
@Composable
fun InvitesFromRow(from: String, onFromChanged: (String) -> Unit) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Keying on from discards any uncommitted edit and restarts from the new value whenever the
    // caller passes a different name; otherwise edits stay local until committed.
    var text by remember(from) { mutableStateOf(from) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title absorbs the leftover width, keeping the field pinned at 150dp on the
        // right.
        RowTitle("From", modifier = Modifier.weight(1f))
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = {
                Text("Type a name", color = c.muted, fontSize = 15.5.sp, fontFamily = bodyFont)
            },
            modifier = Modifier
                .width(150.dp)
                .height(52.dp)
                .onFocusChanged { if (!it.isFocused) onFromChanged(text) },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = inviteFieldColours(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    onFromChanged(text)
                },
            ),
        )
    }
}

/**
 * The share sheet's tally prose: an accent-colored bold lead followed by the
 * remainder in the text color. Renders nothing when the tally sentence is empty.
 */
@Composable
fun TallyProse(shared: SharedEvent) {
    val colors = LocalCalendarColors.current
    val sentence = inviteTallySentence(shared)
    // Return before building styled text, so an empty tally takes no vertical padding.
    if (sentence.isEmpty()) return
    val line = buildAnnotatedString {
        withStyle(SpanStyle(color = colors.accent, fontWeight = FontWeight.Bold)) {
            append(sentence.lead)
        }
        // The space goes in only when both parts exist, so a lone lead or lone remainder has no
        // stray leading or trailing space.
        if (sentence.lead.isNotEmpty() && sentence.rest.isNotEmpty()) append(" ")
        append(sentence.rest)
    }
    val bodyFont = LocalBodyFontFamily.current
    Text(
        text = line,
        modifier = Modifier.padding(vertical = 12.dp),
        color = colors.text,
        fontSize = 14.5.sp,
        fontFamily = bodyFont,
        lineHeight = 21.sp,
    )
}
