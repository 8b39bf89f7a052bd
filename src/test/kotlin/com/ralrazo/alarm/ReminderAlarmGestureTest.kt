/*
 * Drives ReminderAlarmGesture inside a 300 by 600 dp box, laid over a tappable Text, and checks
 * how swipes and taps map to its callbacks. runGesture composes the screen, records every callback
 * in a Calls instance and then hands that instance to the test body. A swipe up should defer by
 * about an hour and call remind-me-later. A swipe down should mute, or call the late-dismiss
 * callback when one is given. Taps should pass through to the content beneath.
 */
package com.ralrazo.alarm

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import com.ralrazo.ui.adaptive.clickable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

@OptIn(ExperimentalTestApi::class)
class ReminderAlarmGestureTest {
    /**
     * Holds the counters and the last defer target; the gesture's callbacks write them and the
     * assertions read them.
     */
    private class Calls {
        var deferredTo: Instant? = null
        var remindLater = 0
        var mute = 0
        var lateDismiss = 0
        var taps = 0
    }

    /**
     * The late flag decides whether onLateDismiss is passed or left null, and that switches what a
     * downward swipe does.
     */
    private fun runGesture(late: Boolean, check: androidx.compose.ui.test.ComposeUiTest.(Calls) -> Unit) = runComposeUiTest {
        val calls = Calls()
        setContent {
            Box(Modifier.size(300.dp, 600.dp).testTag("screen")) {
                Box(Modifier.fillMaxSize()) {
                    // This text sits underneath the gesture layer, so a tap on it counts only if
                    // the gesture lets taps through.
                    Text("Beneath", Modifier.clickable { calls.taps++ })
                }
                // The drag intent is sized for a 90 dp bell, converted to pixels with the current
                // density, with no compact trailing control and no sheet offset.
                val intent = rememberReminderRingDragIntent(
                    bellSizePx = with(LocalDensity.current) { 90.dp.toPx() },
                    compactTrailingControlWidth = null,
                    sheetOffsetPx = 0f,
                )
                ReminderAlarmGesture(
                    dragIntent = intent,
                    density = LocalDensity.current,
                    onDefer = { calls.deferredTo = it },
                    onRemindMeLater = { calls.remindLater++ },
                    onMute = { calls.mute++ },
                    onLateDismiss = if (late) ({ calls.lateDismiss++ }) else null,
                )
            }
        }
        // The test body runs after setContent within the same compose test, so the callbacks are
        // already wired when it swipes.
        check(calls)
    }

    @Test
    fun swipeUpDefersByAnHour() = runGesture(late = false) { calls ->
        val before = Clock.System.now()
        onNodeWithTag("screen").performTouchInput { swipeUp() }
        waitForIdle()
        assertEquals(1, calls.remindLater)
        val target = assertNotNull(calls.deferredTo)
        // The 59 to 61 minute range allows for the time between reading the clock and the swipe
        // being handled.
        assert(target - before in 59.minutes..61.minutes)
        assertEquals(0, calls.mute)
    }

    @Test
    fun swipeDownMutesOrDismissesALateRing() {
        runGesture(late = false) { calls ->
            onNodeWithTag("screen").performTouchInput { swipeDown() }
            waitForIdle()
            assertEquals(1, calls.mute)
            assertEquals(null, calls.deferredTo)
        }
        // The same swipe, with a late-dismiss callback supplied, must go to that callback instead
        // of mute.
        runGesture(late = true) { calls ->
            onNodeWithTag("screen").performTouchInput { swipeDown() }
            waitForIdle()
            assertEquals(1, calls.lateDismiss)
            assertEquals(0, calls.mute)
        }
    }

    @Test
    fun tapsReachTheScreenBeneath() = runGesture(late = false) { calls ->
        onNodeWithText("Beneath").performClick()
        waitForIdle()
        assertEquals(1, calls.taps)
        // The tap must not be treated as a gesture, so neither mute nor remind-later may fire.
        assertEquals(0, calls.mute + calls.remindLater)
    }
}
