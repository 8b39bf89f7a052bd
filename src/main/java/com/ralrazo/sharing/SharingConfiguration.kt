package com.ralrazo.sharing

/** Switches the app sets for the sharing code at start. */
object SharingConfiguration {
    /** Whether developer mode is on; off until the app says otherwise. */
    var developerMode: () -> Boolean = { false }
    /** The relay that carries event links; none until the app sets one. */
    var eventLinkRelay: () -> String? = { null }
    /** Whether a calendar can be shared without signing up. */
    var sharingWithoutSignup: () -> Boolean = { false }
    /** Whether rules are sent in the older spelling as well. */
    var legacyRuleSpelling: () -> Boolean = { false }
}
