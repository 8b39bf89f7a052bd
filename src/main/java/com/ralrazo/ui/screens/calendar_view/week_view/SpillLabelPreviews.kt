/*
 * Draws SpillLabel in preview cases, taking colors and the body font from the current composition
 * locals. One case shows a single short event. The other shows two hour-long events at the same
 * hour, with overlap flagged.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.data_classes.minutes
import org.jetbrains.compose.ui.tooling.preview.Preview

@Preview
@Composable
private fun SingleSpillLabelPreview() {
    val instance = previewEventInstance(
        id = "preview-spill",
        title = "Quick call",
        hour = 15,
        duration = minutes(15),
    )
    // blockTop and x are zero, so the label sits at the preview's origin, with hasOverlap and
    // rightAlign both off.
    SpillLabel(
        instance = instance,
        blockTop = 0.dp,
        x = 0.dp,
        width = 120.dp,
        height = 40.dp,
        hasOverlap = false,
        rightAlign = false,
        colors = localCalendarColors.current,
        inter = localBodyFontFamily.current,
    )
}

@Preview
@Composable
private fun OverlapSpillLabelPreview() {
    // Each overlapping event gets its own lane, offset horizontally by 32dp.
    listOf("Standup", "Interview").forEachIndexed { lane, title ->
        val instance = previewEventInstance(
            id = "preview-overlap-$lane",
            title = title,
            hour = 9,
            duration = minutes(60),
        )
        // x follows the list index: Standup sits at 0dp and Interview at 32dp. Both share blockTop
        // 0dp and a 120dp width, so the two labels cover each other in part.
        SpillLabel(
            instance = instance,
            blockTop = 0.dp,
            x = (32.dp * lane),
            width = 120.dp,
            height = 30.dp,
            hasOverlap = true,
            rightAlign = false,
            colors = localCalendarColors.current,
            inter = localBodyFontFamily.current,
        )
    }
}
