/*
 * Carries the alert set and disabled-default ids that applyOneOffEdit returns.
 */
package com.ralrazo.ui.screens

import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.EventAlert

data class OneOffEditResult(
    val alerts: TreeSet<EventAlert>,
    val disabledDefaults: Set<String>,
)
