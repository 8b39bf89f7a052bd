/*
 * Shared Compose building blocks for the calendar-sync screens: two mappings from a provider to
 * its sign-in hint and logo, plus styled tiles, overlines, cards, tappable fields, hints, pill
 * buttons, sheet padding and an empty state. Every composable reads its palette from
 * LocalCalendarColors and, where it draws text, its font from LocalBodyFontFamily, so the
 * surrounding composition decides the look. ProviderMark draws the drawable chosen by logo(), and
 * SyncCard takes ColumnScope content so callers stack their own rows inside it. The preview shows
 * the intended nesting under LightSandColors.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendar
import obnotor.composeapp.generated.resources.chevron_right
import obnotor.composeapp.generated.resources.logo_google
import obnotor.composeapp.generated.resources.logo_microsoft

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.ui.adaptive.clickable

/**
 * This `when` is an expression with no else branch, so the compiler requires every provider case
 * to be handled; a new provider will not compile until it gets a hint here.
 */
fun CalendarProvider.signInHint(): String = when (this) {
    CalendarProvider.Google -> "Gmail or Workspace"
    CalendarProvider.Microsoft -> "Microsoft 365 or Live"
    CalendarProvider.Apple -> "iCloud Calendar"
    CalendarProvider.CalDav -> "Fastmail, Nextcloud, Zoho and others"
}

/**
 * Only Google and Microsoft get brand logos; for example, Apple resolves to Res.drawable.calendar,
 * the same drawable as CalDav.
 */
fun CalendarProvider.logo(): DrawableResource = when (this) {
    CalendarProvider.Google -> Res.drawable.logo_google
    CalendarProvider.Microsoft -> Res.drawable.logo_microsoft
    // These share a neutral calendar glyph.
    CalendarProvider.Apple, CalendarProvider.CalDav -> Res.drawable.calendar
}

/** Rounded-square tile hosting a provider’s logo. */
@Composable
fun ProviderMark(provider: CalendarProvider, modifier: Modifier = Modifier) {
    val c = LocalCalendarColors.current
    // Clipping before the background makes the white fill follow the 11dp rounded shape, and the
    // border reuses that shape so the outline matches the clip.
    Box(
        modifier
            .size(38.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(Color.White)
            .border(1.dp, c.border, RoundedCornerShape(11.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // A 20dp logo centred in the 38dp tile leaves (38 − 20) / 2 = 9dp on each side; the null
        // contentDescription marks it as decorative for accessibility services.
        Image(
            painter = painterResource(provider.logo()),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }
}

/** Calm uppercase overline. */
@Composable
fun SyncSectionLabel(text: String, modifier: Modifier = Modifier) {
    val c = LocalCalendarColors.current
    // Callers pass normal case because the text is uppercased here, so "Other providers" shows as
    // "OTHER PROVIDERS"; the 8dp bottom padding spaces the label from the card beneath it.
    Text(
        text = text.uppercase(),
        color = c.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 1.4.sp,
        modifier = modifier.padding(start = 2.dp, bottom = 8.dp),
    )
}

/** Rounded-14 surface with a hairline border for whichever rows it holds. */
@Composable
fun SyncCard(
    modifier: Modifier = Modifier,
    /** When set, the colour dyes the border instead of the default border colour. */
    borderColour: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalCalendarColors.current
    // The caller's modifier comes first and fillMaxWidth is added after it, so the card always
    // spans the available width; a null borderColour falls back to c.border.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.surface)
            .border(1.5.dp, borderColour ?: c.border, RoundedCornerShape(14.dp)),
    ) { content() }
}

/**
 * One tappable value field: a small icon, the value, and a trailing chevron.
 */
@Composable
fun SyncValueField(
    icon: DrawableResource,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalCalendarColors.current
    // The clip comes before clickable so press feedback stays inside the rounded shape, and
    // padding comes after clickable so the whole padded area responds to taps.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(c.surface2)
            .border(1.5.dp, c.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tint replaces the icon's own colours with c.muted, so any drawable passed in matches
        // the chevron.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            colorFilter = ColorFilter.tint(c.muted),
        )
        Spacer(Modifier.width(10.dp))
        // A weight of 1f gives the value all the width the two 16dp icons and the 10dp spacer
        // leave, which pushes the chevron to the trailing edge.
        Text(value, color = c.text, fontSize = 14.sp, fontFamily = LocalBodyFontFamily.current, modifier = Modifier.weight(1f))
        Image(
            painter = painterResource(Res.drawable.chevron_right),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            colorFilter = ColorFilter.tint(c.muted),
        )
    }
}

/**
 * The small explanatory line beneath a card.
 */
@Composable
fun SyncHint(text: String, modifier: Modifier = Modifier, colour: Color? = null) {
    val c = LocalCalendarColors.current
    // A null colour falls back to c.faint; the 8dp top padding separates the hint from the card
    // above it.
    Text(
        text,
        color = colour ?: c.faint,
        fontSize = 11.5.sp,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = 16.sp,
        modifier = modifier.padding(start = 2.dp, top = 8.dp),
    )
}

/** Neutral pill button. It switches to a quiet disabled state while busy. */
@Composable
fun ConnectButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    busyLabel: String = "Connecting…",
) {
    val c = LocalCalendarColors.current
    // A 999dp corner radius is larger than half the button's height, so the corners become a full
    // pill. Tapping shows no indication, and enabled = !busy ignores taps while busy; the
    // interaction source is remembered so it survives recomposition.
    Box(
        modifier
            .clip(RoundedCornerShape(999.dp))
            .background(c.surface2)
            .border(1.dp, c.border, RoundedCornerShape(999.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !busy,
                onClick = onClick,
            )
            .padding(horizontal = 15.dp, vertical = 8.dp),
    ) {
        // While busy, both the label and its colour change, for example from "Connect" in c.text
        // to "Connecting…" in c.muted.
        Text(
            if (busy) busyLabel else label,
            color = if (busy) c.muted else c.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * Padded column frame for a sheet's [content].
 */
@Composable
fun SyncSheetBody(content: @Composable ColumnScope.() -> Unit) {
    // The bottom inset is 26dp against 20dp on the other sides, which adds extra space below the
    // last item of the sheet.
    Column(Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 26.dp)) { content() }
}

/** A quiet bordered card used when there is nothing to list. */
@Composable
fun SyncEmptyState(text: String, modifier: Modifier = Modifier) {
    val c = LocalCalendarColors.current
    // Unlike SyncCard, this draws no background fill, so only the 1.5dp border separates it from
    // whatever lies behind it.
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.5.dp, c.border, RoundedCornerShape(14.dp))
            .padding(horizontal = 18.dp, vertical = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = c.muted,
            fontSize = 13.5.sp,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 21.sp,
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun CalendarSyncPieces_Preview() {
    // Every piece reads LocalCalendarColors, so the preview provides LightSandColors to give them
    // a palette.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Column(Modifier.padding(16.dp)) {
            SyncSectionLabel("Other providers")
            SyncCard {
                // The row mirrors a provider entry: the mark, a 12dp gap, the weighted hint text
                // filling the middle, and the connect button at the trailing edge.
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    ProviderMark(CalendarProvider.CalDav)
                    Spacer(Modifier.width(12.dp))
                    Text(CalendarProvider.CalDav.signInHint(), modifier = Modifier.weight(1f))
                    ConnectButton("Connect", onClick = {})
                }
            }
            SyncHint("Connect a calendar to keep your events in sync.")
            Spacer(Modifier.size(16.dp))
            SyncEmptyState("No calendars connected yet.")
        }
    }
}
