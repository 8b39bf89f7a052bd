/*
 * Shows a bottom sheet that lists an account's remote calendars and lets the user include or
 * exclude each one and map it to a local event tag. CalendarTagSheet counts the enabled calendars
 * once. For each calendar it then resolves the current tag by a case-insensitive name match, works
 * out a suggestion, and passes both to CalendarTagRow for layout. Selection state is not held
 * here: every tap goes up through a callback keyed by calendar id, and the sheet redraws from
 * whatever lists the caller supplies next. The preview builds the same rows from fixed sample
 * data.
 */
package com.ralrazo.ui.screens.calendarsync

import com.ralrazo.models.colourForTheme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.models.colourForTheme
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.check
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.calendarsync.RemoteCalendar
import com.ralrazo.calendarsync.TagOrigin
import com.ralrazo.models.EventTag
import com.ralrazo.ui.a11y.a11yRow
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.tags.rememberTagChipPaint
import com.ralrazo.ui.components.tags.tagChip
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.sheets.AppBottomSheet
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/** Indent that puts calendar names at a fixed column in the tag-mapping sheet. */
private val CheckToNameIndent = 22.dp + 11.dp + 11.dp + 11.dp

/**
 * Per-calendar configuration — whether to import it, and which local tag its
 * events should carry.
 *
 * A bare "Work" calendar has no tags of its own, so without a mapping its
 * events would arrive untagged, take no colour and match no rules.
 *
 * @param onUseSuggestedTag Called with the calendar's id and the suggested
 * tag's name.
 */
@Composable fun CalendarTagSheet(
    accountLabel:      String,
    calendars:         List<RemoteCalendar>,
    tags:              List<EventTag>,
    onToggleIncluded:  (calendarId: String, included: Boolean) -> Unit,
    onPickTag:         (calendarId: String) -> Unit,
    onUseSuggestedTag: (calendarId: String, suggestedName: String) -> Unit,
    onDismiss:         () -> Unit,
    confirmLabel:      String = "Continue",
) {
    val c      = LocalCalendarColors.current
    val inter  = LocalBodyFontFamily.current
    // The last included calendar cannot be excluded.
    val onlyOneIncluded = calendars.count { it.enabled } <= 1

    // Dismissing the sheet and pressing the confirm button both call onDismiss, so the confirm
    // button saves nothing itself. Every choice must already have been passed up through the
    // per-row callbacks.
    AppBottomSheet(onDismiss = onDismiss) {
        SyncSheetBody {
            SheetHeading(accountLabel, "Calendars And Tags")
            Text(
                "A calendar over there is just a colour and a name, with " +
                    "no tags of its own. Pick the Calendite tag its events " +
                    "should arrive with, so they take a colour here and can " +
                    "be used in rules.",
                color = c.muted, fontSize = 13.5.sp, lineHeight = 21.sp,
                fontFamily = inter,
                modifier = Modifier.padding(bottom = 18.dp),
            )

            SyncCard {
                calendars.forEachIndexed { i, cal ->
                    if (i > 0) HorizontalDivider(thickness = 1.dp, color = c.divider)
                    // The suggestion is computed once per row and captured by the onUseSuggestion
                    // closure below. The name sent to onUseSuggestedTag is therefore the same tag
                    // the pill shows.
                    val suggested = cal.suggestion(tags)
                    // The tag lookup ignores case, and a null tagName matches nothing, which
                    // leaves tag null and shows the Choose chip. canExclude leaves an unchecked
                    // calendar always re-checkable. A checked one can be unchecked only while more
                    // than one is enabled. For example, with two calendars enabled every box
                    // works, but with one enabled only that box is locked. The toggle callback
                    // sends the negation of the current enabled flag.
                    CalendarTagRow(
                        calendar         = cal,
                        tag              = tags.firstOrNull { it.name.equals(cal.tagName, ignoreCase = true) },
                        suggestedTag     = suggested,
                        canExclude       = !cal.enabled || !onlyOneIncluded,
                        onToggleIncluded = { onToggleIncluded(cal.calendarId, !cal.enabled) },
                        onPickTag        = { onPickTag(cal.calendarId) },
                        onUseSuggestion  = {
                            suggested?.let { onUseSuggestedTag(cal.calendarId, it.name) }
                        },
                    )
                }
            }

            Spacer(Modifier.height(18.dp))
            PrimaryButton(confirmLabel, c, inter, onClick = onDismiss)
        }
    }
}

/**
 * The existing tag matching the suggested name, offered only while the
 * calendar has no tag and its name matched none.
 */
