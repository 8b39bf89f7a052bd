/*
 * Renders an event link as a compact card and opens it when tapped. LinkRow looks up the app that
 * claims the URL once, through rememberLinkApp, and passes that result to both LinkGlyph and
 * OpensInLine, so the icon and the "Opens in" line always agree. Without onPick, the row ends in
 * an Open or Join button and an optional remove mark. With onPick, the whole row becomes the tap
 * target and ends in a check or chevron instead. Taps go through rememberLinkOpener, which tries
 * LocalLinkApps first and uses the platform URI handler only when that call returns false.
 */
package com.ralrazo.links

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
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.link_2

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.models.EventLink
import com.ralrazo.models.LinkKind
import com.ralrazo.ui.a11y.a11yDecorative
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.resources.painterResource

/** The app that claims [url], or null when none does or the lookup fails. */
@Composable
fun rememberLinkApp(url: String): LinkApp? {
    val linkApps = LocalLinkApps.current
    // Keyed on both url and linkApps, so a different provided LinkApps also redoes the lookup. An
    // exception from appFor becomes null, which the UI shows as the browser fallback.
    return remember(url, linkApps) { runCatching { linkApps.appFor(url) }.getOrNull() }
}

/** Opens a link in its app, falling back to the platform URI handler. */
@Composable
fun rememberLinkOpener(): (String, LinkKind) -> Unit {
    val linkApps = LocalLinkApps.current
    val uriHandler = LocalUriHandler.current
    // The lambda keeps the same identity while linkApps and uriHandler are unchanged, which keeps
    // the onOpen lambda that LinkRow remembers stable too. If openUri throws, the error is
    // swallowed, so a failed open does nothing visible.
    return remember(linkApps, uriHandler) {
        { url: String, kind: LinkKind ->
            if (!linkApps.open(url, kind)) runCatching { uriHandler.openUri(url) }
        }
    }
}

/**
 * The compact card a link renders as: a glyph, bold title, dim URL, then a
 * line saying which app will open it.
 */
@Composable
fun LinkRow(
    link: EventLink,
    /** Whether to show where the link came from. */
    showSource: Boolean,
    /** Non-null shows a remove button; null hides it. */
    onRemove: (() -> Unit)?,
    /** Card fill; defaults to the theme surface. */
    background: Color = LocalCalendarColors.current.surface,
    modifier: Modifier = Modifier,
    /** When set, the whole row becomes a pick target and shows a check or
     *  chevron in place of the open and remove buttons. */
    onPick: (() -> Unit)? = null,
    /** Shows the accent border and a check mark. */
    picked: Boolean = false,
) {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val openLink = rememberLinkOpener()
    // Remembered per URL so recomposition doesn't repeat the lookup.
    val app = rememberLinkApp(link.url)
    val shape = RoundedCornerShape(13.dp)
    // Modifier order matters here. The clip comes before the background so the fill follows the
    // 13dp corners. The clickable comes before the padding so the padded area is tappable. A
    // picked row gets a 2dp accent border instead of the 1dp border colour.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(background)
            .border(if (picked) 2.dp else 1.dp, if (picked) c.accent else c.border, shape)
            .then(
                onPick?.let {
                    // A null indication means no ripple. Pick state shows only through the border
                    // and the trailing mark.
                    Modifier.clickable(
                        remember { MutableInteractionSource() },
                        null,
                        onClick = it,
                    )
                } ?: Modifier,
            )
            .then(
                if (onPick != null) Modifier.a11yLabel(role = Role.Button, selected = picked)
                else Modifier,
            )
            .padding(start = 14.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LinkGlyph(link.kind, app)
        // Weight 1 gives the text column all the leftover width, so the trailing controls keep
        // their size and long text ellipsizes.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                link.title,
                color = c.text, fontSize = 14.5.sp, fontWeight = FontWeight.Bold,
                fontFamily = body, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // At most one prefix is removed, because a URL can start with only one of them. For
            // example, an https URL loses exactly its first eight characters, and any other scheme
            // is shown as is.
            Text(
                link.url.removePrefix("https://").removePrefix("http://"),
                color = c.muted, fontSize = 11.5.sp, fontFamily = LocalMonoFontFamily.current,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Gets the same looked-up app as the glyph above.
            OpensInLine(app)
            if (showSource) {
                Text(
                    link.source.label,
                    modifier = Modifier.padding(top = 2.dp),
                    color = c.faint, fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
                    fontFamily = body,
                )
            }
        }
        if (onPick != null) {
            // The mark is decorative because the row's a11yLabel already reports picked through
            // its selected flag.
            Text(
                if (picked) "\u2713" else "\u203a",
                modifier = Modifier.a11yDecorative(),
                color = if (picked) c.accent else c.muted,
                fontSize = if (picked) 15.sp else 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = body,
            )
        } else {
            val meeting = link.kind.isMeeting
            // Keyed on openLink and link, so the click handler is rebuilt only when the link or
            // the opener changes.
            val onOpen = remember(openLink, link) { { openLink(link.url, link.kind) } }
            OpenButton(meeting, onOpen)
            if (onRemove != null) {
                val removeSource = remember { MutableInteractionSource() }
                // The label names the link's title so a screen reader can tell several remove
                // buttons apart. Because the clickable comes before the padding, the 4dp padding
                // also counts toward the tap area.
                Text(
                    "×",
                    modifier = Modifier
                        .clickable(removeSource, null, onClick = onRemove)
                        .a11yLabel("Remove ${link.title}", role = Role.Button)
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    color = c.muted, fontSize = 15.sp, fontFamily = body,
                )
            }
        }
    }
}

