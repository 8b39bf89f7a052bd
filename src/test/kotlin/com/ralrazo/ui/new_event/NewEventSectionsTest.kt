/*
 * Drives the whole app shell through the new-event form and checks what lands in the in-memory
 * repository once the event is created. Each test builds a fresh CalendarState and composes the
 * shell. It then opens the form through openForm, or through openDescribed for a draft that came
 * with a spoken time. Most tests end with create, which presses Create Event and reads back the
 * single stored series. Place tests go through pickPlace and the saved-places store, while colour,
 * visibility and time tests work the form's own sections and pickers. The time tests compare the
 * saved start anchor against fixed UTC instants.
 */
package com.ralrazo.ui.new_event

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.geometry.Offset
import androidx.compose.runtime.CompositionLocalProvider
import com.ralrazo.CalendarState
import com.ralrazo.ui.adaptive.InputMode
import com.ralrazo.ui.adaptive.LocalInputModeOverride
import com.ralrazo.CalenditeTheme
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.CalendarView
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventSeries
import com.ralrazo.models.TagDefaults
import com.ralrazo.models.ViewVisibility
import com.ralrazo.models.resolveVisibility
import com.ralrazo.models.SharingMember
import com.ralrazo.models.Visibility
import com.ralrazo.models.resolveInstant
import com.ralrazo.ui.calendar.LocalClockZone
import com.ralrazo.ui.shell.AppShell
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlin.math.cos
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

