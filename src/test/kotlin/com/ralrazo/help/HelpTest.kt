/*
 * Checks the bundled help in several ways. It loads the pages and guides and opens each guide from
 * the all-help list. Help mode outlines tagged parts and opens their pages. The tour's maths picks
 * a focus card and places its label, the markdown parser builds topic pages, and the help button
 * steps through its states. The content is loaded once per test instance and shared by the tests
 * that need it. HelpModeState is driven both through composed UI and by direct calls. The last
 * test uses a fixed desktop window size, so the cards land at known places on screen.
 */
package com.ralrazo.help

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.shell.AppShell
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class HelpTest {
    /**
     * runBlocking makes the constructor wait for the load, so every test sees the help content
     * fully loaded.
     */
    private val content = runBlocking { HelpContent.load() }

    @Test
    fun bundledHelpLoadsAndEveryGuideOpensFromTheList() = runComposeUiTest {
        // More than 100 pages shows that the bundled file was read as a whole.
        assertTrue(content.pages.size > 100)
        assertNotNull(content.page("screen.month"))
        // readMore for the month screen is expected to give these two titles, in this order.
        assertEquals(listOf("Calendar Views", "Getting Started"), content.readMore(content.page("screen.month")!!).map { it.title })
        // open mirrors the callback, so the test can see which guide the screen asked for; null
        // means the list is showing.
        var open by mutableStateOf<String?>(null)
        setContent {
            CalenditeTheme(darkTheme = false) {
                AllHelpScreen(content, open, onOpenGuide = { open = it }, onBack = {})
            }
        }
        for (guide in HelpGuide.all) {
            val text = assertNotNull(content.guide(guide), guide.file)
            // The first words of the guide's first paragraph, up to any markup.
            val opening = text.lines().drop(1).first { it.isNotBlank() && !it.startsWith("#") }
                .trimStart('-', ' ').takeWhile { it !in "*_`[" }.trim()
            // The list can be taller than the window, so each title is scrolled into view before
            // the click.
            onNodeWithText(guide.title).performScrollTo().performClick()
            waitForIdle()
            assertEquals(guide.title, open)
            assertTrue(onAllNodesWithText(opening, substring = true).fetchSemanticsNodes().isNotEmpty(), guide.title)
            // onBack does nothing here, so open can only return to null if the guide's back arrow
            // reports through onOpenGuide.
            onNodeWithText("‹").performClick()
            waitForIdle()
            assertNull(open)
        }
    }

    @Test
    fun helpModeOutlinesATappedPartAndOpensItsPage() = runComposeUiTest {
        val mode = HelpModeState(content)
        setContent {
            CalenditeTheme(darkTheme = false) {
                CompositionLocalProvider(LocalHelpMode provides mode) {
                    // The corner button is what puts the ? node on screen, and that node is
                    // clicked below to enter help mode.
                    HelpLayer(Modifier.fillMaxSize(), screenTopic = "screen.month", cornerButton = true) {
                        // helpTopic tags this box with the month.day topic, which is the part
                        // outlined while help mode is on.
                        Box(Modifier.size(120.dp).helpTopic("month.day")) { Text("Day 5") }
                    }
                }
            }
        }
        // Outside help mode a tap reaches nothing of help.
        onNodeWithText("Day 5").performClick()
        // Outside help mode the tap reaches only the box, and no page opens.
        assertNull(mode.openPage)
        onNodeWithText("?").performClick()
        assertTrue(mode.active)
        onNodeWithText("Tap an outlined part to read about it.").assertExists()
        onNodeWithText("Day 5").performClick()
        waitForIdle()
        // A tap in help mode opens the tagged topic with no conditions.
        assertEquals(OpenPage("month.day", emptySet()), mode.openPage)
        // A Day is expected to be the title shown for the month.day page.
        assertTrue(onAllNodesWithText("A Day").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun theTourFocusesTheWholeBestCardAndPlacesItsLabelOnScreen() {
        // A 400 by 800 view; its middle is at y 400.
        val view = Rect(0f, 0f, 400f, 800f)
        // Runs from 760 to 900, past the bottom edge at 800, so only part of it shows despite its
        // high score.
        val cut = CardCandidate("cut", Rect(0f, 760f, 400f, 900f), score = 9)
        // Its centre at y 50 is 350 away from the view's middle.
        val far = CardCandidate("far", Rect(0f, 0f, 400f, 100f), score = 2)
        // Its centre at y 400 sits on the view's middle, so it wins the tie with far at score 2.
        val near = CardCandidate("near", Rect(0f, 350f, 400f, 450f), score = 2)
        // Lies wholly below the view, so its score of 99 never counts.
        val off = CardCandidate("off", Rect(0f, 900f, 400f, 1000f), score = 99)
        // A whole card beats a better-scored cut one; equal scores go to the one nearest the middle.
        assertEquals("near", pickFocus(listOf(cut, far, near, off), view)?.owner)
        // A card that is only partly shown is still picked when no whole card exists.
        assertEquals("cut", pickFocus(listOf(cut, off), view)?.owner)
        // A card wholly off screen is never picked.
        assertNull(pickFocus(listOf(off), view))

        val part = Rect(10f, 100f, 60f, 120f)
        // The label goes below the part at 120 + 10 = 130, and its x is held at the 8 margin
        // rather than the part's left edge at 10.
        val below = placeLabel(part, null, Size(200f, 50f), 400f, bottomLimit = 800f, gap = 10f, margin = 8f)
        assertEquals(LabelPlacement(Offset(8f, 130f), below = true), below)
        val card = Rect(0f, 600f, 400f, 760f)
        // Below the card the label would span 770 to 820, past the 800 limit, so it goes above the
        // card at 600 − 10 − 50 = 540.
        assertEquals(LabelPlacement(Offset(8f, 540f), below = false),
            placeLabel(part, card, Size(200f, 50f), 400f, bottomLimit = 800f, gap = 10f, margin = 8f))
    }

    @Test
    fun topicsMarkdownBecomesPages() {
        // Headings without a backtick id and the text under them are dropped. A table row with a
        // backtick id becomes a page, and a second page with the same id replaces the first.
        val pages = HelpTopicsParser.parse(
            """
            ## 3. Day view
            ### `day.hour` · An Hour
            One hour. **[check]** reviewer note.
            Tap it. {If signed in:} It syncs.

            **Why is it grey?**
            - {icon:bell} Has an alert
            ![Two hours](picture:two-hours)
            **Read more:** Calendar Views
            ### Not a page
            Dropped text.
            | `day.band` | ALL DAY, band | The top band. |
            ### `day.hour` · Hour Again
            Replaced.
            """.trimIndent(),
        )
        // The replaced day.hour keeps its first place in the key order, ahead of day.band.
        assertEquals(listOf("day.hour", "day.band"), pages.keys.toList())
        assertEquals("Hour Again", pages.getValue("day.hour").title)
        val band = pages.getValue("day.band")
        // The title comes from the cell before its comma, in title case; the screen comes from the
        // section heading without its number, in capitals.
        assertEquals(Triple("All Day", "DAY VIEW", "The top band."), Triple(band.title, band.screen, band.lines.single().plainText))

        val hour = HelpTopicsParser.parse(
            "### `day.hour` · An Hour\nOne hour. **[check]** reviewer note.\nTap it. {If signed in:} It syncs.\n\n" +
                "**Why is it grey?**\n- {icon:bell} Has an alert\n![Two hours](picture:two-hours)\n**Read more:** Calendar Views",
        ).getValue("day.hour")
        // The two source lines form one paragraph, and the blank line ends it; the question, the
        // bullet and the picture follow as their own lines, and Read more becomes a field rather
        // than a line.
        val (para, question, bullet, picture) = hour.lines
        // Only the run after the written condition carries it, and it is stored in lower case
        // without If and the colon.
        assertEquals(listOf(null, null, null, "signed in"), para.runs.map { it.condition })
        // Conditions match whatever their case, and the check marker with the text after it leaves
        // no visible run.
        assertEquals(listOf("One hour.", "Tap it.", "It syncs."), para.runs.filter { it.shows(setOf("Signed In")) && it.text.isNotBlank() }.map { it.text })
        // A run with a condition stays hidden when no conditions are held.
        assertFalse(para.runs.last().shows(emptySet()))
        assertEquals(HelpLineKind.Question to "Why is it grey?", question.kind to question.plainText)
        // A leading dash marks the line as a bullet, and the icon tag gives its icon name.
        assertEquals(Triple(true, "bell", "Has an alert"), Triple(bullet.bullet, bullet.icon, bullet.plainText))
        // A picture line keeps its image name, and its alt text becomes its plain text.
        assertEquals(Triple(HelpLineKind.Picture, "two-hours", "Two hours"), Triple(picture.kind, picture.picture, picture.plainText))
        assertEquals("Calendar Views", hour.readMore)
    }

    @Test
    fun helpButtonStepsThroughTheModeAndPagesNeedATopic() {
        val mode = HelpModeState(content)
        // The first press turns help mode on.
        mode.onHelpButton()
        assertTrue(mode.active)
        mode.popupHidden = true
        // A press while the popup is hidden shows the popup again and leaves help mode on.
        mode.onHelpButton()
        assertFalse(mode.popupHidden)
        // A topic that has no page opens nothing.
        mode.open("no.such-topic")
        assertNull(mode.openPage)
        // The global conditions are added to the ones passed to open.
        mode.globalConditions = { setOf("signed in") }
        mode.open("screen.month", setOf("dark"))
        assertEquals(OpenPage("screen.month", setOf("dark", "signed in")), mode.openPage)
        // Closing a page that was opened in help mode also turns help mode off.
        mode.closePage()
        assertFalse(mode.active)

        // With annotations set the button starts the tour; closing a page returns to it, and the
        // button always leaves it.
        mode.annotations = EventsAnnotations.screen
        // Once annotations are set, the button starts the tour instead of help mode.
        mode.onHelpButton()
        assertTrue(mode.annotating && !mode.active)
        mode.open("screen.events")
        mode.closePage()
        assertTrue(mode.annotating)
        mode.onHelpButton()
        assertFalse(mode.annotating)
        // With these four conditions held, couldAppear lists none of the events screen's
        // annotations.
        assertEquals(emptyList(), EventsAnnotations.couldAppear(setOf("overdue", "times-in-day", "countdown", "inner-events")))
    }

    @Test
    fun theToursOpenLabelIsACardThatOpensItsHelpPage() = runDesktopComposeUiTest(width = 430, height = 900) {
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        // The event gets this tag so its card shows a Work chip, which the tour labels further
        // down.
        val work = state.addTag("Work", Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT)
        // The event is tomorrow at 09:30 and lasts an hour, so its card shows times and a tag.
        state.addEvent(
            id = "standup", title = "Standup", time = LocalTime(9, 30), date = state.today.plus(1, DateTimeUnit.DAY),
            duration = "1h", tags = listOf(work), eventColour = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT),
        )
        state.navigateTo(Tab.Events)
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        // The shell composes over several frames, so the test waits up to five seconds for the
        // corner button.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("?").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("?").performClick()
        // The On Screen text shows that the tour has started.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("On Screen").fetchSemanticsNodes().isNotEmpty() }
        // The times are the start of the card's time line.
        onNodeWithText("09:30", substring = true, useUnmergedTree = true).performTouchInput { click(centerLeft + Offset(10f, 0f)) }
        waitForIdle()
        // The tour's label now describes the times part of the card.
        onNodeWithText("A reminder or deadline shows one time", substring = true).assertExists()
        onNodeWithText("Work", useUnmergedTree = true).performClick()
        waitForIdle()
        // Tapping the chip moves the label to the card's tags.
        onNodeWithText("Its tags: labels like Work or Family. Show only one tag from Filters.").assertExists()
        // The label's link opens the full help page for the tags part.
        onNodeWithText("Help Page ›").performClick()
        waitUntil(timeoutMillis = 5_000) {
            onAllNodesWithText("Tap a tag to show only events with that tag", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
