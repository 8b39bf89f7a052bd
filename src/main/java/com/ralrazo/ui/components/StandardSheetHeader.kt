package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberHeaderFontFamily
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Canonical bottom-sheet header.
 *
 * Layout (top → bottom):
 *   1. Grabber (38×4 rounded bar, border color)                 — [grabber]
 *   2. Eyebrow label, 11sp, letter-spaced                       — [eyebrow]
 *   3. Optional standalone back ghost + centered display title  — [onBack], [title]
 *
 * The last word of the title is drawn in the accent color with an underline.
 * Everything else uses the standard display title ink so the header reads the
 * same on every modal in the app.
 */
@Composable
fun StandardSheetHeader(
    title: String,
    modifier: Modifier = Modifier,
    eyebrow: String? = null,
    onBack: (() -> Unit)? = null,
    /**
     * Show the small drag-handle pill above the title (default `true`). The
     * grabber is purely decorative.
     */
    grabber: Boolean = true,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    // Split the title so the final word can wear the accent. Single-word titles
    // get an empty lead, which is skipped below.
    val lead = title.substringBeforeLast(' ', "")
    // With no space, the tail is the whole title, so one-word titles are fully accented. A
    // trailing space yields an empty tail and no accented word. In the preview, "What do you want
    // to do today?" splits into lead "What do you want to do" and tail "today?".
    val tail = title.substringAfterLast(' ')

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (grabber) {
            Box(
                modifier = Modifier
                    .padding(bottom = 14.dp)
                    .width(38.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.border),
            )
        }

        // Only null hides the eyebrow. An empty string still draws an empty line and the 6dp
        // spacer.
        if (eyebrow != null) {
            Text(
                text = eyebrow.uppercase(),
                color = colors.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 0.18.em,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
        }

        // Title row supports an optional back ghost on the leading edge and a
        // centered display headline. Using a Box keeps the title perfectly
        // centered regardless of whether a back button is present.
        Box(modifier = Modifier.fillMaxWidth()) {
            if (onBack != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(32.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(colors.surface2)
                        .border(1.dp, colors.border, RoundedCornerShape(9.dp))
                        .clickable(onClick = onBack)
                        .semantics {
                            // The button shows only a glyph, so this label and role are what
                            // accessibility services announce.
                            contentDescription = "Back"
                            role = Role.Button
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "\u2039",
                        color = colors.muted,
                        fontSize = 20.sp,
                        fontFamily = bodyFont,
                    )
                }
            }

            val headerFont = rememberHeaderFontFamily()
            Text(
                text = buildAnnotatedString {
                    if (lead.isNotEmpty()) {
                        // The split drops the separating space, so it is appended back here before
                        // the accented tail.
                        withStyle(SpanStyle(color = colors.text)) { append("$lead ") }
                    }
                    withStyle(
                        SpanStyle(
                            color = colors.accent,
                            textDecoration = TextDecoration.Underline,
                        ),
                    ) { append(tail) }
                },
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(
                        horizontal = if (onBack != null) 40.dp else 0.dp,
                        vertical = 0.dp,
                    ),
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = headerFont,
                textAlign = TextAlign.Center,
                lineHeight = 40.sp,
            )
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun StandardSheetHeader_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        val todayTitle = "What do you want to do today?"
        StandardSheetHeader(
            eyebrow = "Thursday April 23",
            title = todayTitle,
            onBack = {},
        )
    }
}
