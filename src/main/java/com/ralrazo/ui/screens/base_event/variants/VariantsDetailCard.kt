/*
 * Renders the variant cards for an event series' detail screen in Compose. VariantsDetailCard
 * lists a base EventSeries' peer variants, sorted by time and then title, under a header with
 * optional Edit and Add pills. VariantFamilyCard lists the base first and then every other peer
 * variant except the one being viewed, so the user can switch versions. Both cards build each
 * entry with VariantRow, which combines a time column, a title, a subtitle, delta chips and a
 * colour bar. Colours and fonts are read from composition locals such as localCalendarColors, and
 * the preview supplies lightSandColors for that local.
 */
package com.ralrazo.ui.screens.base_event.variants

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.calendar
import obnotor.composeapp.generated.resources.chevron_right
import obnotor.composeapp.generated.resources.copy
import obnotor.composeapp.generated.resources.map_pin
import com.ralrazo.lightSandColors
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localCalendarThemeMode
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
import com.ralrazo.models.isGroupBase
import com.ralrazo.models.listsAsAPeerVariant
import com.ralrazo.models.time
import com.ralrazo.models.withTime
import com.ralrazo.rememberAtkinsonHyperlegibleFontFamily
import com.ralrazo.data_classes.Duration
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.screens.base_event.DetailAddPill
import com.ralrazo.ui.screens.base_event.DetailHeaderPill
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

// With a selectedId, the matching row is highlighted and shows an Edit action; row clicks go to
// onSelect when given, otherwise to onVariantClick.
// slot renders between the header and the divider; rowContent replaces each row.

private const val GroupBaseRowSubtitle = "Shared by every shift"

/**
 * Card listing a base series' peer variants, with optional header overrides, an inline slot,
 * selection and per-row replacement; rows and dividers are emitted in the sorted order.
 */
@Composable
fun VariantsDetailCard(
    baseEvent: EventSeries,
    ruleToNL: (ruleStr: String, startDate: LocalDate) -> String,
    onAdd: (() -> Unit)?,
    onVariantClick: (EventSeries) -> Unit,
    title: String? = null,
    subtitle: String? = null,
    slot: (@Composable () -> Unit)? = null,
    selectedId: String? = null,
    onSelect: ((EventSeries) -> Unit)? = null,
    subtitleFor: ((EventSeries) -> String)? = null,
    rowContent: (@Composable (EventSeries) -> Unit)? = null,
    modifier: Modifier = Modifier,
    onEditAll: (() -> Unit)? = null,
) {
    val c = localCalendarColors.current
    // Only variants whose relation lists them as a peer are shown. Ties on time fall back to the
    // title, so two variants at the same time appear alphabetically. This list is rebuilt on every
    // recomposition.
    val sorted = baseEvent.variantEvents
        .filter { it.relation.listsAsAPeerVariant }
        .sortedWith(compareBy({ it.time }, { it.title }))
    val cardShape = RoundedCornerShape(13.dp)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(cardShape)
            .background(c.surface)
            .border(1.dp, c.border, cardShape)
            .padding(14.dp),
    ) {
        // The default title counts only the filtered peers, not all of variantEvents. For example,
        // three peers give "VARIANTS · 3".
        VariantsCardHeader(
            title = title ?: "VARIANTS · ${sorted.size}",
            subtitle = subtitle ?: "Replace the base on their own days",
            onAdd = onAdd,
            onEditAll = onEditAll,
        )
        Spacer(Modifier.height(12.dp))
        slot?.invoke()
        HorizontalDivider(color = c.divider)
        // When rowContent is given it replaces the whole default row, including the faint divider
        // between rows. Custom rows therefore get only the top divider.
        sorted.forEachIndexed { index, variant ->
            if (rowContent != null) {
                rowContent(variant)
            } else {
                // The click lambda is remembered per variant and per callback pair, so a new
                // onSelect or onVariantClick rebuilds it. onSelect takes precedence whenever it is
                // non-null.
                val open = remember(variant, onSelect, onVariantClick) {
                    {
                        if (onSelect != null) {
                            onSelect(variant)
                        } else {
                            onVariantClick(variant)
                        }
                    }
                }
                VariantRow(
                    variant = variant,
                    baseEvent = baseEvent,
                    ruleToNL = ruleToNL,
                    onClick = open,
                    isSelected = selectedId != null && variant.id == selectedId,
                    onEdit = if (selectedId != null) {
                        // The Edit callback exists for every row once any selectedId is set.
                        // VariantRow shows the Edit text only on the selected row, but it hides
                        // the chevron on all rows because onEdit is non-null.
                        remember(variant, onVariantClick) { { onVariantClick(variant) } }
                    } else null,
                    subtitle = subtitleFor?.invoke(variant),
                )
                // Dividers go only between rows, so three variants produce two faint dividers
                // below the header divider.
                if (index != sorted.lastIndex) {
                    HorizontalDivider(color = c.divider.copy(alpha = 0.55f))
                }
            }
        }
    }
}