/** The new-event form's sections: place, colour, who sees it, and times in another zone. */
@OptIn(ExperimentalTestApi::class)
class NewEventSectionsTest {
    /** A click through the node's click action, so the shell stays in touch mode. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Each call builds its own in-memory repository. setupCompleted is set inside apply, so it is
     * already true when the repository is handed to CalendarState.
     */
    private fun newState() = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })

    /** Opens the form from the tag step on [day] and types [title]; [touch] pins a touch screen. */
    private fun ComposeUiTest.openForm(state: CalendarState, title: String, day: LocalDate? = null, touch: Boolean = false) {
        // Content is set first and startNewEvent is called afterwards, so the shell is already
        // composed when the new-event flow starts. When touch is false the override provides null,
        // and the clock zone is taken from the JVM's default zone, which the clock-change test
        // swaps out.
        setContent {
            CalenditeTheme(darkTheme = false) {
                CompositionLocalProvider(
                    LocalInputModeOverride provides if (touch) InputMode.Touch else null,
                    LocalClockZone provides TimeZone.currentSystemDefault(),
                ) { AppShell(state) }
            }
        }
        // A null day falls back to state.today. Continue leaves the tag step without a tag being
        // picked here, and the first text field after that takes the title.
        state.startNewEvent(day ?: state.today)
        waitForIdle()
        onNodeWithText("Continue").tap()
        waitForIdle()
        onAllNodes(hasSetTextAction()).onFirst().performTextInput(title)
    }

    /**
     * single() throws unless the repository holds exactly one series, so this helper only fits
     * tests that start from an empty repository. The test with an earlier event filters by title
     * instead.
     */
    private fun ComposeUiTest.create(state: CalendarState): EventSeries {
        onNodeWithText("Create Event").performScrollTo().tap()
        waitForIdle()
        return state.repository.getAllRawEvents().single()
    }

    /** Types [query] into the place sheet's search box and picks the row showing [row]. */
    private fun ComposeUiTest.pickPlace(query: String, row: String) {
        // Once the sheet is open, its search box is taken to be the last text field in the tree;
        // it is tapped before text goes in. The row is picked by the text it shows, which may be
        // an address or an earlier event's title rather than the query.
        onNodeWithText("Add a place").performScrollTo().tap()
        waitForIdle()
        onAllNodes(hasSetTextAction()).onLast().tap()
        onAllNodes(hasSetTextAction()).onLast().performTextInput(query)
        waitForIdle()
        onNodeWithText(row).tap()
        waitForIdle()
    }

    @Test
    fun aSavedPlacePickedInThePlaceSheetIsTheEventsPlace() = runComposeUiTest {
        val state = newState()
        // The row is chosen by the place's address line, not by the saved name typed into search,
        // and the stored location must equal the saved one exactly.
        val gym = Location("1 Fit Street", 51.5, -0.1)
        state.savedPlaces.save("Gym", gym)
        openForm(state, "Workout")
        pickPlace("Gym", "1 Fit Street")
        assertEquals(gym, create(state).location)
    }

    @Test
    fun thePlaceOfAnEarlierEventIsOfferedAsKnownAndCanBeSaved() = runComposeUiTest {
        val state = newState()
        val clinic = Location("Clinic, 4 High Road", 51.4, -0.2)
        val day = LocalDate(2026, 3, 2)
        // Seeded straight into the repository with a location and nothing in saved places, so the
        // offered place can only come from this earlier event.
        state.repository.upsertEvent(
            EventSeries(
                id = "old", title = "Dentist", startAnchor = DateTimeAnchor(day, LocalTime(9, 0)),
                endAnchor = DateTimeAnchor(day, LocalTime(10, 0)), startDate = day, duration = Duration(1),
                location = clinic,
            ),
        )
        openForm(state, "Checkup")
        // Found by the earlier event's title, and shown with what it was used for.
        pickPlace("Dent", "Dentist")
        // A place not saved yet is offered to be saved under a name.
        onAllNodes(hasSetTextAction()).onLast().performTextInput("Clinic")
        onNodeWithText("Save").tap()
        waitForIdle()
        // Exactly one saved place must exist afterwards, named as typed and holding the earlier
        // event's location.
        assertEquals(listOf("Clinic" to clinic), state.savedPlaces.places.map { it.name to it.location })
        // Created inline rather than through create, because the repository now holds two series
        // and create's single() would throw.
        onNodeWithText("Create Event").performScrollTo().tap()
        waitForIdle()
        assertEquals(clinic, state.repository.getAllRawEvents().single { it.title == "Checkup" }.location)
    }

    @Test
    fun aColourTypedInTheColourSectionIsSaved() = runComposeUiTest {
        val state = newState()
        openForm(state, "Swim")
        // The section header is tapped to show the colour editor before any hex value is looked
        // for.
        onNodeWithText("Event Colour").performScrollTo().tap()
        waitForIdle()
        // A double tap on the hex value starts typing it.
        onAllNodes(hasText("#", substring = true)).onFirst().performScrollTo().performTouchInput { doubleClick() }
        waitForIdle()
        // Replacement gives the field exactly six hex digits and the IME action commits them; the
        // saved value reads back with a leading # and the digits as typed.
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement("3366CC")
        onAllNodes(hasSetTextAction()).onLast().performImeAction()
        waitForIdle()
        assertEquals("#3366CC", create(state).eventColour.lightColour.hexRgb)
    }

    @Test
    fun visibilityAndPeopleChosenOnTheFormAreSaved() = runComposeUiTest {
        // The member is stored before CalendarState is built, and runBlocking waits for the
        // suspending upsert to finish.
        val repository = InMemoryEventRepository().apply { setupCompleted = true }
        runBlocking { repository.upsertSharingMember(SharingMember("sam", "Sam")) }
        val state = CalendarState(repository)
        openForm(state, "Match")
        onNodeWithText("VISIBILITY").performScrollTo().tap()
        waitForIdle()
        // The first row is Month.
        onAllNodesWithText("Hidden").onFirst().tap()
        onNodeWithText("Only you").performScrollTo().tap()
        waitForIdle()
        // Rows on the people list are tagged from the member id, so calendar_sam is Sam's row.
        onNodeWithTag("calendar_sam").tap()
        onNodeWithText("Save").tap()
        waitForIdle()
        val saved = create(state)
        // The one choice of Sam sets both onCalendarOf and the audience, each holding the single
        // member id.
        assertEquals(Visibility.HIDDEN, saved.visibility.get(CalendarView.MONTH))
        assertEquals(setOf("sam"), saved.onCalendarOf)
        assertEquals(EventAudience.Members(setOf("sam")), saved.audience)
    }

    @Test
    fun viewsLeftAloneOnTheFormFollowTheTag() = runComposeUiTest {
        val state = newState()
        // Only MONTH is overridden to hidden; every other view inherits.
        val hiddenInMonth = ViewVisibility.ALL_INHERIT.with(CalendarView.MONTH, Visibility.HIDDEN)
        val quiet = state.addTag("Quiet", Colour(90, 90, 160), ThemeColourTransformer.Theme.LIGHT)
        state.upsertTag(quiet.copy(defaults = TagDefaults(visibility = hiddenInMonth)))
        // openForm is not used because a tag has to be picked on the tag step before Continue.
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        state.startNewEvent(state.today)
        waitForIdle()
        onNodeWithText("Quiet", substring = true).tap()
        onNodeWithText("Continue").tap()
        waitForIdle()
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Nap")
        val saved = create(state)
        // The event's own visibility is left untouched, so MONTH resolves through the tag's
        // default to not visible. WEEK, inherited on both the event and the tag, resolves to
        // visible.
        assertEquals(false, saved.resolveVisibility(CalendarView.MONTH))
        assertEquals(true, saved.resolveVisibility(CalendarView.WEEK))
    }

    @Test
    fun minutesTypedIntoTheTimePopoverAreKept() = runComposeUiTest {
        val state = newState()
        // With a mouse the start time opens the popover; a click in its minute field puts the
        // caret between the digits.
        openForm(state, "Standup")
        // Without the touch override the start time opens the popover rather than the dial; a new
        // form shows 09:00 as its start.
        onNodeWithText("09:00").tap()
        waitForIdle()
        // The click comes from performMouseInput rather than tap, since a pointer click is what
        // places the caret. The field is then found again by its new text before Enter commits it.
        onNode(hasSetTextAction() and hasText("00")).apply { performMouseInput { click() } }.performTextInput("30")
        onNode(hasSetTextAction() and hasText("30")).performKeyInput { pressKey(Key.Enter) }
        waitForIdle()
        assertEquals(LocalTime(9, 30), create(state).startAnchor.userTime)
    }

    @Test
    fun aStartTimeGivenInAnotherZoneIsSavedAsTheSameMoment() = runComposeUiTest {
        val state = newState()
        val day = LocalDate(2026, 3, 14)
        // On a touch screen the start time opens the dial, which can pick another zone.
        openForm(state, "Call Tokyo", day, touch = true)
        onNodeWithText("09:00").tap()
        waitForIdle()
        // The zone is chosen before the hour is typed, so 10 is read as Tokyo time. Each zone
        // row's tag carries the IANA id.
        onNodeWithTag("ChooseZone").tap()
        waitForIdle()
        onNodeWithTag("zone_search").performTextInput("Tokyo")
        waitForIdle()
        onNodeWithTag("zone_Asia/Tokyo").tap()
        waitForIdle()
        // The hour readout has no text field until its Type It custom action is run, which brings
        // up ReadoutHourField.
        onNodeWithTag("ReadoutHour").performCustomAccessibilityActionWithLabel("Type It")
        onNodeWithTag("ReadoutHourField").performTextReplacement("10")
        waitForIdle()
        onNodeWithText("OK").tap()
        waitForIdle()
        val saved = create(state)
        // 10:00 in Tokyo (UTC+9) is 01:00 UTC, the test machine's zone.
        assertEquals(Instant.parse("2026-03-14T01:00:00Z"), resolveInstant(saved.startAnchor.dateTime, saved.startAnchor))
        // Besides the instant, the anchor keeps the zone and the clock time as they were entered,
        // not only the converted moment.
        assertEquals("Asia/Tokyo", saved.startAnchor.inputTimeZone)
        assertEquals(LocalTime(10, 0), saved.startAnchor.inputTime)
    }

    @Test
    fun theRepeatedHourAtAClockChangeKeepsThePassChosen() {
        // The JVM default zone is swapped to London around the whole compose test and restored in
        // finally, even when an assertion fails, so later tests keep their zone. For that reason
        // runComposeUiTest is not the expression body here.
        val before = java.util.TimeZone.getDefault()
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/London"))
        try {
            runComposeUiTest {
                val state = newState()
                // The clocks go back at 02:00 BST, so 01:00-01:59 happens twice.
                val day = LocalDate(2026, 10, 25)
                openForm(state, "Night shift", day)
                onNodeWithText("09:00").tap()
                waitForIdle()
                // The second pass of hour 1 sits just clockwise of its slot on the outer ring.
                onNodeWithTag("TimeDial").performTouchInput {
                    // r scales the dial's width by a fixed ratio, so the tap lands on the outer
                    // ring at any drawn size. Angles run clockwise from twelve o'clock: hour 1
                    // sits at 30 degrees, so 40 degrees is 10 past it. Screen y grows downward,
                    // which gives x = r·sin(a) and y = −r·cos(a) from the centre.
                    val r = width * 84.4f / 214f
                    val a = Math.toRadians(40.0)
                    click(center + Offset((r * sin(a)).toFloat(), (-r * cos(a)).toFloat()))
                }
                waitForIdle()
                // A tap outside the desktop popover keeps the time.
                onAllNodes(isRoot()).onLast().performTouchInput { click(Offset(5f, 5f)) }
                waitForIdle()
                val saved = create(state)
                // The date-time is rebuilt from the day and the picked userTime, so the two passes
                // of 01:00 can only be told apart by what the anchor carries.
                val start = resolveInstant(LocalDateTime(day, saved.startAnchor.userTime), saved.startAnchor)
                // The second 01:00 is GMT, an hour after the first (00:00 UTC).
                assertEquals(Instant.parse("2026-10-25T01:00:00Z"), start)
            }
        } finally {
            java.util.TimeZone.setDefault(before)
        }
    }

    /** A described item whose time was said as 15:00 "CST", a name of two zones. */
    private fun ComposeUiTest.openDescribed(state: CalendarState) {
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        // The draft arrives as if already described, with the spoken 15:00 CST and a question
        // offering two candidate zones. Tapping the question, then China, then Use China answers
        // it.
        state.confirmDescribedDraft(
            NewEventFormState(
                title = "Standup", startDate = LocalDate(2026, 3, 14), startTime = LocalTime(15, 0),
                saidTime = SaidTime(time = LocalTime(15, 0), zoneSaid = "CST"),
                timeZoneQuestion = TimeZoneQuestion.of(
                    "CST", listOf(TimeZoneChoice("Central US", "America/Chicago"), TimeZoneChoice("China", "Asia/Shanghai")),
                ),
            ),
        )
        waitForIdle()
        onNodeWithText("Which zone?", substring = true).performScrollTo().tap()
        waitForIdle()
        onNodeWithText("China").tap()
        onNodeWithText("Use China").tap()
        waitForIdle()
    }

    @Test
    fun aTimeSaidInAZoneOfTwoMeaningsIsConvertedOnceTheZoneIsAnswered() = runComposeUiTest {
        val state = newState()
        openDescribed(state)
        val saved = create(state)
        // 15:00 in Shanghai (UTC+8) is 07:00 UTC.
        assertEquals(Instant.parse("2026-03-14T07:00:00Z"), resolveInstant(saved.startAnchor.dateTime, saved.startAnchor))
        assertEquals("Asia/Shanghai", saved.startAnchor.inputTimeZone)
    }

    @Test
    fun aStartTimePickedAfterASaidTimeIsTheOneSaved() = runComposeUiTest {
        val state = newState()
        openDescribed(state)
        // After the answer the start reads 07:00, the Shanghai time converted into the machine's
        // zone, and the picker opens on that value.
        onNodeWithText("07:00").performScrollTo().tap()
        waitForIdle()
        // Only the hour field shows 07, so filterToOne finds it. The tap at the root's corner
        // closes the picker with 10 kept, and the saved time must be that picked 10:00 rather than
        // the said 15:00.
        onAllNodes(hasSetTextAction()).filterToOne(hasText("07")).performTextReplacement("10")
        onAllNodes(isRoot()).onLast().performTouchInput { click(Offset(5f, 5f)) }
        waitForIdle()
        val saved = create(state)
        assertEquals(LocalTime(10, 0), saved.startAnchor.userTime)
    }
}
