package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize

// Tap-day choice control: a caption above a two-option segmented pill
// (swap or add beside).
@Composable
private fun TapDayChoice(
    addBeside: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val colors = LocalCalendarColors.current
    Column(modifier = Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Text(
            "TAPPING A DAY WITH A SHIFT ON IT",
            color = colors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // Option order carries the Boolean: index 0 is Swap (false) and index 1 is Add Beside
        // (true). Reordering the list means changing both selectedIndex and onSelect, or the pill
        // shows and reports the opposite choice. Any index other than 1 reports false.
        SegmentedPill(
            options = listOf("Swap", "Add Beside"),
            selectedIndex = if (addBeside) 1 else 0,
            onSelect = { onChange(it == 1) },
            size = SegmentedPillSize.Compact,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
