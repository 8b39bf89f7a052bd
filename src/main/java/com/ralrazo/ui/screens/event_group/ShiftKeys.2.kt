package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors

/** The shift keypad. Everything on it is a key: each shift a key, then the day off (when [onDayOff] is given),
 *  then Add (when [onAddShift] is given). The day-off key shows [daysOffCode]. An optional "one day at a time"
 *  toggle sits above the keys; while it is on, Back/Skip step buttons follow the keys. While [waitingForDay]
 *  is set, every key but Add dims. Each caller passes its own labels. */
@Composable
fun ShiftKeypad(
    keys: List<ShiftKey>,
    daysOffCode: String,
    oneDayAtATime: Boolean,
    onOneDayAtATime: ((Boolean) -> Unit)?,
    pickedId: String?,
    counts: Map<String, Int> = emptyMap(),
    onShift: (String) -> Unit,
    onDayOff: (() -> Unit)?,
    onBack: () -> Unit,
    onSkip: () -> Unit,
    onAddShift: (() -> Unit)? = null,
    waitingForDay: Boolean = false,
    addBeside: Boolean = false,
    onAddBeside: ((Boolean) -> Unit)? = null,
) {
    val c = LocalCalendarColors.current
    // Face order sets grid position: shifts first, then day off, then Add last. With no keys and
    // neither callback, the list is empty and no key rows are drawn.
    val faces = buildList {
        keys.forEach { add(KeyFace.Shift(it)) }
        if (onDayOff != null) add(KeyFace.DayOff(daysOffCode))
        if (onAddShift != null) add(KeyFace.Add)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = c.divider)
        // One day at a time toggle, shown only when the caller handles it.
        if (onOneDayAtATime != null) {
            // Passes the flipped value, so the callback receives the new state.
            OneDayAtATimeRow(oneDayAtATime) { onOneDayAtATime(!oneDayAtATime) }
        }
        // Grid of four keys per row. While waiting for a day, every key but Add dims (Add stays tappable).
        // Short rows are padded with empty cells so the keys keep their width.
        faces.chunked(4).forEach { rowKeys ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(KeyGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Dimming only changes alpha; dimmed keys still take taps and call their handlers.
                rowKeys.forEach { face ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .alpha(if (waitingForDay && face !is KeyFace.Add) 0.4f else 1f),
                    ) {
                        // The day-off key counts as picked when pickedId is "off", so a shift
                        // whose id is "off" would show picked along with it.
                        when (face) {
                            is KeyFace.Shift -> ShiftKeyButton(
                                face.key,
                                pickedId == face.key.id,
                                counts[face.key.id],
                            ) { onShift(face.key.id) }
                            is KeyFace.DayOff -> DayOffKeyButton(
                                face.code,
                                pickedId == "off",
                            ) { onDayOff?.invoke() }
                            // The safe calls here and for day off always run, because each face is
                            // added only when its callback is non-null.
                            KeyFace.Add -> AddKeyButton { onAddShift?.invoke() }
                        }
                    }
                }
                // Pads a short last row so its keys keep a quarter of the width: six faces give
                // rows of 4 and 2, so the second row gets 2 empty cells. chunked never yields an
                // empty row, so this adds 0 to 3 cells.
                repeat(4 - rowKeys.size) { Box(modifier = Modifier.weight(1f)) }
            }
        }
        // Day stepping: Back/Skip, present only while "one day at a time" is on. Both share the row equally.
        if (oneDayAtATime) {
            // Shown whenever oneDayAtATime is true, even when no toggle callback is given.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StepButton("Back", leading = true, onClick = onBack, modifier = Modifier.weight(1f))
                StepButton("Skip", leading = false, onClick = onSkip, modifier = Modifier.weight(1f))
            }
        }
        // Where a newly added shift goes, shown only when the caller handles it.
        if (onAddBeside != null) TapDayChoice(addBeside, onAddBeside)
    }
}

/** Gap between keys. */
private val KeyGap = 0.dp