/**
 * Card for switching between versions of a family. The base row always comes first, and the peers
 * other than current follow in time-then-title order. Every row click goes to onEventClick with
 * that row's series.
 */
@Composable
fun VariantFamilyCard(
    current: EventSeries,
    base: EventSeries,
    ruleToNL: (ruleStr: String, startDate: LocalDate) -> String,
    onAdd: (() -> Unit)?,
    onEventClick: (EventSeries) -> Unit,
    modifier: Modifier = Modifier,
    subtitleFor: ((EventSeries) -> String)? = null,
) {
    val c = localCalendarColors.current
    val variantEvents = base.variantEvents
    val currentId = current.id
    // The sibling list is cached and recomputed only when the variantEvents list or the current id
    // changes. Siblings exclude current by id as well as non-peer relations.
    val siblings = remember(variantEvents, currentId) {
        base.variantEvents
            .filter { it.id != currentId && it.relation.listsAsAPeerVariant }
            .sortedWith(compareBy({ it.time }, { it.title }))
    }

    val cardShape = RoundedCornerShape(13.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(cardShape)
            .background(c.surface)
            .border(1.dp, c.border, cardShape)
            .padding(14.dp),
    ) {
        // The +1 counts the base row that is always shown. For example, a base with three peers,
        // viewed from one of them, gives two siblings and the title "OTHER VERSIONS · 3". This
        // header never gets an Edit pill.
        VariantsCardHeader(
            title = "OTHER VERSIONS · ${siblings.size + 1}",
            subtitle = "Tap to switch",
            onAdd = onAdd,
        )
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = c.divider)

        val openBase = remember(base, onEventClick) { { onEventClick(base) } }
        // The base row passes itself as baseEvent, so its hour comparison and delta logic run
        // against itself. With isBase set, the row shows the single base chip instead of delta
        // chips.
        VariantRow(
            variant = base,
            baseEvent = base,
            ruleToNL = ruleToNL,
            onClick = openBase,
            isBase = true,
        )
        // Each sibling draws its divider before itself, because the base row above it always
        // exists.
        siblings.forEach { sibling ->
            HorizontalDivider(color = c.divider.copy(alpha = 0.55f))
            val openSibling = remember(sibling, onEventClick) { { onEventClick(sibling) } }
            VariantRow(
                variant = sibling,
                baseEvent = base,
                ruleToNL = ruleToNL,
                onClick = openSibling,
                subtitle = subtitleFor?.invoke(sibling),
            )
        }
    }
}

/* ───────────────────────────── header ───────────────────────────── */

@Composable
private fun VariantsCardHeader(
    title: String,
    subtitle: String,
    onAdd: (() -> Unit)?,
    onEditAll: (() -> Unit)? = null,
) {
    // Shared header for both cards: an accent icon tile, a title and subtitle column that takes
    // the remaining width, and then optional pills.
    val c = localCalendarColors.current
    val bodyFont = localBodyFontFamily.current

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(c.accentBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(Res.drawable.copy),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = c.accent,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = c.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 0.8.sp,
            )
            Text(
                text = subtitle,
                color = c.muted,
                fontSize = 10.sp,
                fontFamily = bodyFont,
            )
        }
        // Edit is placed before Add, and each pill is omitted when its callback is null.
        if (onEditAll != null) DetailHeaderPill("Edit", onEditAll)
        if (onAdd != null) DetailAddPill(onAdd)
    }
}

