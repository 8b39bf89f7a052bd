/*
 * Keeps one shared composable that draws a small, bold "OVERDUE" tag in white. The tag sets no
 * background of its own, so the white text relies on whatever surface surrounds it.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.localBodyFontFamily

internal object ComposableSingletonsAgendaEventList {

    @JvmField
    val overdueLabel: @Composable () -> Unit = @Composable {
        // The font family comes from the composition local when the tag is composed, so it follows
        // whatever the enclosing tree provides.
        Text(
                    text    = "OVERDUE",
                    color   = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = localBodyFontFamily.current,
                    letterSpacing = 0.5.sp,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                )
    }
}
