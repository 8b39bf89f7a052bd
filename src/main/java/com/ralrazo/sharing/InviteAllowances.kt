package com.ralrazo.sharing

import com.ralrazo.entitlements.Entitlements
import com.ralrazo.sharing.eventlink.InviteAllowance
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * What the bouncer should face for this device, this calendar month:
 * the installed entitlement tier and the month's sent-invite count,
 * both read at call time.
 */
fun currentInviteAllowance(today: LocalDate = inviteToday()): InviteAllowance =
    InviteAllowance.of(
        Entitlements.installed().tier(),
        invitesSentIn(InviteAllowance.monthKey(today)),
        today,
    )

/** Local "today" in the system default time zone. */
fun inviteToday(): LocalDate =
    Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