private fun RemoteCalendar.suggestion(tags: List<EventTag>): EventTag? =
    if (tagName == null && tagOrigin == TagOrigin.Unmatched)
        /**
         * A suggestion appears only when the calendar has no tag and its origin is Unmatched. It
         * also needs an existing tag whose name equals suggestedTagName, ignoring case, so a
         * suggested name with no such tag gives null and no pill.
         */
        tags.firstOrNull { it.name.equals(suggestedTagName, ignoreCase = true) }
    else null

/**
 * Lays out one calendar: checkbox, colour swatch, name with origin label, and a tag chip, plus an
 * optional suggestion pill underneath. When the calendar is not enabled, everything except the
 * checkbox drops to 0.4 alpha, so the checkbox stays fully opaque and can still be ticked.
 */
@Composable private fun CalendarTagRow(
    calendar:         RemoteCalendar,
    tag:              EventTag?,
    suggestedTag:     EventTag?,
    canExclude:       Boolean,
    onToggleIncluded: () -> Unit,
    onPickTag:        () -> Unit,
    onUseSuggestion:  () -> Unit,
) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IncludeCheck(
                checked         = calendar.enabled,
                enabled         = canExclude,
                contentDescription = "Include ${calendar.displayName}",
                onClick         = onToggleIncluded,
            )
            // The 11.dp spacers here and below, with the 22.dp check and the 11.dp swatch, add up
            // to CheckToNameIndent. That is 22 + 11 + 11 + 11 = 55.dp, which lets the suggestion
            // pill line up under the calendar name.
            Spacer(Modifier.width(11.dp))

            // A null hex is passed on as an empty string. Whenever fromHex yields null, the swatch
            // falls back to c.faint.
            val colour = calendar.colourHex.orEmpty()
                .let { com.ralrazo.ui.colours.Colour.fromHex(it) }
                ?.asComposeColor()
                ?: c.faint
            Box(
                Modifier
                    .size(11.dp)
                    .alpha(if (calendar.enabled) 1f else 0.4f)
                    .clip(RoundedCornerShape(3.dp))
                    .background(colour)
            )
            Spacer(Modifier.width(11.dp))

            Column(Modifier.weight(1f).alpha(if (calendar.enabled) 1f else 0.4f)) {
                Text(
                    calendar.displayName, color = c.text, fontSize = 15.sp,
                    fontWeight = FontWeight.Medium, fontFamily = inter,
                )
                // The origin label depends on whether a tag resolved and whether a suggestion
                // exists, not only on tagOrigin.
                Text(
                    originLabel(calendar.tagOrigin, tag != null, suggestedTag != null),
                    color = c.faint, fontSize = 11.5.sp, fontFamily = inter,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }

            // indication = null removes the press highlight. The whole box is tappable even when
            // the calendar is excluded, because dimming does not disable the click.
            val tagSource = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .clickable(interactionSource = tagSource, indication = null, onClick = onPickTag)
                    .alpha(if (calendar.enabled) 1f else 0.4f),
            ) {
                if (tag != null) TagChip(tag) else ChooseTagChip()
            }
        }

        // By the rules in suggestion(), a non-null suggestedTag implies the calendar has no tag,
        // so the pill never appears alongside a chosen TagChip.
        if (suggestedTag != null) {
            Box(Modifier.padding(start = CheckToNameIndent, top = 8.dp).alpha(if (calendar.enabled) 1f else 0.4f)) {
                SuggestionPill(suggestedTag, calendar.displayName, onUseSuggestion)
            }
        }
    }
}

/** The word for how the current choice was reached. */
private fun originLabel(origin: TagOrigin, hasTag: Boolean, hasSuggestion: Boolean): String =
    when {
        // Order matters: Chosen is split on hasTag before the other origins are checked. A Chosen
        // calendar with no tag, like the preview's holidays row, reads "You chose no tag". Matched
        // and Similar ignore hasTag. The hasSuggestion branch is reached only for the remaining
        // origins.
        origin == TagOrigin.Chosen && hasTag -> "You chose this"
        origin == TagOrigin.Chosen           -> "You chose no tag"
        origin == TagOrigin.Matched          -> "Name matches this tag"
        origin == TagOrigin.Similar          -> "Looks like this tag"
        hasSuggestion                        -> "No tag with this name"
        else                                 -> "No matching tag"
    }

