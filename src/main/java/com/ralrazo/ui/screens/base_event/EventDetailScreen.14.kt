package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton

// Opens the add/remove modal when a rule resolver is present, otherwise the calendar preview.
@Composable
private fun OccurrencesButton(
    resolveRuleForMonth: Function3<*, *, *, *>?,
    colors: CalendarColors,
    s: Strings,
    bodyFont: FontFamily,
    showAddRemoveModal: MutableState<Boolean>,
    showCalendarPreview: MutableState<Boolean>,
) {
    // The 1.5 dp accent outline sets this button apart from the 1 dp neutral border used on the
    // Edit button below.
    val outlineBorder =
        BorderStroke(1.5.dp, colors.accent)

    // Only whether a resolver is present matters here, because its type arguments are wildcards
    // and it is never called. A null resolver sends the tap to the calendar preview instead. Each
    // branch only ever sets its flag to true; nothing here sets it back to false.
    OutlinedButton(
        onClick = {
            if (resolveRuleForMonth != null) showAddRemoveModal.value = true
            else showCalendarPreview.value = true
        },
        modifier = Modifier
            .helpTopic("page.occurrences")
            .fillMaxWidth()
            .height(50.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = colors.accent,
        ),
        border = outlineBorder
    ) {
        // The 15 sp SemiBold label matches the Edit button, so the full-width button and the row
        // below read as one set.
        Text(
            s.verEditarOcurrencias,
            fontFamily = bodyFont,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// ── Edit & Delete row ─────────────────────────────────────────────────────────

@Composable
private fun EditDeleteRow(
    controller: EventDetailController,
    colors: CalendarColors,
    s: Strings,
    bodyFont: FontFamily,
    confirmingDelete: MutableState<Boolean>
) {
    // Both buttons take weight(1f), so they split the width left after the 12 dp gap evenly. On a
    // 360 dp row each gets (360 − 12) / 2 = 174 dp.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Edit
        OutlinedButton(
            onClick = { controller.openEditor() },
            modifier = Modifier
                .weight(1f)
                .helpTopic("page.edit")
                .height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = colors.text,
            ),
            border = BorderStroke(1.dp, colors.border)
        ) {
            Text(
                s.editar,
                fontFamily = bodyFont,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Delete asks for confirmation first
        Button(
            onClick = { confirmingDelete.value = true },
            modifier = Modifier
                .weight(1f)
                .helpTopic("page.delete")
                .height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.accent,
            )
        ) {
            Text(
                s.borrar,
                fontFamily = bodyFont,
                color = Color.Transparent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
