/*
 * Draws an 18 dp bell icon tinted with the accent colour from LocalCalendarColors, so it follows
 * whichever calendar palette the surrounding composition provides.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.bell
import com.ralrazo.LocalCalendarColors
import org.jetbrains.compose.resources.painterResource

@Composable
private fun alertsBellIcon() {
    // A null contentDescription makes accessibility services treat the icon as decoration.
    Icon(
        painter = painterResource(Res.drawable.bell),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = LocalCalendarColors.current.accent,
    )
}
