/*
 * Renders one setup-wizard page that offers to copy device calendar events into the app, start
 * with an empty calendar, or restore from a backup file. The page only lays things out; every
 * action leaves through caller-supplied callbacks, so importing, skipping and restoring happen
 * elsewhere. Colors and fonts arrive as parameters instead of being read from composition locals,
 * which lets the preview feed in a fixed palette. A caller can move the two main buttons out of
 * the scrolling column with inlineButtons, and can pass its own ScrollState to observe or drive
 * scrolling.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendar_plus
import obnotor.composeapp.generated.resources.chevron_right
import obnotor.composeapp.generated.resources.device_mobile

import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.SecondaryButton
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import com.ralrazo.ui.screens.setup_wizard.components.StepIcon
import com.ralrazo.ui.screens.setup_wizard.components.StepSubtitle

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * inlineButtons defaults to true, onRestoreFromFile defaults to null, which hides the restore
 * link, and scrollState defaults to one remembered at this call site.
 */
@Composable
fun StepCalendarImport(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    onImport: () -> Unit,
    onSkip: () -> Unit,
    inlineButtons: Boolean = true,
    onRestoreFromFile: (() -> Unit)? = null,
    scrollState: ScrollState = rememberScrollState()
) {
    // fillMaxSize sizes the scroll viewport to the available space, and because verticalScroll
    // comes before padding, the padding sits inside the scrolled content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 22.dp, vertical = 8.dp)
    ) {
        StepIcon(Res.drawable.calendar_plus, colors)
        StepHeading("Bring Your\n", "Calendar", " Across", colors, headerFont)
        StepSubtitle(
            "Copy the events already on your phone into Calendite. " +
                "Nothing leaves your device.",
            colors, inter
        )

        Spacer(Modifier.height(18.dp))

        // Calendar source card
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription marks the icon as decorative, since the text next to it
            // carries the meaning.
            Image(
                painter = painterResource(Res.drawable.device_mobile),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                colorFilter = ColorFilter.tint(colors.accent)
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this text column whatever width is left after the two icons and the
            // spacer, which pushes the chevron to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Device calendar", color = colors.text,
                    fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    fontFamily = inter
                )
                Text(
                    "Tap Import to check for calendars",
                    color = colors.muted,
                    fontSize = 12.sp, fontFamily = inter
                )
            }
            // The Row has no click modifier, so the chevron is only visual and tapping the card
            // triggers nothing.
            Image(
                painter = painterResource(Res.drawable.chevron_right),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(colors.faint)
            )
        }

        // Explains how deleting imported events is handled.
        Column(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface2)
                .padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            // The small bold label is spaced out by 1.5.sp per letter to set it apart from the
            // body text below.
            Text(
                "DELETING LATER", color = colors.muted, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, fontFamily = inter, letterSpacing = 1.5.sp
            )
            // lineHeight of 19.sp is about one and a half times the 12.5.sp font size, which keeps
            // the longer paragraph readable.
            Text(
                "Delete an event that came from your phone, and Calendite can delete " +
                    "it here too, if you tick Phone. Android asks once, for reading " +
                    "and changing your calendar together.",
                modifier = Modifier.padding(top = 5.dp), color = colors.text, fontSize = 12.5.sp,
                fontFamily = inter, lineHeight = 19.sp
            )
        }

        // When this is false, neither button is drawn and onImport and onSkip go unused here, so
        // the caller must render and wire its own controls.
        if (inlineButtons) {
            PrimaryButton(
                label = "Import My Events",
                colors = colors,
                inter = inter,
                onClick = onImport
            )
            SecondaryButton(
                text = "Start Fresh",
                colors = colors,
                inter = inter,
                onClick = onSkip
            )
        }

        // The null check smart-casts the callback, so it can be passed as a non-null onClick
        // below.
        if (onRestoreFromFile != null) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                // Because padding comes after clickable, the tappable area includes the padding
                // and not just the text glyphs.
                Text(
                    "Restore From A Backup File",
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .clickable(onClick = onRestoreFromFile)
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    color = colors.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                    fontFamily = inter
                )
            }
        }

    }
}

/**
 * This preview leaves inlineButtons true and onRestoreFromFile null, so it shows both buttons and
 * no restore link.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun StepCalendarImport_Preview() {
    // The palette is provided and then read back through LocalCalendarColors.current inside the
    // same scope, so the page receives LightSandColors.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        StepCalendarImport(
            colors = LocalCalendarColors.current,
            inter = FontFamily.Default,
            headerFont = FontFamily.Serif,
            onImport = {},
            onSkip = {}
        )
    }
}