/** The suggested tag as an action, outlined in the tag's own colour. */
@Composable
private fun SuggestionPill(tag: EventTag, calendarName: String, onClick: () -> Unit) {
    val theme = LocalCalendarThemeMode.current
    // The pill takes the tag's colour for the current theme mode and uses it for the border, the
    // dot and the text alike.
    val colour = tag.colourForTheme(theme).asComposeColor()
    val shape = RoundedCornerShape(7.dp)
    val source = remember { MutableInteractionSource() }
    Row(
        Modifier
            .clip(shape)
            .border(1.5.dp, colour, shape)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .a11yRow("Use the ${tag.name} tag for $calendarName")
            .padding(horizontal = 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(colour))
        Spacer(Modifier.width(6.dp))
        Text(
            "Use ${tag.name}", color = colour, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * Draws a 22.dp checkbox, filled with accent when checked and transparent with a border colour
 * when not. enabled only stops the click and leaves the look unchanged. The content description
 * sits on the check image, which exists only while checked.
 */
@Composable
private fun IncludeCheck(
    checked: Boolean,
    enabled: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val source = remember { MutableInteractionSource() }
    Box(
        Modifier
            .size(22.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (checked) c.accent else Color.Transparent)
            .border(1.5.dp, if (checked) c.accent else c.border, RoundedCornerShape(6.dp))
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Image(
                painter = painterResource(Res.drawable.check),
                contentDescription = contentDescription,
                modifier = Modifier.size(14.dp),
                colorFilter = ColorFilter.tint(c.bg),
            )
        }
    }
}

@Composable private fun TagChip(tag: EventTag) {
    // rememberTagChipPaint derives the chip paint from the tag's theme colour. Its ink colour is
    // used for the name and, at 70% alpha, for the leading dot.
    val paint = rememberTagChipPaint(tag.colourForTheme(LocalCalendarThemeMode.current))
    val inkColour = paint.ink
    Row(
        Modifier
            .tagChip(paint, RoundedCornerShape(8.dp))
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(inkColour.copy(alpha = 0.70f)))
        Spacer(Modifier.width(6.dp))
        Text(
            tag.name, color = inkColour, fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold, fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * This is a border-only placeholder with no click handler of its own. The surrounding box in
 * CalendarTagRow opens the tag picker.
 */
@Composable private fun ChooseTagChip() {
    val c = LocalCalendarColors.current
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.5.dp, c.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 11.dp, vertical = 6.dp),
    ) {
        Text(
            "Choose", color = c.accent, fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold, fontFamily = LocalBodyFontFamily.current,
        )
    }
}

// ─── Preview ────────────────────────────────────────────────────────────────

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable private fun CalendarTagSheet_Preview() {
    // The fromHex results are force-unwrapped, so each literal here must parse.
    val tags = listOf(
        EventTag.fixed("work",     "Work",     Colour.fromHex("#B45309")!!),
        EventTag.fixed("personal", "Personal", Colour.fromHex("#1D4ED8")!!),
    )
    // The sample rows cover the Matched, Similar and Chosen-with-no-tag labels, plus a calendar
    // with a suggestedTagName that matches an existing tag. Gym shows that several calendars can
    // map to one tag.
    val calendars = listOf(
        RemoteCalendar("a1", "personal", "Personal",      "#039BE5", enabled = true, tagName = "Personal",
            tagOrigin = TagOrigin.Matched),
        RemoteCalendar("a1", "work",     "Work",          "#8E24AA", enabled = true, tagName = "Work",
            tagOrigin = TagOrigin.Matched),
        RemoteCalendar("a1", "gym",      "Gym sessions",  "#33B679", enabled = true, tagName = "Personal",
            tagOrigin = TagOrigin.Similar),
        RemoteCalendar("a1", "family",   "Family",        "#33B679", enabled = true,
            suggestedTagName = "Personal"),
        RemoteCalendar("a1", "holidays", "UK Holidays",   "#616161", enabled = true,
            tagOrigin = TagOrigin.Chosen),
        RemoteCalendar("a1", "birthdays","Birthdays",     "#F6BF26"),
    )

    // Only LocalCalendarColors is provided. canExclude is fixed at true, so every checkbox in the
    // preview stays tappable whatever the count of enabled calendars.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SheetHeading("GOOGLE · jo.sample@mail.example", "Calendars And Tags")
            SyncCard {
                calendars.forEachIndexed { i, cal ->
                    if (i > 0) HorizontalDivider(thickness = 1.dp, color = LightSandColors.divider)
                    CalendarTagRow(
                        calendar = cal,
                        tag = tags.firstOrNull { it.name.equals(cal.tagName, ignoreCase = true) },
                        suggestedTag = cal.suggestion(tags),
                        canExclude = true,
                        onToggleIncluded = {},
                        onPickTag = {},
                        onUseSuggestion = {},
                    )
                }
            }
        }
    }
}
