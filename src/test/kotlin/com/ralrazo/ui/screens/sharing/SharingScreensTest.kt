/*
 * Drives the app shell through its sharing pages against a real RelayServer: inviting, joining by
 * typed code, the scanner with no camera, linked devices, code redemption, received invites and
 * sharing one event. Before and after each test, the sharing data folder is wiped and the relay
 * URL system property is set or cleared. Each test builds a fresh CalendarState with shellAt,
 * clicks nodes by their visible text and waits on text with waitForText. The pairing test runs the
 * inviter side on a background coroutine while the UI acts as the joiner. The last test swaps the
 * global LinkedInvites.link for a recording fake and resets it to null in finally.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalendarState
import com.ralrazo.CalenditeTheme
import com.ralrazo.Tab
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.securestorage.AppDataFolder
import com.ralrazo.sharing.LinkedInvites
import com.ralrazo.sharing.PhoneRequest
import com.ralrazo.sharing.eventlink.AnyoneLink
import com.ralrazo.sharing.eventlink.LinkRecord
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.sync.InviteRequest
import com.ralrazo.sharing.relay.LinkRendezvous
import com.ralrazo.sharing.relay.PairingLogMailbox
import com.ralrazo.sharing.relay.RelayFrameChannel
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.sharing.relay.platformHandshakeIntermediary
import com.ralrazo.ui.shell.AppShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.pairing.ExistingCalendar
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.pairing.PairingFerry
import org.layeredencryption.platformCryptoProvider
import relay.RelayServer
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.LocalTime
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer

/** The sharing pages as the shell shows them: inviting, joining, scanning, linked devices and received invites. */
@OptIn(ExperimentalTestApi::class)
class SharingScreensTest {
    /**
     * Started as soon as the test instance is built, so its baseUrl is ready when freshSharing
     * runs; stop() shuts it down after the test.
     */
    private val relay = RelayServer().start()

    @BeforeTest
    fun freshSharing() {
        // Removes anything an earlier test or run stored under the sharing folder, so pages such
        // as linked devices start empty.
        AppDataFolder.folder("sharing").deleteRecursively()
        // Set before any test body runs, so the app's sharing code reaches this local relay
        // through SyncServerChoice.
        System.setProperty(SyncServerChoice.RELAY_URL_PROPERTY, relay.baseUrl)
    }

    @AfterTest
    fun stop() {
        System.clearProperty(SyncServerChoice.RELAY_URL_PROPERTY)
        AppDataFolder.folder("sharing").deleteRecursively()
        relay.stop()
    }

    /**
     * setupCompleted is switched on before the repository reaches CalendarState. navigateTo runs
     * only after setContent, so the composed shell shows the chosen tab, and waitForIdle lets that
     * settle before the caller queries nodes.
     */
    private fun ComposeUiTest.shellAt(tab: Tab): CalendarState {
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        setContent { CalenditeTheme(darkTheme = false) { AppShell(state) } }
        state.navigateTo(tab)
        waitForIdle()
        return state
    }

