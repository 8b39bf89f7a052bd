/*
 * Tests picker sheets and inputs on their own, each composed alone in the light theme rather than
 * inside the shell. Where a sheet reports changes through a callback, the test keeps the value in
 * a local variable or in mutableStateOf and feeds it back, so recomposition sees each change; the
 * assertions then check that captured value. The tests cover the manual repeat-rule builder, time
 * zone search, people permissions, tags, date overrides, the colour picker's touch and hex
 * handling, the duration wheel's fling and the time popover's repeated hour.
 */
package com.ralrazo.ui.sheets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import com.ralrazo.data_classes.Duration
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.inputs.AmbiguousHour
import com.ralrazo.ui.components.inputs.DayOffsetMode
import com.ralrazo.ui.components.inputs.DurationPicker
import com.ralrazo.ui.components.inputs.HsvColorPicker
import com.ralrazo.ui.components.inputs.TimePopover
import kotlinx.datetime.LocalTime
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalenditeTheme
import androidx.compose.ui.graphics.Color
import com.ralrazo.LightSandColors
import com.ralrazo.models.EventTag
import com.ralrazo.models.units.Month
import com.ralrazo.ui.components.calendar_preview.DateOverride
import com.ralrazo.ui.components.calendar_preview.DateSelectionSheet
import com.ralrazo.ui.components.calendar_preview.calendarHighlight
import kotlinx.datetime.LocalDate
import com.ralrazo.models.SharingMember
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.TagsPickerBottomSheet
import com.ralrazo.ui.components.inputs.TimeZoneSheet
import com.ralrazo.ui.new_event.PeopleChoices
import com.ralrazo.ui.new_event.PeopleSheet
import com.ralrazo.ui.components.inputs.ZoneChoice
import com.ralrazo.ui.sheets.repeat.RepeatManualSection
import com.ralrazo.ui.sheets.repeat.RepeatMode
import com.ralrazo.ui.sheets.repeat.RepeatSheetState
import com.ralrazo.ui.sheets.repeat.compiledDsl
import kotlinx.datetime.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

@OptIn(ExperimentalTestApi::class)
class PickerSheetsTest {
    @Test
    fun manualRepeatBuildsRuleFromRowsAndMonths() = runComposeUiTest {
        // The state lives in mutableStateOf and the callback writes it back, so each click
        // recomposes the section and compiledDsl reads the latest rows.
        var state by mutableStateOf(RepeatSheetState(mode = RepeatMode.MANUAL))
        setContent {
            CalenditeTheme(darkTheme = false) {
                RepeatManualSection(state, { state = it }, emptyList())
            }
        }
        onNodeWithText("Add pattern").performClick()
        onNodeWithText("Days of week").performClick()
        // Nothing can be added until a day is chosen.
        onNodeWithText("Add").assertDoesNotExist()
        onNodeWithText("Fri").performClick()
        onNodeWithText("Mon").performClick()
        onNodeWithText("Add").performClick()
        onNodeWithText("Jan").performClick()
        waitForIdle()
        // Days were clicked Fri then Mon, yet the rule lists Mon, Fri; choosing Jan adds
        // LIMIT(Jan) at the end.
        assertEquals("Mon, Fri, LIMIT(Jan)", state.compiledDsl())

        onNodeWithText("Add exception").performClick()
        onNodeWithText("Every…").performClick()
        onNodeWithText("Add").performClick()
        waitForIdle()
        // The exception with its default Every… choice compiles to !Weekly, placed after the
        // pattern and before the month limit.
        assertEquals("Mon, Fri, !Weekly, LIMIT(Jan)", state.compiledDsl())

        // Removing a row drops its clause from the rule.
        onNodeWithTag("remove_Mon, Fri").performClick()
        waitForIdle()
        assertEquals("!Weekly, LIMIT(Jan)", state.compiledDsl())
    }

    @Test
    fun timeZoneSheetSearchesAndPicksZone() = runComposeUiTest {
        // Both zones are London at noon UTC in January, when London is on UTC, so Tokyo at UTC+9
        // shows 21:00.
        var picked: ZoneChoice? = null
        setContent {
            CalenditeTheme(darkTheme = false) {
                TimeZoneSheet(
                    home = TimeZone.of("Europe/London"),
                    otherZone = TimeZone.of("Europe/London"),
                    instant = Instant.parse("2026-01-15T12:00:00Z"),
                    use12Hour = false,
                    onDismissRequest = {},
                    onPick = { picked = it },
                )
            }
        }
        onNodeWithTag("zone_search").performTextInput("Tokyo")
        onNodeWithText("21:00").assertExists()
        onNodeWithTag("zone_Asia/Tokyo").performClick()
        // The pick carries the zone id and null as its second field.
        assertEquals(ZoneChoice("Asia/Tokyo", null), picked)
    }

