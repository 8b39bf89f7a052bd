package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton

import java.util.Locale

/** The length of a sharing code, before the dashes that make it readable. */
internal const val CODE_LENGTH = 24

/** How many characters of the code are shown together between dashes. */
internal const val CODE_GROUP_SIZE = 4

/** How many groups of the code a displayed line holds. */
internal const val CODE_GROUPS_PER_LINE = 3

/** The longest partner name that is kept. */
internal const val PARTNER_NAME_MAX = 24

/** A small centred hint explaining how letters and numbers of the code are coloured. */
@Composable
internal fun ColourKeyHint() {
    // The theme is read from the system setting, so the wording changes with it on each
    // recomposition.
    val letterColourName = if (isSystemInDarkTheme()) "white" else "black"
    Text(
        text = "Letters are $letterColourName, numbers are gold",
        color = LocalCalendarColors.current.faint,
        fontSize = 11.sp,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center,
    )
}

/** The code split into groups joined by dashes. */
internal fun formatCodeForDisplay(code: String): String =
    code.chunked(CODE_GROUP_SIZE).joinToString("-")

/** The code split into dashed groups, a fixed number of groups per line. */
internal fun codeDisplayLines(code: String): List<String> =
    code.chunked(CODE_GROUP_SIZE)
        .chunked(CODE_GROUPS_PER_LINE)
        .map { it.joinToString("-") }

/** Upper-cases the input and keeps only the letters A–Z and digits 0–9. */
internal fun codeCharactersIn(raw: String): String =
    raw.uppercase(Locale.ROOT).filter { it in 'A'..'Z' || it in '0'..'9' }

/** Cleans typed code input and caps it at the code's length. */
internal fun sanitiseCodeInput(raw: String): String =
    codeCharactersIn(raw).take(CODE_LENGTH)

/** The title of a full-screen sharing route: centred, house serif, set large. */
@Composable
internal fun SharingTitle(text: String) {
    val colors = LocalCalendarColors.current
    Text(
        text = text,
        color = colors.text,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalHeaderFontFamily.current,
        lineHeight = 34.sp,
        textAlign = TextAlign.Center,
    )
}

/** A secondary line under a sharing title: centred, muted, in the small body face. */
@Composable
internal fun SharingLead(text: String) {
    val colors = LocalCalendarColors.current
    Text(
        text = text,
        color = colors.muted,
        fontSize = 13.sp,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = 21.sp,
        textAlign = TextAlign.Center,
    )
}

/** The full-width filled button that takes the next step in a sharing flow. */
@Composable
internal fun SharingPrimaryButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    val colors = LocalCalendarColors.current
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(11.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.accent,
            contentColor = colors.bg,
            // Disabled, the fill and the label dim so the button still reads as itself.
            disabledContainerColor = colors.accent.copy(alpha = 0.4f),
            disabledContentColor = colors.bg.copy(alpha = 0.7f),
        ),
    ) {
        // No colour is set on the label, so it takes the content colour in scope, which the button
        // colours above supply, including the dimmed one when disabled.
        Text(text = label, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = LocalBodyFontFamily.current)
    }
}

/**
 * The full-width outlined button for a secondary action in a sharing flow. The
 * label uses [labelColour] when given, otherwise the ordinary text colour.
 */
@Composable
internal fun SharingSecondaryButton(
    label: String,
    onClick: () -> Unit,
    labelColour: Color? = null,
) {
    val colors = LocalCalendarColors.current
    // The outline uses the palette's border colour rather than the default outline, matching the
    // bordered notes and badges.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(11.dp),
        border = BorderStroke(1.dp, colors.border),
    ) {
        // A null labelColour falls back to the ordinary text colour, so callers pass one only to
        // mark an action out.
        Text(text = label, color = labelColour ?: colors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = LocalBodyFontFamily.current)
    }
}

/** A large icon centred in a bordered round badge, marking the outcome of a sharing step. */
@Composable
internal fun SharingOutcomeMark(
    icon: ImageVector,
    tint: Color,
    background: Color,
    border: Color,
) {
    // Corners of 38dp on a 76dp box make the badge a circle. Clipping comes before the background
    // so the fill is round, and the border uses the same shape so it follows that outline.
    Box(
        modifier = Modifier
            .size(76.dp)
            .clip(RoundedCornerShape(38.dp))
            .background(background)
            .border(1.dp, border, RoundedCornerShape(38.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative, so accessibility services skip it.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = tint,
        )
    }
}

/** An explanatory note: a small icon beside a line or two of muted text, in a bordered card. */
@Composable
internal fun SharingNote(
    icon: ImageVector,
    text: String,
) {
    val colors = LocalCalendarColors.current
    // Clipping precedes the background so the fill is rounded. Padding comes after the border, so
    // the inset sits inside the stroke rather than around it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon only decorates the note, and the text beside it carries the meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.muted,
        )
        Text(
            text = text,
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 18.sp,
        )
    }
}

/** Drops leading whitespace from a typed partner name and caps its length. */
internal fun sanitisePartnerName(raw: String): String {
    // Only leading whitespace is dropped, so a space typed between words survives while the name
    // is typed. Trimming comes before the cap, so leading spaces never count towards
    // PARTNER_NAME_MAX: "   Sam Lee" becomes "Sam Lee", and a 30-character name keeps its first
    // 24.
    return raw.trimStart().take(PARTNER_NAME_MAX)
}
