package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

/** The wizard's four steps: name the shifts, the group's defaults, each shift, the rota. */
private const val WizardSteps = 4

/**
 * Which of the group wizard's steps is showing, as an accent pill, with what the step is
 * working on beside it ("New Group · Ward 7").
 */
@Composable
fun WizardStepBadge(step: Int, label: String) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "STEP $step OF $WizardSteps",
            color = colors.accent,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
            fontFamily = bodyFont,
            modifier = Modifier
                .clip(RoundedCornerShape(99.dp))
                .background(colors.accentBg)
                .padding(horizontal = 8.dp, vertical = 3.dp),
        )
        // A long group name is cut short rather than pushing the pill off the row.
        Text(
            label,
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = bodyFont,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
