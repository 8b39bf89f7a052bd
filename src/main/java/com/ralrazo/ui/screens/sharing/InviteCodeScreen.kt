package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import com.ralrazo.sharing.link.SharingLinks
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import com.ralrazo.ui.sheets.AppBottomSheet

import org.jetbrains.compose.ui.tooling.preview.Preview

// Font size of each glyph in the read-aloud code; sp is kept so the glyphs still
// scale with the user's font preference.
private val CODE_GLYPH_SIZE = 22.sp

/**
 * The invite screen shown to the friend: a QR of the pairing link, a waiting status,
 * and a trigger that opens a sheet with the code to type by hand.
 *
 * [secondsUntilNewCode] drives the "New code in m:ss" line; `null` shows that the
 * code will not expire.
 */
@Composable
fun InviteCodeScreen(
    code: String,
    secondsUntilNewCode: Int?,
    onCancel: () -> Unit,
    justRefreshed: Boolean = false,
) {
    InviteCodeScreenContent(
        code = code,
        secondsUntilNewCode = secondsUntilNewCode,
        onCancel = onCancel,
        justRefreshed = justRefreshed,
        startWithCodeShown = false,
    )
}

/**
 * The public screen always passes `startWithCodeShown = false`. The previews pass `true` so the
 * sheet is already open on first frame.
 */
@Composable
internal fun InviteCodeScreenContent(
    code: String,
    secondsUntilNewCode: Int?,
    onCancel: () -> Unit,
    justRefreshed: Boolean = false,
    startWithCodeShown: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    // Whether the sheet with the hand-typed code is open.
    var showingCode by remember { mutableStateOf(startWithCodeShown) }

    // The background comes before `navigationBarsPadding`, so the colour also fills behind the
    // navigation bar while the content stays clear of it. Scrolling keeps the buttons reachable on
    // short screens or with large font settings.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Help topic for this screen.
        HelpScreenTopic("screen.invite-code")

        ScreenHeadingWithHelp(contentAlignment = Alignment.TopCenter) {
            ScreenTitle()
        }

        Spacer(Modifier.height(14.dp))

        InviteLead()

        Spacer(Modifier.height(20.dp))

        QrPanel(code = code)

        Spacer(Modifier.height(24.dp))

        WaitingStatus(secondsUntilNewCode = secondsUntilNewCode)

        Spacer(Modifier.height(20.dp))

        ShowCodeTrigger(onClick = { showingCode = true })

        Spacer(Modifier.height(10.dp))

        CancelButton(onCancel = onCancel)

        Spacer(Modifier.height(24.dp))
    }

    // The sheet is emitted outside the scrolling Column, so the column's padding and scroll do not
    // apply to it. Dismissing clears `showingCode`, which removes the sheet from composition.
    if (showingCode) {
        ReadItOutSheet(
            code = code,
            justRefreshed = justRefreshed,
            onDismiss = { showingCode = false },
        )
    }
}

