/*
 * Shows a bottom sheet warning that a rule refers to events the user cannot see, offering to save
 * anyway or change the rule. UnseenReferenceSheet wraps the content in AppBottomSheet.
 * UnseenReferenceSheetContent reads member names from LocalMemberNames, builds a clause-describing
 * function and hands UnseenCopy texts and two actions to RuleSheetFrame. Each reference is then
 * drawn by UnseenPart. Without a provider, LocalMemberNames yields an empty map.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data.UnseenReference
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.KindChip
import com.ralrazo.ui.screens.TagChip
import com.ralrazo.ui.sheets.AppBottomSheet
import com.example.cal.SelectorRef
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Display names of members, keyed by user id.
 */
val LocalMemberNames: ProvidableCompositionLocal<Map<String, String>> = compositionLocalOf { emptyMap() }

/**
 * Caps the referenced events listed per reference; with 5 referenced events, 3 rows are shown and
 * then "and 2 more".
 */
private const val MaxTheirsShown = 3

/**
 * Warning sheet for a rule that references events the user can't see,
 * offering to save anyway or to change the rule.
 */
@Composable
fun UnseenReferenceSheet(
    refs: List<UnseenReference>,
    ruleToNL: (String, LocalDate) -> String,
    onSaveAnyway: () -> Unit,
    onChangeRule: () -> Unit,
    onClose: () -> Unit,
) {
    // UnseenCopy.title returns a pair that is joined for the sheet title, while the content passes
    // the unsplit result to RuleSheetFrame.
    val (lead, accent) = UnseenCopy.title(refs)
    AppBottomSheet(
        title = lead + accent,
        helpTopic = "screen.unseen",
        onDismiss = onClose,
    ) {
        UnseenReferenceSheetContent(refs, ruleToNL, onSaveAnyway, onChangeRule)
    }
}

@Composable
fun UnseenReferenceSheetContent(
    refs: List<UnseenReference>,
    ruleToNL: (String, LocalDate) -> String,
    onSaveAnyway: () -> Unit,
    onChangeRule: () -> Unit,
) {
    // This map is passed to the eyebrow, to every UnseenPart and on to ownerOf, so the owner
    // labels depend on what the caller provides.
    val names = LocalMemberNames.current
    // Falls back to the raw clause when the description fails or is blank.
    val describe = remember(ruleToNL) {
        { ref: UnseenReference ->
            runCatching { ruleToNL(ref.clause, ref.series.startDate) }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: ref.clause
        }
    }

    // The describe function feeds both the explainer and each row, so any fallback to the raw
    // clause shows in both places.
    RuleSheetFrame(
        eyebrow = UnseenCopy.eyebrow(refs, names),
        title = UnseenCopy.title(refs),
        explainer = UnseenCopy.explainer(refs, describe),
        hint = UnseenCopy.hint(refs),
        primary = SheetAction("Save Anyway", onSaveAnyway),
        secondary = SheetAction("Change Rule", onChangeRule),
        helpTopic = "screen.unseen",
    ) {
        // References are spaced 18dp apart, wider than the 8dp used between rows inside one
        // reference, which keeps each group visually separate.
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            // Rows follow the order of refs, and an empty list leaves the column empty.
            refs.forEach { ref -> UnseenPart(ref, describe(ref), names) }
        }
    }
}

/**
 * One reference: up to [MaxTheirsShown] of the referenced events, then the
 * reference's own rule row.
 */
@Composable
private fun UnseenPart(
    ref: UnseenReference,
    text: String,
    names: Map<String, String>,
) {
    val colors = LocalCalendarColors.current
    // The theme mode selects which variant colourForTheme returns, for both the event colour and
    // the tag colour below.
    val themeMode = LocalCalendarThemeMode.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // take returns the whole list when it has fewer than MaxTheirsShown items.
        ref.theirs.take(MaxTheirsShown).forEach { theirs ->
            HostRow(
                title = theirs.title,
                subtitle = null,
                colour = theirs.eventColour.colourForTheme(themeMode).asComposeColor(),
            ) {
                // A tag chip appears only when tagThrough returns a tag for this selector and
                // event.
                val tagColour = RuleLoopCopy.tagThrough(ref.via, theirs)
                if (tagColour != null) {
                    TagChip(name = tagColour.name, colour = tagColour.colourForTheme(themeMode))
                }
                KindChip(UnseenCopy.ownerOf(theirs, names))
            }
        }
        // This is zero or negative when at most MaxTheirsShown events exist, for example 1 event
        // gives -2, and then no text is drawn.
        val hidden = ref.theirs.size - MaxTheirsShown
        if (hidden > 0) {
            Text(
                text = "and $hidden more",
                modifier = Modifier.padding(start = 13.dp),
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = LocalBodyFontFamily.current,
            )
        }
        // The boolean is true for clauses beginning with "!", as in the preview's "!Event(Gym)".
        // The 30dp indent sets the rule row deeper than the 13dp "more" line.
        RuleRow(
            text,
            ref.clause,
            ref.clause.startsWith("!"),
            colors,
            null,
            Modifier.padding(start = 30.dp),
            colors.accent,
        )
    }
}

/**
 * Builds one reference: the "Hike" series whose clause "!Event(Gym)" selects, by event name, a
 * "Gym" series owned by another member.
 */
internal fun previewRefs(): List<UnseenReference> {
    val start = LocalDate(2026, 10, 31)
    val theirs = EventSeries(
        id = "hike",
        title = "Hike",
        startAnchor = DateTimeAnchor.floating(start, LocalTime(9, 0)),
        endAnchor = DateTimeAnchor.floating(start, LocalTime(10, 0)),
        startDate = start,
        dslRule = "WE, !Event(Gym)",
    )
    // Gives the referenced event a theme-dependent colour pair, which UnseenPart resolves through
    // colourForTheme.
    val dark = ColourLightDark(
        Colour.fromHex(0x1D4ED8L),
        Colour.fromHex(0x4177FFL),
    )
    // Attaching this tag lets tagThrough find a tag, so the preview can show a tag chip.
    val fitnessTag = EventTag.fixed("fitness", "Fitness", Colour(15, 118, 110))
    val referenced = EventSeries(
        id = "alice-gym",
        title = "Gym",
        eventColour = dark,
        startAnchor = DateTimeAnchor.floating(start, LocalTime(7, 0)),
        endAnchor = DateTimeAnchor.floating(start, LocalTime(8, 0)),
        tags = listOf(fitnessTag),
        startDate = start,
        ownerId = "alice",
        dslRule = "Mon, Wed",
    )
    return listOf(
        UnseenReference(
            series = theirs,
            clause = "!Event(Gym)",
            via = SelectorRef(SelectorRef.Kind.EVENT, "Gym"),
            theirs = listOf(referenced),
        ),
    )
}

@Preview
@Composable
private fun UnseenReferenceSheet_Preview() {
    // Providing the name map lets ownerOf turn the owner id into a display name.
    CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors,
        LocalMemberNames provides mapOf("alice" to "Alice"),
    ) {
        // The identity ruleToNL makes each row show its raw clause text.
        UnseenReferenceSheetContent(
            refs = previewRefs(),
            ruleToNL = { clause, _ -> clause },
            onSaveAnyway = {},
            onChangeRule = {},
        )
    }
}
