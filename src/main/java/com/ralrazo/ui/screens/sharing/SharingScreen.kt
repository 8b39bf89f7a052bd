/*
 * Builds the calendar-sharing entry screen in Compose: a scrolling column with a title, two intro
 * paragraphs, three action cards and a footer. Colours are read from LocalCalendarColors and fonts
 * from LocalHeaderFontFamily and LocalBodyFontFamily in each composable, so the same tree renders
 * in whichever palette is provided, as the two previews show. Apart from the scroll position, the
 * screen holds no state. Each card's button passes its click straight to one of the three
 * callbacks given to SharingScreen. All three cards share the SharingCard frame and differ only in
 * their texts and in whether the action uses the solid or the tinted button style.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.darkSandColors
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Entry screen for calendar sharing.
 * Explains what sharing means and routes the user into one of three QR-based flows:
 *  1) "Invite someone" — you show them a code to scan
 *  2) "Been invited" — they show you a code to scan
 *  3) "Link a browser" — scan the code shown by the web app
 */
@Composable
fun SharingScreen(
    onShowInviteCode: () -> Unit,
    onScanQrCode: () -> Unit,
    onLinkBrowser: () -> Unit,
) = SharingScreenContent(
    onShowInviteCode = onShowInviteCode,
    onScanQrCode = onScanQrCode,
    onLinkBrowser = onLinkBrowser,
)

/**
 * Lays out the whole screen top to bottom and wires each callback to exactly one card; the
 * callbacks are passed through unchanged.
 */
@Composable
internal fun SharingScreenContent(
    onShowInviteCode: () -> Unit,
    onScanQrCode: () -> Unit,
    onLinkBrowser: () -> Unit,
) {
    // Read once here for the page background; each child reads the same local again for its own
    // colours.
    val colors = LocalCalendarColors.current

    // Modifier order matters: the horizontal padding comes after verticalScroll, so it pads the
    // scrolled content while the scroll area itself spans the full width.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            // Background is applied before the navigation-bar padding so it also covers that area.
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HelpScreenTopic("screen.sharing")
        // The title is placed inside ScreenHeadingWithHelp's slot, pinned to the top centre of
        // that area.
        ScreenHeadingWithHelp(contentAlignment = Alignment.TopCenter) { SharingScreenTitle() }

        Spacer(modifier = Modifier.height(16.dp))
        IntroText()

        Spacer(modifier = Modifier.height(20.dp))

        // Together with the spacer above, this leaves 40dp between the intro text and the first
        // card.
        Spacer(modifier = Modifier.height(20.dp))
        InviteCard(onShowInviteCode = onShowInviteCode)
        // The gaps between cards are 13dp, narrower than the 20dp gaps above and below the card
        // group.
        Spacer(modifier = Modifier.height(13.dp))
        JoinCard(onScanQrCode = onScanQrCode)
        Spacer(modifier = Modifier.height(13.dp))
        LinkBrowserCard(onLinkBrowser = onLinkBrowser)
        Spacer(modifier = Modifier.height(20.dp))
        ReassuranceFooter()
        Spacer(modifier = Modifier.height(24.dp))
    }
}

@Composable
private fun SharingScreenTitle() {
    val colors = LocalCalendarColors.current
    Text(
        text = "Share Your Calendar",
        color = colors.text,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalHeaderFontFamily.current,
        textAlign = TextAlign.Center,
        lineHeight = 36.sp,
    )
}

@Composable
private fun IntroText() {
    // Start alignment positions each paragraph block within the column, while TextAlign.Center in
    // IntroParagraph centres the lines inside each block.
    Column(
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both paragraphs go through IntroParagraph so they share one muted style and 13sp size.
        IntroParagraph("See each other's events to coordinate with loved ones. Their events will appear on your calendar and yours on theirs.")
        IntroParagraph("All events use quantum-safe encryption, meaning that no one, not even us, can view your data.")
    }
}

@Composable
private fun IntroParagraph(text: String) {
    val colors = LocalCalendarColors.current
    Text(
        text = text,
        color = colors.muted,
        fontSize = 13.sp,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp,
    )
}

/**
 * This is the only card that uses the solid PrimaryActionButton, so it stands out as the main
 * action.
 */
