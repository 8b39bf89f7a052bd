package com.ralrazo.ui.new_event

import androidx.compose.runtime.Immutable

/**
 * Hours as display text: a plain part and an optional emphasized part. [plain] is the whole
 * reading when [emphasis] is null.
 */
@Immutable data class GroupHoursReading(val plain: String, val emphasis: String? = null)
