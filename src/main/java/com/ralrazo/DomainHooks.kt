/*
 * Plugs the app's implementations into hooks and registries of shared modules. Recurrence warnings
 * and rule-engine debug lines go to the logger, and the colour transformer gets both sand
 * backgrounds. Link and trace handlers are registered, and the configuration switches are set to
 * fixed lambdas that run each time a module reads them.
 */
package com.ralrazo

import com.ralrazo.data.RecurrenceDiagnostics
import com.ralrazo.entitlements.AppTier
import com.ralrazo.entitlements.EntitlementsConfiguration
import com.ralrazo.link.CalenditeLink
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.logger.LoggerConfiguration
import com.ralrazo.logger.RuleEngineTrace
import com.ralrazo.logger.TraceSources
import com.ralrazo.sharing.SharingConfiguration
import com.ralrazo.sharing.eventlink.EventLinks
import com.ralrazo.sharing.link.SharingLinks
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.sharing.sync.SharingTrace
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.sharing.syncServerUrl
import com.example.cal.RuleDiagnostics

/** Wires the app's logging, theme backgrounds, link handlers, trace sources
 *  and configuration switches into the shared modules. */
fun installAppHooks() {
    RecurrenceDiagnostics.warn = { Logger.warning(LogTags.RECURRENCE, it) }
    // The message is a producer, so it is built only when both the trace flag and developer mode
    // pass. Developer mode is read at each call, so the assignment below applies.
    RuleDiagnostics.debug = {
        if (RuleEngineTrace.on && LoggerConfiguration.developerMode()) Logger.debug(LogTags.RECURRENCE, it())
    }
    // The backgrounds come from the same palettes the theme picks from.
    ThemeColourTransformer.lightBackground = Colour(lightSandColors.bg)
    ThemeColourTransformer.darkBackground = Colour(darkSandColors.bg)

    // Registers both link handlers with the shared link entry point.
    CalenditeLink.register(SharingLinks)
    CalenditeLink.register(EventLinks)
    TraceSources.register(SharingTrace)
    LoggerConfiguration.developerMode = { false }
    SharingConfiguration.developerMode = { false }
    // Falls back to the default relay when the sync server URL is unavailable or fails.
    SharingConfiguration.eventLinkRelay = {
        runCatching { syncServerUrl() }.getOrNull() ?: SyncServerChoice.defaultRelayUrl()
    }

    SharingConfiguration.sharingWithoutSignup = { true }
    SharingConfiguration.legacyRuleSpelling = { true }
    // Subscription tier bridge.
    EntitlementsConfiguration.currentTier = { AppTier.current() }
}
