package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

const val PERSON_INITIAL_TAG = "person-initial"

/**
 * A circular chip with a person's initials. The circle grows with the system font scale but
 * never shrinks below [size].
 */
@Composable
fun PersonInitial(name: String, size: Dp = 34.dp) {
    val colors = LocalCalendarColors.current
    // The chip grows with font scale but never shrinks: at fontScale 1.3 a 34dp chip is 44.2dp; at
    // 0.85 it stays 34dp.
    val circle = size * LocalDensity.current.fontScale.coerceAtLeast(1f)
    Box(
        modifier =
            Modifier.testTag(PERSON_INITIAL_TAG)
                .size(circle)
                .clip(CircleShape)
                .background(colors.accentBg)
                .border(1.dp, colors.accent, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Glyph size derives from the base size, not the scaled circle, because sp already applies
        // font scale. At 34dp it is 12.5sp for two letters and 14sp for one.
        val initials = initialsOf(name)
        // Two letters get a slightly smaller glyph than one; both scale with the chip's base size.
        val glyphSize = size.value * (if (initials.length > 1) 12.5f else 14f) / 34f
        Text(
            text = initials,
            color = colors.accent,
            fontSize = glyphSize.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * The up-to-two-letter initials of [name]. A name of the form "Member <digits>" yields the digits
 * instead.
 */
fun initialsOf(name: String): String {
    // The filter drops the lone empty piece that splitting a blank name leaves, so a blank name
    // yields no words.
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when {
        words.isEmpty() -> ""
        // "Member 12" gives "12". "Member 12 x" or "Member" alone fall through to ordinary
        // initials.
        words.size == 2 && words[0] == "Member" && words[1].all { it.isDigit() } -> words[1]
        else -> words.take(2).joinToString("") { it.take(1) }.uppercase()
    }
}
