package com.ralrazo.alertaction

import androidx.compose.foundation.Image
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.device_mobile
import obnotor.composeapp.generated.resources.link_2
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.applaunch.SheetActionButton
import com.ralrazo.help.helpTopic
import com.ralrazo.links.LinkApp
import com.ralrazo.links.rememberLinkApp
import com.ralrazo.models.AlertAction
import com.ralrazo.models.EventLink
import com.ralrazo.models.withVerb
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.StandardSheetHeader
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheets.AppBottomSheet
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun ChooseActionSheet(
    /** The action the alert has carried so far, if any — its row is marked current. */
    current: AlertAction?,
    /** Names the alert being edited back to the user. */
    contextLine: String,
    onOpenApp: () -> Unit,
    onPhoneCall: () -> Unit,
    onCancel: () -> Unit,
    /** The sheet never fetches these — it only renders what it's handed. */
    meetingLinks: List<EventLink> = emptyList(),
    onJoin: (EventLink) -> Unit = {},
    /** When present, the sheet shows an "Open Link" row. */
    onOpenLink: (() -> Unit)? = null,
) {
    // Dismissing the sheet goes through onCancel, the same as the Cancel button, so callers handle
    // one exit path.
    AppBottomSheet(onDismiss = onCancel, helpTopic = "screen.choose-action") {
        ChooseActionContent(
            current = current,
            contextLine = contextLine,
            onOpenApp = onOpenApp,
            onPhoneCall = onPhoneCall,
            onCancel = onCancel,
            meetingLinks = meetingLinks,
            onJoin = onJoin,
            onOpenLink = onOpenLink,
        )
    }
}

/** The chooser's body minus the sheet chrome. */
@Composable
internal fun ChooseActionContent(
    current: AlertAction?,
    contextLine: String,
    onOpenApp: () -> Unit,
    onPhoneCall: () -> Unit,
    onCancel: () -> Unit,
    meetingLinks: List<EventLink> = emptyList(),
    onJoin: (EventLink) -> Unit = {},
    onOpenLink: (() -> Unit)? = null,
) {
    // Each cast is null unless current is that kind. A null current leaves all three null, so no
    // tile is marked current.
    val currentApp = current as? AlertAction.OpenApp
    val currentCall = current as? AlertAction.Call
    val currentLink = current as? AlertAction.OpenLink
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        ActionSheetHeader("Choose Action", contextLine)

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // One row per meeting link the event carries, ahead of the other actions.
            meetingLinks.forEach { link ->
                val isCurrent = currentLink?.url == link.url
                // The tile shows the app the link will open in; without its icon, the generic
                // video-camera glyph stands in, so the tile is never blank.
                val linkApp = rememberLinkApp(link.url)
                // linkApp is null when no app is known for the URL. The generic glyph then keeps
                // the tile from rendering blank.
                val joinIcon = linkApp?.icon?.let(::BitmapPainter) ?: rememberVectorPainter(Icons.Outlined.Videocam)
                ActionKindTile(
                    icon = joinIcon,
                    title = withVerb("Join", link.title),
                    description = if (isCurrent) {
                        "Currently chosen. The alert offers a Join button that opens the meeting."
                    } else {
                        // opensInText never returns null, so the description is never empty. A
                        // meetingName of "Zoom" on a link titled "Standup" gives "Zoom · Opens in
                        // your browser" when no app is known. If the title is "Zoom", only the
                        // second phrase remains.
                        listOfNotNull(
                            // The provider's name, unless the title already says it.
                            link.kind.meetingName?.takeIf { name -> name != link.title },
                            opensInText(app = linkApp),
                        ).joinToString(" · ")
                    },
                    current = isCurrent,
                    onClick = { onJoin(link) },
                    fullColourIcon = linkApp?.icon != null,
                )
            }
            ActionKindTile(
                icon = painterResource(Res.drawable.device_mobile),
                title = "Open App",
                description = if (currentApp != null) "Currently ${currentApp.app.label}. Tap to change it." else "Launch an app when the alarm rings.",
                current = currentApp != null,
                onClick = onOpenApp,
            )
            ActionKindTile(
                icon = rememberVectorPainter(Icons.Outlined.Call),
                title = "Phone Call",
                description = if (currentCall != null) "Currently ${currentCall.displayName}. Tap to change it." else "Open your phone app with a number ready to dial.",
                current = currentCall != null,
                onClick = onPhoneCall,
            )
            // With no callback there is no Open Link row, and a current open-link action outside
            // the meeting links shows on no tile.
            if (onOpenLink != null) {
                // Highlighted only when the alert's open-link action is not one of the meeting links
                // above; one that matches a meeting link lights that row instead.
                val isCurrentLink = currentLink != null && meetingLinks.none { it.url == currentLink.url }
                ActionKindTile(
                    icon = painterResource(Res.drawable.link_2),
                    title = "Open Link",
                    description = if (isCurrentLink) "Currently ${currentLink!!.label}. Tap to change it." else "Open a page or a meeting when it rings. Pick one of the event's links or add one.",
                    current = isCurrentLink,
                    onClick = onOpenLink,
                )
            }
        }

        // With no action yet, the hint states the one-action rule. Otherwise it warns that picking
        // another kind replaces the current one.
        SheetHint(if (current == null) "An alarm carries one action." else "Picking the other kind replaces the current action.")
        SheetActionButton("Cancel", onClick = onCancel, enabled = true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
    }
}