/**
 * Shows which app will open this link before the user taps it, falling back
 * to "your browser" when no app claims the URL.
 */
@Composable
fun OpensInLine(app: LinkApp?) {
    val c = LocalCalendarColors.current
    Text(
        if (app != null) "Opens in ${app.name}" else "Opens in your browser",
        modifier = Modifier.padding(top = 3.dp),
        color = c.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun LinkGlyph(kind: LinkKind, app: LinkApp?, size: Dp = 34.dp) {
    val c = LocalCalendarColors.current
    val icon = app?.icon
    // Uses the app's icon only when an app was found and it has an icon. Otherwise it draws a
    // tinted tile based on the link kind.
    if (icon != null && app != null) {
        // Prefer the app's own icon when there is one.
        Image(
            icon, contentDescription = app.name,
            modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.29f)),
        )
        return
    }
    // The corner radius scales with size. At the default of 34dp, 34 × 0.29 gives about 9.86dp.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.29f))
            .background(if (kind.isMeeting) c.accent else c.accentBg),
        contentAlignment = Alignment.Center,
    ) {
        // A meeting link gets a solid accent tile with a camera icon in the background colour,
        // described by meetingName. Any other link gets a pale accentBg tile with an undescribed
        // link icon in accent.
        if (kind.isMeeting) {
            Icon(
                Icons.Outlined.Videocam, contentDescription = kind.meetingName,
                modifier = Modifier.size(18.dp), tint = c.bg,
            )
        } else {
            Icon(
                painterResource(Res.drawable.link_2), contentDescription = null,
                modifier = Modifier.size(17.dp), tint = c.accent,
            )
        }
    }
}

@Composable
private fun OpenButton(meeting: Boolean, onClick: () -> Unit) {
    val c = LocalCalendarColors.current
    // Uses the same colour scheme as LinkGlyph: solid accent with "Join" for meetings, pale
    // accentBg with "Open" otherwise. Clicks show no ripple.
    Text(
        if (meeting) "Join" else "Open",
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (meeting) c.accent else c.accentBg)
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (meeting) c.bg else c.accent,
        fontSize = 12.sp, fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
    )
}
