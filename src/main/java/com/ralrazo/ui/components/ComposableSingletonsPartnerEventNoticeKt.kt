/*
 * Holds two fixed composable lambdas that render PartnerEventNotice for the same sample member,
 * differing only in status, so the OnIt and Declined states can be compared.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import com.ralrazo.models.EventOwner
import com.ralrazo.sharing.OnYourCalendarStatus

internal object `ComposableSingletons$PartnerEventNoticeKt` {
    internal val onItPreview: @Composable () -> Unit = {
        PartnerEventNotice(
            member = EventOwner("member-1", "Sarah"),
            status = OnYourCalendarStatus.OnIt,
        )
    }
    /**
     * Same member as the lambda above; only the status changes, so any visible difference comes
     * from the status alone.
     */
    internal val declinedPreview: @Composable () -> Unit = {
        PartnerEventNotice(
            member = EventOwner("member-1", "Sarah"),
            status = OnYourCalendarStatus.Declined,
        )
    }
}
