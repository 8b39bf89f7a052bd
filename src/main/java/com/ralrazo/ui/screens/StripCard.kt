package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors

private val StripCardShape = RoundedCornerShape(12.dp)

/**
 * The card look for a strip of settings: rounded corners, the surface colour and a hairline
 * border. Padding added after it sits inside the card.
 */
fun stripCard(modifier: Modifier, colors: CalendarColors): Modifier =
    modifier
        .clip(StripCardShape)
        .background(colors.surface)
        .border(1.dp, colors.border, StripCardShape)
