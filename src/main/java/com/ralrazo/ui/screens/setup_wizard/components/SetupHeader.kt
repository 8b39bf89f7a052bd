package com.ralrazo.ui.screens.setup_wizard.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors

/**
 * The wizard's header: "Step N of M" over a row of [totalSteps] segments, those up to and
 * including [currentStep] (0-based) in the accent colour.
 */
@Composable
fun SetupHeader(
    currentStep: Int,
    colors: CalendarColors,
    inter: FontFamily,
    totalSteps: Int = TOTAL_STEPS,
) {
    // A step past the end still reads as the last one.
    val shown = (currentStep + 1).coerceIn(1, totalSteps.coerceAtLeast(1))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp)
            .padding(top = 12.dp, bottom = 10.dp)
            .semantics(mergeDescendants = true) { contentDescription = "Step $shown of $totalSteps" },
    ) {
        Text(
            text = "STEP $shown OF $totalSteps",
            color = colors.muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
            fontFamily = inter,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            repeat(totalSteps) { index ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (index < shown) colors.accent else colors.border),
                )
            }
        }
    }
}
