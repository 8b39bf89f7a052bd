/*
 * Sealed, so a `when` over AccountSheet must cover every variant; each variant holds only the
 * provider, account, calendar or feature its sheet needs.
 */
package com.ralrazo.ui.screens.calendarsync

import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.entitlements.Feature

/** The screen's modal sheets. */
internal sealed interface AccountSheet {
    data class SignIn(val provider: CalendarProvider) : AccountSheet
    data class Calendars(val accountId: String) : AccountSheet
    data class WriteTarget(val accountId: String) : AccountSheet
    data class PickTag(val accountId: String, val calendarId: String) : AccountSheet
    data class UpgradeRequired(val feature: Feature) : AccountSheet
}
