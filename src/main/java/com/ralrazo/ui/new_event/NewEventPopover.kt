/*
 * Two composable lambdas that draw fixed icons and are meant to be passed as slot content. Both
 * are 22dp and tinted with the accent colour, which is read from the calendar palette at
 * composition time. Both have a null content description, so accessibility services treat them as
 * decorative.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendar_clock
import com.ralrazo.LocalCalendarColors
import org.jetbrains.compose.resources.painterResource

// Accent-tinted 22dp icons used as slot content.
internal val CalendarClockIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.calendar_clock),
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = LocalCalendarColors.current.accent,
    )
}

/**
 * Unlike CalendarClockIcon, which loads a drawable resource, this one uses the Material Edit
 * vector.
 */
internal val EditIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Edit, contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = LocalCalendarColors.current.accent,
    )
}