    /**
     * Uses a substring match, so a phrase inside longer text counts. The 20 seconds leave room for
     * relay round trips, and waitUntil fails the test with a timeout if no node ever appears.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun onTheFreeTierShowingAnInviteCodeAsksForAnUpgrade() = runComposeUiTest {
        shellAt(Tab.Sharing)
        // On this fresh state, asking for a code shows the upgrade text instead of a code, and Go
        // Back returns to the sharing page.
        onNodeWithText("Show an Invite Code").performClick()
        waitForText("A calendar kept live on both your phones")
        onNodeWithText("Go Back").performClick()
        waitForText("Share Your Calendar")
    }

    @Test
    fun joiningByTypedCodePairsThroughTheRelayAndListsThePartner() = runComposeUiTest {
        // The inviter's side is built by hand: its own device keys, a fresh pairing code, and a
        // calendar founded with new epoch keys and a membership log signed by the inviter.
        val provider = platformCryptoProvider()
        val inviter = DeviceKeys.generate(provider)
        val code = PairingCode.generate(provider)
        val calendar = ExistingCalendar(
            EpochKeys.founding(provider.randomBytes(32)),
            MembershipLog.found(provider, inviter.identity, inviter.signingKeyPair, provider.randomBytes(32)),
        )
        // The rendezvous comes from the code's canonical form; !! fails the test at once if none
        // can be derived.
        val rendezvous = LinkRendezvous.forCode(provider, code.canonical)!!
        // The inviter runs on Dispatchers.Default so it can wait on the relay while the test
        // thread drives the joining UI; its trailing lambda returns true unconditionally.
        val invited = CoroutineScope(Dispatchers.Default).async {
            PairingFerry.runInviter(
                RelayFrameChannel(provider, platformHandshakeIntermediary(relay.baseUrl, rendezvous)!!, rendezvous, code.canonical, RelayFrameChannel.Role.INVITER),
                provider, inviter, code, calendar, logPublisher = PairingLogMailbox(provider, relay.baseUrl).publisher,
            ) { true }
        }
        val state = shellAt(Tab.Sharing)
        onNodeWithText("Scan an Invite Code").performClick()
        waitForText("Manual Code Share")
        onNodeWithText("Manual Code Share").performClick()
        waitForIdle()
        // The joiner types the display form of the same code that the inviter holds in canonical
        // form.
        onNode(hasSetTextAction()).performTextInput(code.display)
        onAllNodesWithText("Connect")[0].performClick()

        // After the handshake, the joiner is asked to compare safety numbers; They Match moves on
        // to naming the partner.
        waitForText("Check the Safety Numbers")
        onNodeWithText("They Match").performClick()
        waitForText("What's their name?")
        onNode(hasSetTextAction()).performTextInput("Robin")
        onAllNodesWithText("Done")[0].performClick()
        // runBlocking holds the test thread until the inviter finishes, and rethrows any failure
        // from the background pairing before the last screen is checked.
        runBlocking { invited.await() }
        waitForText("Done")
        onAllNodesWithText("Done")[0].performClick()
        waitForIdle()
        assertEquals(Tab.More, state.currentTab)

        // Back on the sharing page, the person is listed.
        state.navigateTo(Tab.Sharing)
        waitForText("People You Share With")
        onNodeWithText("Robin").performClick()
        waitForText("What Do You Call Robin?")
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput("Rob")
        onNodeWithText("Continue").performClick()
        // Without substring matching, only a node reading exactly Rob counts, so the old name
        // Robin cannot satisfy this wait.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Rob").fetchSemanticsNodes().isNotEmpty() }

        // Stopping asks first, then says so.
        onNodeWithText("Stop Sharing").performClick()
        waitForText("Leave The Group?")
        // Several nodes can read exactly Leave The Group (the dialog title ends in a question mark
        // and does not match); the last one found is clicked.
        onAllNodesWithText("Leave The Group").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        waitForText("You left the group.")
    }

    @Test
    fun theScannerOnADeviceWithoutACameraSendsTheUserToTypeACode() = runComposeUiTest {
        // Here the scanner finds no camera; its fallback button moves the shell to the Sharing tab
        // with a code field shown.
        val state = shellAt(Tab.ScanAnything)
        waitForText("This device cannot scan a code.")
        onNodeWithText("Manual Code Share").performClick()
        waitForText("Type Their Code")
        assertEquals(Tab.Sharing, state.currentTab)
        onNode(hasSetTextAction()).assertExists()
    }

    @Test
    fun linkingABrowserFromLinkedDevicesOnTheFreeTierAsksForAnUpgrade() = runComposeUiTest {
        val state = shellAt(Tab.LinkedDevices)
        onNodeWithText("Nothing is linked to your calendar yet.").assertExists()
        // From Linked Devices, this button only navigates to the Sharing tab. Pressing Link A
        // Browser there shows the upgrade page, whose Redeem A Code leads to RedeemCode.
        onNodeWithText("Link A Browser").performClick()
        waitForIdle()
        assertEquals(Tab.Sharing, state.currentTab)
        onNodeWithText("Link A Browser").performClick()
        waitForText("Your calendar in any browser")
        onNodeWithText("Redeem A Code").performClick()
        waitForIdle()
        assertEquals(Tab.RedeemCode, state.currentTab)
    }

    @Test
    fun aCodeThatIsNotOneIsRefused() = runComposeUiTest {
        shellAt(Tab.RedeemCode)
        // Five groups of five letters, which the redeem page must answer with its
        // unrecognised-code message.
        onNode(hasSetTextAction()).performTextInput("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY")
        onNodeWithText("Redeem").performClick()
        waitForText("That code is not one we recognise.")
    }

    @Test
    fun aReceivedInviteOpensOverTheInvitesAndWithoutALinkedPhoneSaysItCouldNotBeFetched() = runComposeUiTest {
        val state = shellAt(Tab.WaitingInvites)
        waitForText("Nothing waiting.")
        // A made-up invite fragment of 22 characters, a dot, then 64 hex digits; with no phone
        // linked, opening it cannot fetch the event, and Back must clear receivedInvite.
        val fragment = "AbCdEfGhIjKlMnOpQrStUv." + "0123456789abcdef".repeat(4)
        state.openReceivedInvite(fragment)
        waitForText("The Event Could Not Be Fetched")
        onNodeWithText("Back").performClick()
        waitForIdle()
        assertEquals(Tab.WaitingInvites, state.currentTab)
        assertEquals(null, state.receivedInvite)
    }

    @Test
    fun onTheFreeTierInvitingPeopleFromTheEventPageAsksForAnUpgrade() = runComposeUiTest {
        val state = shellAt(Tab.Calendar)
        // The event is dated today so that openEventById finds it for today; inviting from its
        // page then shows the upgrade prompt, which links to RedeemCode.
        state.addEvent(
            id = "party", title = "Garden Party", time = LocalTime(15, 0), date = state.today, duration = "2h",
            eventColour = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT),
        )
        assertTrue(state.openEventById("party", state.today))
        waitForText("Invite People")
        onNodeWithText("Invite People").performClick()
        waitForText("Inviting Needs Duo")
        onNodeWithText("Redeem A Code").performClick()
        waitForIdle()
        assertEquals(Tab.RedeemCode, state.currentTab)
    }

    @Test
    fun stopSharingOnTheLinkForAnyoneAsksToStopSharingAndWithdrawsTheEvent() = runComposeUiTest {
        val asked = mutableListOf<String>()
        val anyone = AnyoneLink(LinkRecord("AAAAAAAAAAAAAAAAAAAAAA", "a".repeat(64), "BBBBBBBBBBBBBBBBBBBBBB"), 20)
        // A global hook: the fake reports one event, party, shared through an anyone-link, and
        // appends each asked action to asked. The finally block resets it to null so later tests
        // do not see it.
        LinkedInvites.link = object : LinkedInvites.Link {
            override fun invites() = listOf(SharedEvent("party", anyone = anyone))
            override fun ask(request: InviteRequest) { asked += request.action }
            override fun forget(requestId: String) {}
            override fun requests() = emptyList<PhoneRequest>()
        }
        try {
            val state = shellAt(Tab.Calendar)
            // The id matches the fake's shared event party, so the page can pair the two.
            state.addEvent(
                id = "party", title = "Garden Party", time = LocalTime(15, 0), date = state.today, duration = "2h",
                eventColour = ColourLightDark(Colour(0x33, 0x66, 0xCC), ThemeColourTransformer.Theme.LIGHT),
            )
            assertTrue(state.openEventById("party", state.today))
            waitForText("INVITES")
            onNodeWithText("INVITES").performClick()
            waitForText("Stop sharing")
            onNodeWithText("Stop sharing").performClick()
            waitForText("Stop Sharing This Event?")
            // The lower-case Stop sharing opened the dialog. Here the exact text Stop Sharing
            // leaves out the dialog title, and the last match is clicked.
            onAllNodesWithText("Stop Sharing").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            // Passes once the fake has received a request whose action is withdraw, within 5
            // seconds.
            waitUntil(timeoutMillis = 5_000) { "withdraw" in asked }
        } finally {
            LinkedInvites.link = null
        }
    }
}