/** The "Opens in <app>" phrase for a link row — the app's name when one is known, the browser
 *  otherwise. */
fun opensInText(app: LinkApp?): String =
    if (app != null) "Opens in ${app.name}" else "Opens in your browser"

/** A sheet's title, its optional back control, and the situation line that names what
 *  the user is deciding. */
@Composable
internal fun ActionSheetHeader(
    title: String,
    contextLine: String,
    onBack: (() -> Unit)? = null,
) {
    // The whiteout look is off inside a sub-panel.
    StandardSheetHeader(
        title = title,
        modifier = Modifier.padding(top = 4.dp, bottom = 16.dp).helpTopic("screen.choose-action"),
        eyebrow = contextLine,
        onBack = onBack,
        grabber = !inSubPanel(),
    )
}

/** The sheet's context line as a scope label — uppercase tracked faint. */
@Composable
internal fun ContextLine(text: String) {
    val colors = LocalCalendarColors.current
    Text(
        text = text.uppercase(),
        color = colors.faint,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 1.5.sp,
        modifier = Modifier.padding(bottom = 14.dp),
    )
}

/** The closing advisory under the tiles, centered. */
@Composable
internal fun SheetHint(text: String) {
    val colors = LocalCalendarColors.current
    Text(
        text = text,
        color = colors.faint,
        fontSize = 12.sp,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = 18.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 8.dp),
    )
}

/** One action kind as a full-width tile: icon well, title + description, trailing chevron. The
 *  current kind's tile takes the accent border. */
@Composable
private fun ActionKindTile(
    icon: Painter,
    title: String,
    description: String,
    current: Boolean,
    onClick: () -> Unit,
    fullColourIcon: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    // Each row pins the body font explicitly rather than relying on the ambient text style.
    val bodyFont = LocalBodyFontFamily.current
    val shape = RoundedCornerShape(14.dp)
    // No ripple indication; the current-border carries the state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.5.dp, if (current) colors.accent else colors.border, shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A bitmap icon is drawn as-is with Image, because Icon's tint would recolour the whole
        // mark to one colour. Vector and resource icons go through the tinted well below.
        if (fullColourIcon) {
            // The app's own full-colour mark, clipped to the well's 12dp rounding.
            Image(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)),
            )
        } else {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (current) colors.accent else colors.accentBg),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (current) colors.bg else colors.accent,
                )
            }
        }
        // The text column takes all the width left over after the 42dp well and the chevron. Long
        // descriptions wrap here, and the chevron stays at the trailing edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
            Text(description, color = colors.muted, fontSize = 12.sp, fontFamily = bodyFont, lineHeight = 17.sp)
        }
        Text("›", color = colors.muted, fontSize = 18.sp, fontFamily = bodyFont)
    }
}

@Preview
@Composable
private fun ChooseActionPreview() {
    // The tiles and hints read LocalCalendarColors, so the preview supplies a palette. Passing
    // onOpenLink shows the Open Link row, while meetingLinks stays empty.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        ChooseActionSheet(
            current = null,
            contextLine = "Out the door · 7:28 AM",
            onOpenApp = {},
            onPhoneCall = {},
            onCancel = {},
            onOpenLink = {},
        )
    }
}
