package com.ralrazo.drafts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Written as "type": "group", with the wizard fields nested under "wizard".
 */
@Serializable
@SerialName("group")
data class GroupJourney(
    // projection of the wizard's field set
    val wizard: GroupWizardSnapshot,
) : JourneySnapshot
