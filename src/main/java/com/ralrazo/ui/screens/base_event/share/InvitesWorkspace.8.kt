package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.Invite

@Composable
private fun AddPeopleBox(onAddPeople: (List<String>) -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    var text by remember { mutableStateOf("") }
    // Recomputed from the field text on every recomposition, so the button's enabled state, border
    // and label follow each keystroke.
    val names = namesFromPaste(text)

    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text(".../Add a place...", color = colors.textDim, fontFamily = bodyFont, fontSize = 13.sp) },
            maxLines = 6,
            shape = RoundedCornerShape(10.dp),
            colors = inviteFieldColours(),
        )
        Spacer(Modifier.width(10.dp))
        OutlinedButton(
            onClick = { onAddPeople(names); text = "" },
            modifier = Modifier.height(52.dp),
            enabled = names.isNotEmpty(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = colors.accent,
            ),
            border = BorderStroke(1.dp, if (names.isEmpty()) colors.border else colors.accent),
        ) {
            Icon(Icons.Default.PersonAdd, null, Modifier.size(16.dp))
            Spacer(Modifier.width(7.dp))
            Text(
                when {
                    // Several names show only the count, for example "Add 3".
                    names.size > 1 -> "Add ${names.size}"
                    // A single name is cut to its first 12 characters, so a 20-character name
                    // shows only its first 12.
                    names.size == 1 -> "Add ${names[0].take(12)}"
                    else -> "Add"
                },
                fontFamily = bodyFont, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// Guests holding a ticket reference sort first.
private fun Invite.workspaceGuestsKey1() =
    (if (ticket) reference else null) == null

/**
 * A null reference compares as the empty string, so within each ticket group guests without a
 * reference sort ahead of those with one.
 */
private fun Invite.workspaceGuestsKey2() = reference ?: ""
