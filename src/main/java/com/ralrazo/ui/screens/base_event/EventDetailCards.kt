package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable
import com.ralrazo.links.LinksDetailCard
import com.ralrazo.links.LinksStep
import com.ralrazo.models.EventLink
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.visible
import com.ralrazo.phonenumbers.PhoneNumbersDetailCard
import com.ralrazo.phonenumbers.PhoneNumbersStep

// Cards of the event page that show what the event carries and open its editor sheet. Each shows
// only when there is something to show; adding the first one is offered by the add-details
// section instead.

/** The event's links; "Manage" opens the links sheet on its list ([onStep]). */
@Composable
internal fun EventLinksCard(links: List<EventLink>, onStep: (LinksStep?) -> Unit) {
    if (links.visible.isEmpty()) return
    LinksDetailCard(links, onManage = { onStep(LinksStep.List) })
}

/** The event's phone numbers; "Manage" opens the numbers sheet on its list ([onStep]). */
@Composable
internal fun EventPhoneNumbersCard(numbers: List<PhoneNumber>, onStep: (PhoneNumbersStep?) -> Unit) {
    if (numbers.isEmpty()) return
    PhoneNumbersDetailCard(numbers, onManage = { onStep(PhoneNumbersStep.List) })
}