@Composable
private fun InviteCard(onShowInviteCode: () -> Unit) {
    SharingCard(
        title = "Invite Someone",
        description = "Show them a QR code to scan.",
    ) {
        // The primary button applies fillMaxWidth itself, so no modifier is passed here, unlike
        // the tinted buttons below.
        PrimaryActionButton(
            label = "Show an Invite Code",
            icon = Icons.Filled.QrCode2,
            onClick = onShowInviteCode,
        )
    }
}

@Composable
private fun JoinCard(onScanQrCode: () -> Unit) {
    SharingCard(
        title = "Been Invited?",
        description = "Scan the code showing on their phone.",
    ) {
        // TintedActionButton does not fill the width on its own, so the caller supplies
        // fillMaxWidth to match the primary button's width.
        TintedActionButton(
            label = "Scan an Invite Code",
            icon = Icons.Filled.QrCodeScanner,
            onClick = onScanQrCode,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun LinkBrowserCard(onLinkBrowser: () -> Unit) {
    SharingCard(
        title = "Use Datebook On A Computer",
        description = "Open web.datebook.example, then scan the code it shows.",
    ) {
        // This button uses the same scanner icon and tinted style as JoinCard and differs only in
        // its label and callback.
        TintedActionButton(
            label = "Link A Browser",
            icon = Icons.Filled.QrCodeScanner,
            onClick = onLinkBrowser,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Shared card chrome: a surface-coloured rounded container holding a centred title, a
 * descriptive line, and an action supplied via [content].
 */
@Composable
private fun SharingCard(
    title: String,
    description: String,
    content: @Composable () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // clip comes before background so the surface colour is drawn only inside the 14dp rounded
    // shape, and padding comes after background so the padded margin is filled with that colour
    // too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .padding(horizontal = 16.dp, vertical = 17.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = colors.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = description,
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = LocalBodyFontFamily.current,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        Spacer(modifier = Modifier.height(13.dp))
        // The action slot is placed last, 13dp below the description, and is composed inside this
        // centred column.
        content()
    }
}

/** Primary action — solid accent background with a contrasting label. */
@Composable
private fun PrimaryActionButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // No modifier parameter is exposed, so every primary button is full width and 48dp tall.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(11.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.accent,
            contentColor = colors.bg,
        ),
    ) {
        ButtonLabel(label, icon, fontSize = 14.sp)
    }
}

/**
 * Secondary action — tinted accent background with accent text and an accent outline.
 */
@Composable
private fun TintedActionButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(11.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = colors.accentBg,
            contentColor = colors.accent,
        ),
        border = BorderStroke(1.dp, colors.accent),
        // Horizontal-only content padding, narrower than the button default.
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        // The font is half a point smaller than the primary button's 14sp.
        ButtonLabel(label, icon, fontSize = 13.5.sp)
    }
}

@Composable
private fun ButtonLabel(label: String, icon: ImageVector, fontSize: TextUnit) {
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(modifier = Modifier.width(7.dp))
    Text(
        text = label,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        maxLines = 1,
    )
}

@Composable
private fun ReassuranceFooter() {
    val colors = LocalCalendarColors.current
    // Uses the faint colour at 11sp, the smallest text on the screen, below the muted intro and
    // card descriptions.
    Text(
        text = "No account needed. Nothing is stored on a server.",
        color = colors.faint,
        fontSize = 11.sp,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Center,
        lineHeight = 16.sp,
    )
}

@Preview
@Composable
private fun SharingScreen_Light_Preview() {
    // Providing the light palette here is what makes every LocalCalendarColors read on the screen
    // resolve to it in this preview.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        SharingScreen(onShowInviteCode = {}, onScanQrCode = {}, onLinkBrowser = {})
    }
}

@Preview
@Composable
private fun SharingScreen_Dark_Preview() {
    // Same screen as the light preview with only the palette swapped, with no-op callbacks because
    // nothing is navigated in a preview.
    CompositionLocalProvider(LocalCalendarColors provides darkSandColors) {
        SharingScreen(onShowInviteCode = {}, onScanQrCode = {}, onLinkBrowser = {})
    }
}