/** Button that opens the sheet with the code to type by hand: a chevron plus the label. */
@Composable
private fun ShowCodeTrigger(onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    // This button, Close and Cancel share the same 48dp height, 11dp corners and 1dp border, so
    // the three match.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(11.dp),
        border = BorderStroke(1.dp, colors.border),
    ) {
        // The icon has no content description because the label beside it already names the
        // action.
        Icon(
            Icons.Filled.KeyboardArrowUp,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.accent,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "Manual Code Share",
            color = colors.accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * Bottom sheet with the code to type by hand, the colour key and a Close button.
 * After a regenerate, "NEW CODE" leads the code.
 */
@Composable
private fun ReadItOutSheet(
    code: String,
    justRefreshed: Boolean,
    onDismiss: () -> Unit,
) {
    AppBottomSheet(onDismiss = onDismiss) {
        // Navigation-bar padding keeps the Close button clear of the system bar at the bottom of
        // the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(20.dp))

            Text(
                "Share This Code Instead",
                color = LocalCalendarColors.current.text,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalHeaderFontFamily.current,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(8.dp))

            Text(
                "They can type this on their phone. It is the same code the square carries.",
                color = LocalCalendarColors.current.muted,
                fontSize = 12.sp,
                fontFamily = LocalBodyFontFamily.current,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )

            Spacer(Modifier.height(18.dp))

            // `justRefreshed` is read on every recomposition. If the code is regenerated while the
            // sheet is open, the marker appears without reopening the sheet.
            if (justRefreshed) {
                NewCodeMarker()
                Spacer(Modifier.height(10.dp))
            }

            // The sheet shows the same `code` the QR encodes, so a regenerate updates both
            // together.
            PairingCodeBlock(code = code)

            Spacer(Modifier.height(12.dp))

            ColourKeyHint()

            Spacer(Modifier.height(22.dp))

            CloseSheetButton(onDismiss = onDismiss)

            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
private fun CloseSheetButton(onDismiss: () -> Unit) {
    val colors = LocalCalendarColors.current
    OutlinedButton(
        onClick = onDismiss,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(11.dp),
        border = BorderStroke(1.dp, colors.border),
    ) {
        Text(
            "Close",
            color = colors.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/** Centered 30sp bold heading. */
@Composable
internal fun ScreenTitle() {
    Text(
        "Your Invite Code",
        color = LocalCalendarColors.current.text,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalHeaderFontFamily.current,
        textAlign = TextAlign.Center,
        lineHeight = 36.sp,
    )
}

/** The one-sentence instruction above the QR panel. */
@Composable
private fun InviteLead() {
    Text(
        "Ask them to open Calendite and scan this.",
        color = LocalCalendarColors.current.muted,
        fontSize = 13.sp,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp,
    )
}

/**
 * QR of the invite link for [code] (see [inviteLinkFor]) on a white field, with a
 * short caption. Draws nothing if the link cannot be encoded.
 */
@Composable
private fun QrPanel(code: String) {
    // Keyed on the code, so recompositions do not re-encode the QR.
    val matrix = remember(code) { encodeQrCode(inviteLinkFor(code)) } ?: return
    // Reached only when the link was encoded. If it was not, the caption is skipped along with the
    // QR.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // White field behind the modules, so a scanner finds dark on light under
        // the dark theme too; the padding is the quiet zone.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 176dp QR plus 12dp of padding on each side gives a 200dp white square.
            QrImage(qr = matrix, modifier = Modifier.size(176.dp))
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "Point their camera at this",
            color = LocalCalendarColors.current.muted,
            fontSize = 11.5.sp,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/** The live pairing link that the QR carries for [code]. */
fun inviteLinkFor(code: String): String = SharingLinks.livePairingUrl(code)

/** The code split into display lines, one [PairingCodeLine] each. */
@Composable
internal fun PairingCodeBlock(code: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Lines are rendered top to bottom in the order `codeDisplayLines` returns them, spaced
        // 4dp apart.
        for (line in codeDisplayLines(code)) {
            PairingCodeLine(line)
        }
    }
}

/** One line of the code, one [Text] per glyph: `-` faint, digits accent, letters ink. */
@Composable
private fun PairingCodeLine(line: String) {
    val colors = LocalCalendarColors.current
    // The glyphs sit on a shared bottom edge, so glyphs of different heights still line up.
    Row(verticalAlignment = Alignment.Bottom) {
        // Each glyph gets its own `Text` so it can carry its own colour. The mono font keeps every
        // glyph the same width, so the lines stay aligned.
        line.forEach { character ->
            val color = when {
                // The dash is checked first. `isDigit` follows Unicode, so any digit character
                // takes the accent colour. Everything else, letters included, uses the text
                // colour.
                character == '-' -> colors.faint
                character.isDigit() -> colors.accent
                else -> colors.text
            }
            Text(
                text = character.toString(),
                color = color,
                fontSize = CODE_GLYPH_SIZE,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalMonoFontFamily.current,
            )
        }
    }
}

/** Small accent label shown above a freshly regenerated code. */
@Composable
internal fun NewCodeMarker() {
    val colors = LocalCalendarColors.current
    Text(
        "NEW CODE",
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(colors.accentBg)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = colors.accent,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 1.4.sp,
    )
}

/**
 * "Waiting for them to join…" plus either the countdown to the next code or, when
 * [secondsUntilNewCode] is `null`, a warning that the code will not expire.
 */
@Composable
private fun WaitingStatus(secondsUntilNewCode: Int?) {
    val colors = LocalCalendarColors.current
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Waiting for them to join…",
            color = colors.muted,
            fontSize = 12.5.sp,
            fontFamily = LocalBodyFontFamily.current,
        )
        // `null` means the code has no expiry, so that line uses the danger colour instead of
        // showing a countdown.
        if (secondsUntilNewCode == null) {
            Text(
                "This code will not expire",
                color = colors.danger,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalBodyFontFamily.current,
            )
        } else {
            // A negative value here shows as "0:00" because `formatCountdown` clamps it.
            Text(
                text = "New code in " + formatCountdown(secondsUntilNewCode),
                color = colors.muted,
                fontSize = 12.5.sp,
                fontFamily = LocalBodyFontFamily.current,
            )
        }
    }
}

/** Cancels the invite. */
@Composable
private fun CancelButton(onCancel: () -> Unit) {
    val colors = LocalCalendarColors.current
    OutlinedButton(
        onClick = onCancel,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(11.dp),
        border = BorderStroke(1.dp, colors.border),
    ) {
        Text(
            "Cancel",
            color = colors.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * "m:ss" with a two-digit seconds field, negatives clamped to zero —
 * `92` → `1:32`, `65` → `1:05`.
 */
internal fun formatCountdown(totalSeconds: Int): String {
    // Negative input is clamped, so a countdown that runs past zero shows "0:00" rather than a
    // minus sign.
    val safe = totalSeconds.coerceAtLeast(0)
    // The preview value works out as 552 / 60 = 9 minutes, with 552 % 60 = 12 left over, giving
    // "9:12".
    val minutes = safe / 60
    val seconds = safe % 60
    // Seconds under ten get a leading zero so the field is always two digits; 9 becomes "0:09".
    val secDisplay = if (seconds < 10) "0$seconds" else "$seconds"
    return "$minutes:$secDisplay"
}

@Preview
@Composable
private fun InviteCode_Light_Preview() {
    // Each screen preview is rendered under both the light and the dark palette.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        InviteCodeScreen(
            code = PREVIEW_CODE,
            secondsUntilNewCode = 552,
            onCancel = {},
        )
    }
}

@Preview
@Composable
private fun InviteCode_Dark_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides darkSandColors) {
        InviteCodeScreen(
            code = PREVIEW_CODE,
            secondsUntilNewCode = 552,
            onCancel = {},
        )
    }
}

@Preview
@Composable
private fun InviteCode_CodeSheet_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // The sheet starts open here because `startWithCodeShown` is true. `justRefreshed` is left
        // false, so no "NEW CODE" marker is drawn.
        InviteCodeScreenContent(code = PREVIEW_CODE, secondsUntilNewCode = 552, startWithCodeShown = true, onCancel = {})
    }
}

@Preview
@Composable
private fun InviteCode_CodeSheet_Dark_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides darkSandColors) {
        InviteCodeScreenContent(code = PREVIEW_CODE, secondsUntilNewCode = 552, startWithCodeShown = true, onCancel = {})
    }
}

/** 24 Crockford glyphs. */
private const val PREVIEW_CODE = "K7M4F2X94BQR1TZP9WVC3HND"
