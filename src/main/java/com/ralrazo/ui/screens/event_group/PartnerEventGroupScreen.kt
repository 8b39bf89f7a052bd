package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.units.Month
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.PartnerEventNotice
import com.ralrazo.ui.screens.base_event.EventEyebrow
import com.ralrazo.ui.screens.base_event.PartnerHeading
import com.ralrazo.ui.screens.base_event.PartnerTimes
import com.ralrazo.ui.screens.base_event.variants.VariantsDetailCard
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.number
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * A partner's shift group, shown read-only with its owner made explicit.
 *
 * It's an event GROUP: the base never happens, only the SHIFTS do. The foreground is the
 * rota: a month grid with each day painted by the shift it falls to. The shift keypad
 * picks a shift; the [PartnerEventNotice] closes the page.
 *
 * @param group          the owner's shift group.
 * @param owner          whose group it is.
 * @param initialShiftId the shift picked first; the first shift when missing or unknown.
 * @param occurrencesOf  a shift's occurrence dates.
 */
@Composable
fun PartnerEventGroupScreen(
    group: EventSeries,
    owner: EventOwner,
    ruleToNL: (String, LocalDate) -> String,
    onShiftClick: (EventSeries) -> Unit,
    initialShiftId: String? = null,
    occurrencesOf: (EventSeries) -> Collection<LocalDate> = ::listedDates,
) {
    val colors = LocalCalendarColors.current
    val theme = LocalCalendarThemeMode.current

    // Occurrences + owners. Keyed on the shifts' CONTENT (id, rule, start), not the list
    // reference, so fresh-but-equal lists don't rebuild the month model.
    val shifts = shiftsOf(group)
    // Only id, rule and start date are keys, so a change to a shift's title or colour alone keeps
    // the cached occurrences, and passing a different occurrencesOf does not recompute them
    // either.
    val ruleKey = shifts.map { Triple(it.id, it.dslRule, it.startDate) }
    val shiftOccs = remember(ruleKey) {
        // toSet drops duplicate dates. If two shifts share an id, associate keeps the later one.
        shifts.associate { it.id to occurrencesOf(it).toSet() }
    }
    // A shift missing from shiftOccs counts as owning no days rather than failing.
    val owners = remember(ruleKey) { rotaOwnersOf(group) { shiftOccs[it.id] ?: emptySet() } }

    // The picked shift id; falls back to the first shift.
    var pickedId by remember(group.id, initialShiftId) {
        // Recomputed only when the group or the requested id changes. An unknown or null
        // initialShiftId falls back to the first shift, and no shifts give null.
        mutableStateOf(
            if (initialShiftId != null && shifts.any { it.id == initialShiftId }) initialShiftId
            else shifts.firstOrNull()?.id,
        )
    }
    // The picked shift — null when there is none.
    val picked = shifts.firstOrNull { it.id == pickedId }
    // Month the grid is showing; opens on the picked shift's first date.
    var shown by remember(group.id, initialShiftId) {
        // Fallback chain: the picked shift's earliest date, else the earliest day any shift owns,
        // else the group's start. Picking another chip later does not move the grid, because this
        // state is keyed only on the group and initialShiftId.
        mutableStateOf(
            picked?.let { shiftOccs[it.id]?.minOrNull() } ?: owners.keys.minOrNull() ?: group.startDate,
        )
    }

    // Per-shift days in the shown month.
    val year = shown.year
    val month = shown.month
    // Keyed on year and month rather than on shown, so a shown date elsewhere in the same month
    // reuses the cells.
    val cells = remember(ruleKey, year, month) {
        shiftDaysIn(owners, shown)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 18.dp, bottom = 32.dp),
    ) {
        // ── Heading. ──────────────────────
        EventEyebrow("ROTAS & SHIFTS")
        // Whose event it is, above the group's own name.
        PartnerHeading(
            ownerName = owner.displayName,
            name = group.title,
            accent = asComposeColor(group.eventColour.colourForTheme(theme)),
            subtitle = "Never happens on its own. Only the shifts do.",
        )

        // The shift keys, shared by the picker and the keypad. Each key's fill is the
        // shift's event colour.
        val keys = shifts.map { shift ->
            ShiftKey(
                id = shift.id,
                name = shift.title,
                code = "",
                colour = asComposeColor(shift.eventColour.colourForTheme(theme)),
            )
        }

        // Picker — the shift chips (tap = pick).
        if (keys.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            ShiftPickerChips(shifts = keys, pickedId = pickedId, onPick = { id -> pickedId = id })
        }
        // The picked shift's times.
        if (picked != null && !picked.allDay) {
            Spacer(Modifier.height(10.dp))
            // All-day shifts have no times to show, so this row is skipped for them.
            PartnerTimes(picked, true)
        }

        Spacer(Modifier.height(16.dp))

        // The rota DETAIL CARD: group header, then the month grid with the shift hint and
        // the shift keypad.
        VariantsDetailCard(
            baseEvent = group,
            ruleToNL = ruleToNL,
            onAdd = null,
            onVariantClick = onShiftClick,
            title = "SHIFTS · ${shifts.size}",
            subtitle = "The only part of this group that happens",
            slot = {
                RotaGrid(
                    shifts = shifts,
                    owners = owners,
                    selectedShiftId = pickedId,
                    month = Month(shown.month.number, shown.year),
                    // Days on a partner's rota can't be changed.
                    onToggle = {},
                    onMonth = { shown = LocalDate(it.year, it.month, 1) },
                    hint = {
                        RotaHintLine(
                            picked?.let { "Showing ${it.title} days." } ?: "No shifts yet.",
                            picked?.let { "Open ${it.title}" },
                            picked?.let { { onShiftClick(it) } },
                        )
                    },
                    below = {
                        // The shift keypad in the dock — taps pick the shift.
                        ShiftKeypad(
                            keys = keys,
                            daysOffCode = "",
                            oneDayAtATime = false,
                            onOneDayAtATime = null,
                            pickedId = pickedId,
                            counts = cells,
                            onShift = { id -> pickedId = id },
                            onDayOff = null,
                            onBack = {},
                            onSkip = {},
                        )
                    },
                )
            },
        )

        // The group's shared tiles for the picked shift.
        if (picked != null) {
            Spacer(Modifier.height(20.dp))
            // Tile taps do nothing on a partner's page.
            GroupSharedTiles(group = picked, onEdit = {})
        }

        Spacer(Modifier.height(20.dp))
        // Read-only notice, worded for a group.
        PartnerEventNotice(owner, pageClass = "group")
    }
}

