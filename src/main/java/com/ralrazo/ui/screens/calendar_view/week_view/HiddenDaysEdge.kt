/*
 * Draws a full-width strip along the bottom of the week view that fades from transparent into the
 * calendar background and says how many days are hidden below. When the count is zero or negative
 * it composes nothing. Its colors come from the passed CalendarColors, and it registers the help
 * topic "week.hidden-days". Two previews render it with the light sand palette, using counts of 3
 * and 1 to show the plural and singular wording.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.localCalendarColors
import com.ralrazo.help.helpTopic
import org.jetbrains.compose.ui.tooling.preview.Preview

/** Height of the bottom edge strip. */
private val EdgeHeight = 26.dp

/**
 * The bottom gradient strip telling how many days sit hidden below.
 * Draws nothing when no days are hidden.
 */
@Composable
fun HiddenDaysEdge(
    hidden: Int,
    colors: CalendarColors,
    inter: FontFamily,
    modifier: Modifier = Modifier,
) {
    // Returning early here means the strip takes no space, and negative counts are treated the
    // same as zero.
    if (hidden <= 0) return
    // The gradient stays transparent for the top 55% so content shows through, then holds the
    // background at 94% alpha. Because the padding comes after the background, the gradient fills
    // the whole strip and only the text is lifted 4dp.
    Box(
        modifier
            .fillMaxWidth()
            .height(EdgeHeight)
        .helpTopic("week.hidden-days")
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.55f to colors.bg.copy(alpha = 0.94f),
                    1f to colors.bg.copy(alpha = 0.94f),
                ),
            )
            .padding(bottom = 4.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Only exactly 1 gets the singular wording; for example, 3 reads "3 more days below".
        Text(
            if (hidden == 1) "1 more day below" else "$hidden more days below",
            color = colors.accent, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            fontFamily = inter,
        )
    }
}

@Preview(widthDp = 763, heightDp = 40, showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun HiddenDaysEdge_Preview() {
    // Providing the light sand palette here makes localCalendarColors.current on the next line
    // resolve to it.
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        HiddenDaysEdge(hidden = 3, colors = localCalendarColors.current, inter = FontFamily.Default)
    }
}

@Preview(widthDp = 763, heightDp = 40, showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun HiddenDaysEdgeOne_Preview() {
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        HiddenDaysEdge(hidden = 1, colors = localCalendarColors.current, inter = FontFamily.Default)
    }
}
