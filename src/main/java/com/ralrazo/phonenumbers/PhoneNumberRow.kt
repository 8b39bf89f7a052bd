/*
 * Draws one phone-number entry as a rounded row: a tinted phone icon, the display name above the
 * number, then trailing controls that depend on which callbacks are passed. When onPick is
 * supplied, the whole row becomes one tappable, selectable target that ends in a check or chevron.
 * Otherwise the row shows a Call pill, plus a × remove target only when onRemove is supplied. Taps
 * on Call go through rememberPhoneCaller, which turns the number into a tel: uri for
 * LocalUriHandler.
 */
package com.ralrazo.phonenumbers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.painterResource

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.phone

import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.models.PhoneNumber
import com.ralrazo.ui.a11y.a11yDecorative
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable

/**
 * Opens `tel:` uris to hand the call off to the platform dialer. If the
 * platform can't open the uri, the click silently no-ops rather than
 * crashing.
 */
@Composable
internal fun rememberPhoneCaller(): (String) -> Unit {
    val uriHandler = LocalUriHandler.current
    // Keying remember on the handler keeps the same lambda across recompositions and builds a new
    // one only when a different handler is provided.
    return remember(uriHandler) {
        { number: String ->
            try {
                // The number goes into the `tel:` uri as stored, less the spaces a uri can't
                // hold.
                uriHandler.openUri("tel:${number.filterNot(Char::isWhitespace)}")
            } catch (_: Throwable) {
                // No URI handler on this platform — ignore the failure.
            }
        }
    }
}

/**
 * Single row in the phone-number list: accent glyph, display-name header
 * and mono number, then either a picker mark (when [onPick] is set) or a
 * "Call" pill followed by an optional × delete tap zone with an
 * accessibility label.
 */
@Composable
internal fun PhoneNumberRow(
    number: PhoneNumber,
    onRemove: (() -> Unit)?,
    background: Color = LocalCalendarColors.current.surface,
    modifier: Modifier = Modifier,
    onPick: (() -> Unit)? = null,
    picked: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val monoFont = LocalMonoFontFamily.current
    val call = rememberPhoneCaller()
    // One shape serves both clip and border, so the outline follows the same 13dp corners the fill
    // is cut to.
    val shape = RoundedCornerShape(13.dp)
    // Modifier order matters here. Clip comes before background so the fill is rounded, and
    // padding comes last so it lies inside the clickable area. A picked row gets a 2dp accent
    // border, any other row a 1dp border in the border color.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(background)
            .border(if (picked) 2.dp else 1.dp, if (picked) colors.accent else colors.border, shape)
            .then(if (onPick != null) Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onPick) else Modifier)
            .then(if (onPick != null) Modifier.a11yLabel(role = Role.Button, selected = picked) else Modifier)
            .padding(start = 14.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PhoneGlyph()
        // Weight 1f gives the text column all the width the glyph and trailing controls leave.
        // Long names and numbers then ellipsize on one line instead of pushing the controls off
        // the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = number.displayName,
                color = colors.text,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The number is shown exactly as stored; only the dial path strips whitespace.
            Text(
                text = number.number,
                color = colors.muted,
                fontSize = 11.5.sp,
                fontFamily = monoFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (onPick != null) {
            // Picker mode — trailing checkmark when picked, chevron otherwise.
            // No call button, no delete button.
            Text(
                text = if (picked) "✓" else "›",
                color = if (picked) colors.accent else colors.muted,
                fontSize = if (picked) 15.sp else 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                modifier = Modifier.a11yDecorative(),
            )
        } else {
            // Keyed on call and number, this lambda is reused across recompositions and rebuilt
            // only when the handler or the entry changes.
            val onCall = remember(call, number) { { call(number.number) } }
            CallButton(onClick = onCall)
            // Rows given a null onRemove show only the Call pill, with no remove target.
            if (onRemove != null) {
                // Padding placed after clickable sits inside the clickable node, so the 4dp on
                // each side enlarges the tap zone around the small × glyph.
                Text(
                    text = "×",
                    color = colors.muted,
                    fontSize = 15.sp,
                    fontFamily = bodyFont,
                    modifier = Modifier
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onRemove)
                        .a11yLabel("Remove ${number.displayName}", role = Role.Button)
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                )
            }
        }
    }
}

@Composable
private fun PhoneGlyph() {
    // Colors are read from LocalCalendarColors here rather than passed in, so the glyph follows
    // whatever palette is in scope.
    val colors = LocalCalendarColors.current
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.accentBg),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription leaves the icon out of the spoken label; the name and number
        // texts carry the meaning.
        Icon(
            painter = painterResource(Res.drawable.phone),
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = colors.accent,
        )
    }
}

@Composable
private fun CallButton(onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    // The label uses the page background color on the accent fill. Padding after clickable makes
    // the whole 12 by 7 dp pill tappable, not just the word.
    Text(
        text = "Call",
        color = colors.bg,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(colors.accent)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}