    @Test
    fun peopleSheetKeepsSeeingUnderCalendarAndEdit() = runComposeUiTest {
        // Me is the self member and stays hidden. Starting with no one able to see, ticking Sam's
        // calendar and then edit leaves all three sets holding sam.
        var choices by mutableStateOf(PeopleChoices(canSee = emptySet()))
        setContent {
            CalenditeTheme(darkTheme = false) {
                PeopleSheet(
                    members = listOf(SharingMember("me", "Me", isSelf = true), SharingMember("sam", "Sam")),
                    choices = choices,
                    selfIds = setOf("me"),
                    onChoicesChange = { choices = it },
                )
            }
        }
        onNodeWithText("Me").assertDoesNotExist()
        onNodeWithTag("calendar_sam").performClick()
        onNodeWithTag("edit_sam").performClick()
        waitForIdle()
        assertEquals(PeopleChoices(setOf("sam"), setOf("sam"), setOf("sam")), choices)
        // Taking away seeing takes the calendar and editing with it.
        onNodeWithTag("see_sam").performClick()
        waitForIdle()
        // The result equals a PeopleChoices built from an empty canSee alone, so the other two
        // sets hold their defaults again.
        assertEquals(PeopleChoices(emptySet()), choices)
    }

    @Test
    fun tagsPickerConfirmsToggledAndNewTags() = runComposeUiTest {
        var confirmed: List<String>? = null
        val work = EventTag.fixed("work", "Work", Colour(200, 40, 40))
        val home = EventTag.fixed("home", "Home", Colour(40, 40, 200))
        setContent {
            CalenditeTheme(darkTheme = false) {
                TagsPickerBottomSheet(
                    availableTags = listOf(work, home),
                    selectedIds = listOf("work"),
                    onConfirm = { confirmed = it },
                    onAddTag = { name, colour -> EventTag.fixed(name.lowercase(), name, colour) },
                    onDismiss = {},
                )
            }
        }
        // Work starts selected, so the first click drops it and the second adds Home. The new tag
        // Gym gets the id gym from onAddTag's lowercase, so the confirmed ids are home, then gym.
        onNodeWithTag("tag_Work").performClick()
        onNodeWithTag("tag_Home").performClick()
        onNodeWithText("New tag").performClick()
        onNodeWithTag("new_tag_name").performTextInput("Gym")
        onNodeWithText("Add").performClick()
        onNodeWithText("Done").performClick()
        assertEquals(listOf("home", "gym"), confirmed)
    }

    @Test
    fun dateSelectionSavesCancelledAndAddedDays() = runComposeUiTest {
        var picked by mutableStateOf(emptySet<LocalDate>())
        var saved: List<DateOverride>? = null
        // The rule's own date function returns nothing; only the current month's map marks Monday
        // as matching it.
        val rule = calendarHighlight("Matches rule", Color.Blue) { emptySet() }
        val monday = LocalDate(2026, 1, 5)
        val wednesday = LocalDate(2026, 1, 7)
        setContent {
            CalenditeTheme(darkTheme = false) {
                DateSelectionSheet(
                    previewMonth = Month(1, 2026), highlights = listOf(rule), isInputMode = true,
                    colors = LightSandColors, today = LocalDate(2026, 1, 1), userSelectedDates = picked,
                    prevHighlightMap = emptyMap(), currHighlightMap = mapOf(rule to setOf(monday)),
                    nextHighlightMap = emptyMap(), eventColour = Color.Blue, anchorDate = monday,
                    highlightWindows = emptyMap(), onPreviewMonthChanged = {}, onDatesChanged = { picked = it },
                    onWindowsChanged = {}, onDismiss = {}, onConfirmWithOverrides = { saved = it }, onConfirm = {},
                )
            }
        }
        // Wednesday matches nothing, so tapping it adds a day. Monday matches the rule, so tapping
        // it cancels that date, which is shown with ✕.
        onNodeWithTag("day_$wednesday").performClick()
        onNodeWithTag("day_$monday").performClick()
        onNodeWithText("✕").assertExists()
        onNodeWithText("Save").performScrollTo().performClick()
        // The saved overrides list Monday's exclusion first, although Wednesday was tapped first.
        assertEquals(listOf(DateOverride(monday, isExclusion = true), DateOverride(wednesday, isExclusion = false)), saved)
    }

