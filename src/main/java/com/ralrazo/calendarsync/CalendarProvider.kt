package com.ralrazo.calendarsync

import kotlinx.serialization.Serializable

/**
 * The cloud accounts that can be pulled, with the label shown for each and how it signs in.
 */
@Serializable
enum class CalendarProvider(
    val label: String,
    val signIn: SignInMethod,
    /** Fixed CalDAV host for providers that live at one address. */
    val fixedServerUrl: String? = null,
) {
    /**
     * Declaration order sets the order of names in `offeredProviderNames`. Only Apple has a
     * `fixedServerUrl`; the others leave it null.
     */
    Google(label = "Google", signIn = SignInMethod.Browser),

    /** Outlook signs in through the browser. */
    Microsoft(label = "Outlook", signIn = SignInMethod.Browser),

    /** Apple's CalDAV endpoint, signed in with a password. */
    Apple(
        label = "Apple",
        signIn = SignInMethod.Password,
        fixedServerUrl = APPLE_CALDAV_URL,
    ),

    /** Anything else with a CalDAV endpoint. */
    CalDav(label = "CalDAV", signIn = SignInMethod.Password),
}
