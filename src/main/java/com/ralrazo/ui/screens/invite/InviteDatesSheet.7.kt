package com.ralrazo.ui.screens.invite

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.PublishedEvent
import java.util.LinkedHashSet
import kotlinx.datetime.LocalDate

/** A small rounded colour sample followed by its label. */
@Composable
private fun Swatch(look: Modifier, label: String) {
    val colors = LocalCalendarColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // clip comes before look, so a background in look is cut to the 4dp rounded corners.
        Box(Modifier.size(16.dp).clip(RoundedCornerShape(4.dp)).then(look))
        Spacer(Modifier.width(6.dp))
        Text(label, color = colors.text, fontSize = 12.sp, fontFamily = LocalBodyFontFamily.current)
    }
}

/** Draws a dashed rounded border behind the content. */
private fun Modifier.dashedBorder(colour: Color, radius: Float) = drawBehind {
    // radius is in pixels, not dp. The dash pattern is 3dp drawn, then a 3dp gap, on a 1dp stroke.
    // It draws behind, so the content paints over it.
    drawRoundRect(
        color = colour,
        cornerRadius = CornerRadius(radius),
        style = Stroke(
            width = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
        ),
    )
}

@Composable
private fun ColumnScope.inviteDatesSheetContent(
    event: PublishedEvent,
    answer: String,
    answerDates: List<LocalDate>,
    eventColour: Color,
    today: LocalDate,
    eventsFor: (LocalDate, LocalDate) -> List<PublishedEvent>,
    onDismiss: () -> Unit,
    onDone: (String, Set<LocalDate>) -> Unit,
) {
    InviteDatesPicker(event, answer, answerDates, eventColour, today, eventsFor, onDismiss, onDone)
}

/** Switching to another mode flips the tapped dates against all dates. */
private fun onModeSelected(
    all: LinkedHashSet<LocalDate>,
    modeState: MutableState<InviteDates.Mode>,
    tappedState: MutableState<Set<LocalDate>>,
    index: Int,
) {
    // index must lie within Mode.entries; any other value throws IndexOutOfBoundsException.
    val next = InviteDates.Mode.entries[index]
    // Flip only on a real change. Reselecting the current mode would otherwise invert the tapped
    // dates and lose the user's choice.
    if (next != modeState.value) {
        tappedState.value = InviteDates.flip(tappedState.value, all)
    }
    modeState.value = next
}
