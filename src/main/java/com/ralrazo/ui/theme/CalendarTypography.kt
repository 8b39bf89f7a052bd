package com.ralrazo.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Named text styles of the calendar's type scale. Like [com.ralrazo.CalendarText] they set size,
 * line height and weight only, so the font family comes from the surrounding locals.
 */
object CalendarTypography {
    /** Headline levels, largest first. */
    object Headline {
        val first = TextStyle(fontSize = 32.sp, lineHeight = 40.sp, fontWeight = FontWeight.Bold)
    }

    /** Running text. */
    object Body {
        val large = TextStyle(fontSize = 16.sp, lineHeight = 24.sp)
        val medium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    }
}
