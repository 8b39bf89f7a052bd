/*
 * Renders `PartnerEventDetailView` on its own with a partner's event. It checks the owner's name
 * and the title, that Decline sends exactly one answer, and which answers `partnerAnswersFor`
 * offers for a hidden event.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalenditeTheme
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.OnYourCalendarStatus
import com.ralrazo.sharing.PartnerAnswer
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Everything the view needs is passed in directly, so no repository or shell is involved.
 */
@OptIn(ExperimentalTestApi::class)
class PartnerEventDetailViewTest {
    @Test
    fun showsThePartnersEventAndSendsTheAnswerItsStandingAllows() = runComposeUiTest {
        val day = LocalDate(2026, 5, 2)
        // The one-hour event is built from start and end anchors on a fixed date, so the render
        // does not depend on today.
        val event = EventSeries(
            id = "p", title = "Football", startAnchor = DateTimeAnchor(day, LocalTime(18, 0)),
            endAnchor = DateTimeAnchor(day, LocalTime(19, 0)), startDate = day,
        )
        // Collects each answer the view sends, in order.
        val answers = mutableListOf<PartnerAnswer>()
        setContent {
            CalenditeTheme(darkTheme = false) {
                // The status is `OnIt` and editing is not allowed. This is the standing in which
                // Decline is one of the buttons offered.
                PartnerEventDetailView(
                    event, day, EventOwner("m1", "Sam"), { _, _ -> null }, {},
                    onYourCalendarStatus = OnYourCalendarStatus.OnIt,
                    ownerLetsYouEdit = false,
                    onAnswerPartnerEvent = { answers += it },
                )
            }
        }
        // The owner's name is shown in possessive form.
        onNodeWithText("Sam's").assertIsDisplayed()
        onNodeWithText("Football").assertIsDisplayed()
        onNodeWithText("Decline").performClick()
        // A single Decline click sends exactly one `Decline` answer.
        assertEquals(listOf(PartnerAnswer.Decline), answers)
        // `partnerAnswersFor` is called directly. For a hidden event, "Show Again" is the only
        // label offered, taken from the first item of each pair.
        assertEquals(listOf("Show Again"), partnerAnswersFor(OnYourCalendarStatus.Hidden).map { it.first })
    }
}
