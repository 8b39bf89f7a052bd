/*
 * Compose UI tests of the Tags page: renaming a tag, giving a new tag alarm defaults, deleting a
 * tag, and editing tag alarms alongside the app-wide default alerts. Each test opens the shell on
 * the Tags tab over an in-memory repository with setup done. Most tests then work through the tag
 * form and its Alarms subpage by visible text. Results are read back from state.tags or from the
 * repository's raw events.
 */
package com.ralrazo.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.models.AlertAction
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.NotificationTriggerType
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer.Theme
import com.ralrazo.ui.shell.AppShell
import kotlinx.datetime.LocalTime
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.DefaultAlert
import com.ralrazo.models.DefaultAlertScope
import com.ralrazo.models.EventAlert
import com.ralrazo.models.TagDefaults
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class TagsTest {
    /**
     * One colour serves every tag and event here, since no test checks colour.
     */
    private val blue = Colour(0x33, 0x66, 0xCC)

    private fun stateOnTags(): CalendarState =
        CalendarState(InMemoryEventRepository().apply { setupCompleted = true }).also { it.navigateTo(Tab.Tags) }

    @Test
    fun theListOpensATagAndSavesItsNewName() = runComposeUiTest {
        val state = stateOnTags()
        state.addTag("Gym", blue, Theme.LIGHT)
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }

        onNodeWithText("Gym").performClick()
        // The first text field on the tag page is taken as the tag's name.
        onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Swimming")
        onNodeWithText("Save").performScrollTo().performClick()
        waitForIdle()

        assertEquals(listOf("Swimming"), state.tags.map { it.name })
        onNodeWithText("Swimming").assertExists()
    }

    @Test
    fun aNewTagKeepsTheAlarmGivenAsItsDefault() = runComposeUiTest {
        val state = stateOnTags()
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }

        onNodeWithText("+ New Tag").performClick()
        onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Work")
        onNodeWithText("Alarms").performScrollTo().performClick()
        onNodeWithText("Before Start").performClick()
        // The offset field starts as "0m". Typing "15m" must be stored as a 15-minute before-start
        // offset.
        onNodeWithText("0m").performTextReplacement("15m")
        onNodeWithText("Save").performClick()
        onNodeWithText("Done").performClick()
        // Create Tag sits at the foot of the form, so it is scrolled to first.
        onNodeWithText("Create Tag").performScrollTo().performClick()
        waitForIdle()

        val alert = state.tags.single { it.name == "Work" }.defaults.alarmNotifications.single()
        assertEquals(NotificationTriggerType.BEFORE_EVENT, alert.triggerType)
        assertEquals(Duration(minutes = 15), alert.timeOffsetMinutes)
    }

    @Test
    fun deletingATagCanTakeOnlyTheEventsThatCarryNoOtherTag() = runComposeUiTest {
        val state = stateOnTags()
        val work = state.addTag("Work", blue, Theme.LIGHT)
        val home = state.addTag("Home", blue, Theme.LIGHT)
        val colour = ColourLightDark(blue, Theme.LIGHT)
        state.addEvent(id = "a", title = "Standup", time = LocalTime(9, 0), tags = listOf(work), eventColour = colour)
        // Event b carries both tags, so deleting Work must keep it with only Home. Event a carries
        // only Work and must go.
        state.addEvent(id = "b", title = "Move desk", time = LocalTime(10, 0), tags = listOf(work, home), eventColour = colour)
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }

        onNodeWithText("Work").performClick()
        onNodeWithText("Delete Tag").performScrollTo().performClick()
        // This choice deletes only the events whose only tag is the one being deleted.
        onNodeWithTag("deleteTagChoice.OnlyTagEvents").performClick()
        // The second Delete Tag node is taken as the confirmation.
        onAllNodesWithText("Delete Tag")[1].performClick()
        waitForIdle()

        assertEquals(listOf("Home"), state.tags.map { it.name })
        val left = state.repository.getAllRawEvents().map { it.id to it.tags.map { t -> t.name } }
        assertEquals(listOf("b" to listOf("Home")), left)
    }

    @Test
    fun aTagsAlarmOpensALinkWhenItRings() = runComposeUiTest {
        val state = stateOnTags()
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }

        onNodeWithText("+ New Tag").performClick()
        onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Standup")
        onNodeWithText("Alarms").performScrollTo().performClick()
        onNodeWithText("Add Action").performScrollTo().performClick()
        onNodeWithText("Open Link").performClick()
        onNodeWithText("Add Link").performClick()
        // The link field is picked out by its placeholder text.
        onNode(hasSetTextAction() and hasText("Paste or type a link")).performTextInput("https://meet.example.org/standup")
        onNodeWithText("Continue").performClick()
        onNodeWithText("Save").performClick()
        onNodeWithText("Done").performClick()
        onNodeWithText("Create Tag").performScrollTo().performClick()
        waitForIdle()

        val action = state.tags.single().defaults.alarmNotifications.single().action
        assertEquals("https://meet.example.org/standup", (action as AlertAction.OpenLink).url)
    }

    @Test
    fun editingATagsAlarmKeepsTheDefaultsShownAndThoseSwitchedOff() = runComposeUiTest {
        val state = stateOnTags()
        // A day offset of -1 puts these defaults on the day before, at 08:00 and 06:00. The tag
        // switches off the one with id "off".
        val on = DefaultAlert(EventAlert(id = "on", time = TimeWithDays(LocalTime(8, 0), -1)), DefaultAlertScope.EveryEvent)
        val off = DefaultAlert(EventAlert(id = "off", time = TimeWithDays(LocalTime(6, 0), -1)), DefaultAlertScope.EveryEvent)
        runBlocking { state.repository.setAppEventDefaults(AppEventDefaults(listOf(on, off))) }
        val own = EventAlert(id = "own", time = TimeWithDays(LocalTime(7, 0), 0))
        val tag = state.addTag("Gym", blue, Theme.LIGHT)
        state.upsertTag(tag.copy(defaults = TagDefaults(alarmNotifications = listOf(own), disabledOverallAlerts = setOf("off"))))
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }

        onNodeWithText("Gym").performClick()
        onNodeWithText("Alarms").performScrollTo().performClick()
        // Opening and saving the tag's own alert must leave the page showing the app-wide default
        // marked "(default)".
        onNodeWithText("at 07:00 on the day").performClick()
        onAllNodesWithText("Save").onLast().performClick()
        onNodeWithText("at 08:00 the day before (default)").assertExists()
        onNodeWithText("Done").performClick()
        onNodeWithText("Save").performScrollTo().performClick()
        waitForIdle()

        // After the edit, the tag must still have "off" switched off.
        assertEquals(setOf("off"), state.tags.single().defaults.disabledOverallAlerts)
    }
}
