package com.ralrazo.calendarsync

import kotlinx.serialization.Serializable

@Serializable
data class CalendarAccount(
    val id: String,
    val provider: CalendarProvider,
    val emailAddress: String,
    val displayName: String = emailAddress,
    val enabled: Boolean = true,
    val direction: SyncDirection = SyncDirection.OneWay,
    val grantedScope: SyncScope = SyncScope.Read,
    val canCreateCalendars: Boolean = false,
    val writeCalendarId: String? = null,
    val addNewEventsByDefault: Boolean = true,
    val serverUrl: String? = null,
    val lastSyncedAtEpochMillis: Long? = null,
    val needsReauth: Boolean = false
) {
    /**
     * True when two-way sync is chosen but only read scope was granted, so write access must still
     * be requested.
     */
    val needsWriteConsent: Boolean
        get() = direction == SyncDirection.BothWays && grantedScope == SyncScope.Read

    /**
     * Events go out only when two-way sync also holds read-write scope.
     */
    val exportsEvents: Boolean
        get() = direction == SyncDirection.BothWays && grantedScope == SyncScope.ReadWrite
}

/** Apple's CalDAV endpoint - a fixed address, used as [CalendarProvider.Apple]'s server URL. */
const val APPLE_CALDAV_URL = "https://caldav.icloud.com"

/**
 * Whether a provider is on offer in this build. Every caller asks here, so the sign-in sheet,
 * onboarding and [offeredProviderNames] all agree on what is on offer. Every provider currently is.
 */
val CalendarProvider.enabledByFeatureFlag: Boolean
    get() = when (this) {
        // The `when` covers every provider, so a new provider will not compile until it is given
        // an answer here.
        CalendarProvider.Google -> true
        CalendarProvider.Microsoft -> true
        CalendarProvider.Apple, CalendarProvider.CalDav -> true
    }

/**
 * Names the offered providers, joining the last two with `joiner` -- "Google or Outlook",
 * "Apple, CalDAV and Outlook" -- leaving a lone name unjoined. `null` means every provider on offer;
 * otherwise only those backed by `signIn` are named.
 *
 * @param signIn the sign-in method the names are for; `null` names every provider on offer.
 * @param joiner the word placed before the last name.
 */
fun offeredProviderNames(signIn: SignInMethod? = null, joiner: String = "or"): String {
    // Names keep the provider declaration order, so with `signIn` Browser this yields "Google or
    // Outlook", and with `null` it yields "Google, Outlook, Apple or CalDAV", with no comma before
    // the joiner.
    val names = CalendarProvider.entries
        .filter { it.enabledByFeatureFlag && (signIn == null || it.signIn == signIn) }
        .map { it.label }

    return when (names.size) {
        // Reached when no offered provider uses the requested sign-in method.
        0 -> "a calendar account"
        1 -> names.single()
        else -> "${names.dropLast(1).joinToString(", ")} $joiner ${names.last()}"
    }
}

/**
 * A sentence describing how each offered provider signs the user in, sized to this build's
 * offered providers: "Google and Outlook sign in through your browser; Apple and CalDAV sign in
 * with a password here."
 */
fun offeredSignInSentence(): String {
    // With nothing on offer, both clauses drop out and the result is just ".".
    val offered = CalendarProvider.entries.filter { it.enabledByFeatureFlag }
    val browser = offered.filter { it.signIn == SignInMethod.Browser }
    val password = offered.filter { it.signIn == SignInMethod.Password }
    // The browser clause always comes before the password clause, and the two are joined by "; ".
    return listOfNotNull(
        browser.takeIf { it.isNotEmpty() }?.let {
            "${offeredProviderNames(SignInMethod.Browser, joiner = "and")} ${if (it.size == 1) "signs" else "sign"} in through your browser"
        },
        password.takeIf { it.isNotEmpty() }?.let {
            "${offeredProviderNames(SignInMethod.Password, joiner = "and")} ${if (it.size == 1) "signs" else "sign"} in with a password here"
        },
    ).joinToString("; ") + "."
}

/**
 * Reconciles freshly discovered calendars with what is already stored: which are enabled, and the
 * tag and colours that carry an enabled calendar's identity.
 *
 * Enablement follows storage first: a calendar already stored keeps whatever the user chose, so a
 * refresh never turns a choice back on. On a first connection every calendar starts off except the
 * primary.
 *
 * Everything naming or colouring a calendar is carried over from the stored copy rather than
 * regenerated.
 */
fun reconcileRemoteCalendars(
    stored: List<RemoteCalendar>,
    discovered: List<RemoteCalendar>,
): List<RemoteCalendar> {
    // If a calendar id appears twice in `stored`, the later entry wins.
    val knownById = stored.associateBy { it.calendarId }
    // Only a completely empty store counts as a first run, so a primary calendar that appears on a
    // later refresh starts disabled.
    val isFirstRun = stored.isEmpty()

    return discovered.map { fresh ->
        val remembered = knownById[fresh.calendarId]
        // Everything not listed here comes from the fresh discovery; a calendar with no stored
        // copy gets null tag and colours and `Unmatched` origin.
        fresh.copy(
            enabled = remembered?.enabled ?: (isFirstRun && fresh.isPrimary),
            tagName = remembered?.tagName,
            tagOrigin = remembered?.tagOrigin ?: TagOrigin.Unmatched,
            suggestedTagName = remembered?.suggestedTagName,
            lightColourHex = remembered?.lightColourHex,
            darkColourHex = remembered?.darkColourHex,
        )
    }
}
