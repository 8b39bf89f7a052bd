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
    // A 15-minute event at hour 15, drawn with isStacking false, shows one label at the origin.
    val instance = previewEventInstance(
        id = "preview-spill",
        title = "Quick call",
        hour = 15,
        duration = minutes(15),
    )
    SpillLabel(
        instance = instance,
        top = 0.dp,
        left = 0.dp,
        labelWidth = 120.dp,
        labelHeight = 40.dp,
        isStacking = false,
        isSelected = false,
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
        // Both events start at hour 9 and last 60 minutes. Lane 1 starts at 32dp, so its 120dp
        // label covers 88dp of lane 0's label. The ids differ by lane.
        SpillLabel(
            instance = instance,
            top = 0.dp,
            left = (32.dp * lane),
            labelWidth = 120.dp,
            labelHeight = 30.dp,
            isStacking = true,
            isSelected = false,
            colors = localCalendarColors.current,
            inter = localBodyFontFamily.current,
        )
    }
}