/* ───────────────────────────── row ───────────────────────────── */

@Composable
private fun VariantRow(
    variant: EventSeries,
    baseEvent: EventSeries,
    ruleToNL: (ruleStr: String, startDate: LocalDate) -> String,
    onClick: () -> Unit,
    isBase: Boolean = false,
    isSelected: Boolean = false,
    onEdit: (() -> Unit)? = null,
    subtitle: String? = null,
) {
    // One tappable line for a series. Its highlight, Edit action and chevron depend on isSelected
    // and onEdit together.
    val c = localCalendarColors.current
    val bodyFont = localBodyFontFamily.current
    val theme = localCalendarThemeMode.current
    // The bar, the selected tint and the delta chips all use the variant's own colour for the
    // current theme mode, not the theme's accent.
    val variantColour = variant.eventColour.colourForTheme(theme).asComposeColor()

    // differs is computed against baseEvent and only changes how VariantTimeColumn styles the
    // hours.
    val differs = variant.hoursDifferFrom(baseEvent)
    // The label is cached by rule and start date only, so a different ruleToNL function is not
    // applied until one of those changes. A blank translation falls back to the raw rule string.
    val ruleLabel = remember(variant.dslRule, variant.startDate) {
        ruleToNL(variant.dslRule, variant.startDate).ifBlank { variant.dslRule }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isSelected) {
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(variantColour.copy(alpha = 0.10f))
                        .padding(horizontal = 8.dp)
                } else {
                    Modifier
                },
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VariantTimeColumn(variant = variant, differs = differs)

        Column(Modifier.weight(1f)) {
            Text(
                text = variant.title,
                color = c.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = subtitle ?: if (variant.isGroupBase) GroupBaseRowSubtitle else ruleLabel,
                color = c.muted,
                fontSize = 12.sp,
                fontFamily = bodyFont,
                modifier = Modifier.padding(top = 1.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // Base rows show one accent chip reading "Group" or "Base event". Other rows show
            // their differences from the base.
            if (isBase) {
                Row(
                    modifier = Modifier.padding(top = 7.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    DeltaChip(
                        Res.drawable.calendar,
                        if (variant.isGroupBase) "Group" else "Base event",
                        c.accent,
                    )
                }
            } else {
                VariantDeltaChips(variant, baseEvent, variantColour)
            }
        }

        // The Edit text needs both a callback and selection. It opens the variant through
        // onVariantClick while the row click still goes to onSelect.
        if (onEdit != null && isSelected) {
            Text(
                text = "Edit",
                color = variantColour,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                modifier = Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onEdit,
                    )
                    .padding(horizontal = 6.dp, vertical = 3.dp),
            )
        }
        // The colour bar grows from 5×34dp to 8×40dp when the row is selected.
        Box(
            modifier = Modifier
                .width(if (isSelected) 8.dp else 5.dp)
                .height(if (isSelected) 40.dp else 34.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(variantColour),
        )
        // The chevron appears only in rows without an Edit callback, which means no selection mode
        // and the family card.
        if (onEdit == null) {
            Icon(
                painter = painterResource(Res.drawable.chevron_right),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = c.faint,
            )
        }
    }
}

/**
 * Fixed-width clock column of start and end times taken from rowHours. The 78dp width keeps titles
 * aligned across rows.
 */
@Composable
private fun VariantTimeColumn(
    variant: EventSeries,
    differs: Boolean,
) {
    val c = localCalendarColors.current
    val clockFont = rememberAtkinsonHyperlegibleFontFamily()
    val hours = variant.rowHours()
    Column(
        modifier = Modifier.width(78.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When the hours differ from the base, the start time is drawn larger (23sp instead of
        // 19sp) in accent colour. Otherwise it is drawn in the faint colour.
        Text(
            text = hours.start,
            color = if (differs) c.accent else c.faint,
            fontSize = if (differs) 23.sp else 19.sp,
            fontFamily = clockFont,
        )
        Text(
            text = "– ${hours.end}",
            color = if (differs) c.muted else c.faint,
            fontSize = 11.5.sp,
            fontFamily = clockFont,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Chips summarising what a variant adds over its base: alerts and a different location.
 */
@Composable
private fun VariantDeltaChips(
    variant: EventSeries,
    baseEvent: EventSeries,
    colour: Color,
) {
    // The alert chip counts all of the variant's alerts, not only those missing from the base.
    val alertCount = variant.alerts.size
    // A location counts as an override only when it is non-null and not equal to the base's
    // location.
    val placeOverride = variant.location?.takeIf { it != baseEvent.location }
    // Returning early emits nothing, so rows without deltas also skip the 7dp top padding.
    if (alertCount == 0 && placeOverride == null) return

    Row(
        modifier = Modifier.padding(top = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (alertCount > 0) {
            DeltaChip(
                Res.drawable.bell,
                "+$alertCount alert${if (alertCount == 1) "" else "s"}",
                colour,
            )
        }
        if (placeOverride != null) {
            DeltaChip(Res.drawable.map_pin, placeOverride.displayText, colour)
        }
    }
}

/**
 * Small pill tinted from one colour: a 14% alpha fill, a 45% alpha border, and the icon and text
 * at full colour. Long text is cut to one line with an ellipsis.
 */
@Composable
private fun DeltaChip(
    icon: DrawableResource,
    text: String,
    colour: Color,
) {
    val c = localCalendarColors.current
    val bodyFont = localBodyFontFamily.current
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colour.copy(alpha = 0.14f))
            .border(1.dp, colour.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colour,
        )
        Text(
            text = text,
            color = colour,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/* ───────────────────────────── preview ───────────────────────────── */

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun VariantsDetailCard_Preview() {
    // A base from 9:00 to 17:00 with three copies used as variants.
    val date = LocalDate(2026, 8, 3)
    val base = EventSeries(
        id = "base",
        title = "Work",
        startAnchor = DateTimeAnchor.floating(date, LocalTime(9, 0)),
        endAnchor = DateTimeAnchor.floating(date, LocalTime(17, 0)),
        startDate = date,
        duration = Duration(hours = 8),
    )
    // Early Shift and Late Shift move their time through withTime, so their hours differ from the
    // base, while On Call keeps the base hours.
    val early = base.copy(
        id = "v1",
        title = "Early Shift",
        eventColour = ColourLightDark(
            Colour.fromHex("#2E7D52")!!,
            Colour.fromHex("#2E7D52")!!,
        ),
        dslRule = "WD",
    ).withTime(LocalTime(7, 0))
    val late = base.copy(
        id = "v2",
        title = "Late Shift",
        eventColour = ColourLightDark(
            Colour.fromHex("#7E9CD6")!!,
            Colour.fromHex("#7E9CD6")!!,
        ),
        dslRule = "Fri",
    ).withTime(LocalTime(12, 0))
    val onCall = base.copy(
        id = "v3",
        title = "On Call",
        eventColour = ColourLightDark(
            Colour.fromHex("#6D28D9")!!,
            Colour.fromHex("#6D28D9")!!,
        ),
        dslRule = "-1Sat",
    )
    // The variants are added after the copies are made, and the card reads them through
    // base.variantEvents.
    base.variantEvents.addAll(listOf(early, late, onCall))

    // Only the colour local is provided here. The stub ruleToNL maps the three sample rules to
    // readable text and passes any other rule through unchanged.
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        VariantsDetailCard(
            baseEvent = base,
            ruleToNL = { rule, _ ->
                when (rule) {
                    "WD" -> "Every weekday"
                    "Fri" -> "Fridays"
                    "-1Sat" -> "Last Saturday of the month"
                    else -> rule
                }
            },
            onAdd = {},
            onVariantClick = {},
        )
    }
}