@Preview
@Composable
private fun PartnerEventGroupScreen_Preview() {
    // ── Fixture: one shift group (Early / Late / Nights), each shift on listed October dates.
    val groupDate = LocalDate(2026, 10, 1)
    // The hex strings here are literals, so the non-null assertion fails the preview only on a
    // malformed literal. The same colour serves both light and dark themes.
    fun colour(hex: String) = Colour.fromHex(hex)!!.let { ColourLightDark(it, it) }
    val group = EventSeries(
        id = "group-musgrove",
        title = "Musgrove",
        startAnchor = DateTimeAnchor.floating(groupDate, LocalTime(0, 0)),
        endAnchor = DateTimeAnchor.floating(groupDate, LocalTime(0, 0)),
        startDate = groupDate,
        ownerId = "member-1",
        eventColour = colour("#B4530A"),
        relation = EventRelation.GroupBase,
    )
    listOf(
        Triple("Early", "#EAB308", "13Oct2026, 16Oct2026, 19Oct2026, 20Oct2026, 21Oct2026"),
        Triple("Late", "#EC4899", "14Oct2026, 15Oct2026, 22Oct2026"),
        Triple("Nights", "#1E3A8A", "1Oct2026, 2Oct2026, 30Oct2026"),
    ).forEachIndexed { idx, (name, hex, rule) ->
        val shiftTime = LocalTime(7 + idx * 7, 0)
        val shiftDuration = Duration(8)
        group.addVariantEvent(
            EventSeries(
                id = "shift-$idx",
                title = name,
                startAnchor = DateTimeAnchor.floating(groupDate, shiftTime),
                endAnchor = DateTimeAnchor.floating(
                    groupDate,
                    shiftTime.plusDuration(shiftDuration).time,
                ),
                eventColour = colour(hex),
                startDate = groupDate,
                dslRule = rule,
                duration = shiftDuration,
                ownerId = "member-1",
            ),
        )
    }

    // Only the colours are provided, so the theme mode falls back to its local default.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        PartnerEventGroupScreen(
            group = group,
            owner = EventOwner(memberId = "member-1", displayName = "Diana"),
            ruleToNL = { _, _ -> "" },
            onShiftClick = {},
        )
    }
}