    @Test
    fun aTouchOnTheColourPanelKeepsTheHueOfAGrey() = runComposeUiTest {
        var picked: Colour? = null
        setContent {
            CalenditeTheme(darkTheme = false) {
                // The starting colour 51, 102, 204 has hue 220: blue is largest, so hue = 240 + 60
                // × (0.2 − 0.4) / 0.6 = 220.
                HsvColorPicker(Colour(51, 102, 204), { picked = it }, ThemeColourTransformer.Theme.LIGHT, Modifier.testTag("picker").width(300.dp))
            }
        }
        // The panel's left edge is grey; its top right is the hue at full strength again.
        onNodeWithTag("picker").performTouchInput { click(Offset(0f, 75.dp.toPx())) }
        waitForIdle()
        onNodeWithTag("picker").performTouchInput { click(Offset(width - 10f, 10f)) }
        waitForIdle()
        // After the grey touch, the top-right touch must bring back hue 220 within 2 degrees,
        // rather than a hue lost while the colour was grey.
        assertEquals(220.0, picked!!.hsv.hue, 2.0)
    }

    @Test
    fun theHexFieldOpenedAfterADragStartsFromTheColourShown() = runComposeUiTest {
        var picked: Colour? = null
        setContent {
            CalenditeTheme(darkTheme = false) {
                HsvColorPicker(Colour(51, 102, 204), { picked = it }, ThemeColourTransformer.Theme.LIGHT, Modifier.testTag("picker").width(300.dp))
            }
        }
        // A single tap on the hex value does nothing, but its handler is then already running.
        onNodeWithText("#", substring = true).performTouchInput { click() }
        waitForIdle()
        // The panel touch changes the colour before the hex field is opened.
        onNodeWithTag("picker").performTouchInput { click(Offset(width - 10f, 10f)) }
        waitForIdle()
        val dragged = picked!!.hexRgb
        onNodeWithText("#", substring = true).performTouchInput { doubleClick() }
        waitForIdle()
        onNode(hasSetTextAction()).performImeAction()
        waitForIdle()
        // Committing the field unchanged must give back the dragged colour, not the one shown when
        // the hex value was first tapped.
        assertEquals(dragged, picked?.hexRgb)
    }

    @Test
    fun aTapOutsideTheHexFieldCommitsItWhenThePickerIsLowerDown() = runComposeUiTest {
        setContent {
            CalenditeTheme(darkTheme = false) {
                Column {
                    Spacer(Modifier.height(80.dp))
                    // The spacer moves the picker 80 dp down the window, so window coordinates and
                    // the picker's own coordinates differ.
                    HsvColorPicker(Colour(51, 102, 204), {}, ThemeColourTransformer.Theme.LIGHT, Modifier.testTag("picker").width(300.dp))
                }
            }
        }
        onNodeWithText("#", substring = true).performTouchInput { doubleClick() }
        waitForIdle()
        // Replaces the field's whole text, so the red value is pending when the outside tap lands.
        onNode(hasSetTextAction()).performTextReplacement("FF0000")
        // The picker's own point that matches the field's place in the window lies 80 dp below
        // the field, on the preview.
        val field = onNode(hasSetTextAction()).fetchSemanticsNode().boundsInRoot
        onNodeWithTag("picker").performTouchInput { click(field.center) }
        waitForIdle()
        // No text field remains, so the tap closed the hex field.
        onAllNodes(hasSetTextAction()).assertCountEquals(0)
    }

    @Test
    fun aFlungHourColumnRollsOnAfterRelease() = runComposeUiTest {
        var picked: Duration? = null
        setContent {
            CalenditeTheme(darkTheme = false) {
                // Starts from a default Duration with days not allowed; picked stays null until
                // the wheel reports a change.
                DurationPicker(Duration(), { picked = it }, dayOffsetMode = DayOffsetMode.DONT_ALLOW_DAYS, modifier = Modifier.width(300.dp))
            }
        }
        // Two rows by hand, then the fling carries the column on.
        onNodeWithText("0").performTouchInput { swipe(center, center - Offset(0f, 80.dp.toPx()), 50) }
        waitForIdle()
        // More than five hours shows that the column moved on past what the finger dragged.
        assert(picked!!.hours > 5) { "stopped at ${picked?.hours}" }
    }

    @Test
    fun theRepeatedHourKeyShowsTheDaysOwnOffsets() = runComposeUiTest {
        setContent {
            CalenditeTheme(darkTheme = false) {
                // New York's clocks go back at 02:00 on 1 November 2026.
                TimePopover(
                    LocalTime(1, 30), 0, DayOffsetMode.DONT_ALLOW_DAYS, 0, null, {}, {},
                    ambiguousHour = AmbiguousHour(1, LocalDate(2026, 11, 1), "UTC-04:00", "UTC-05:00", 120),
                )
            }
        }
        // Both offsets of the repeated 01:00 hour must appear as labels for the chosen time of
        // 01:30.
        onNodeWithText("UTC-04:00").assertExists()
        onNodeWithText("UTC-05:00").assertExists()
    }
}
