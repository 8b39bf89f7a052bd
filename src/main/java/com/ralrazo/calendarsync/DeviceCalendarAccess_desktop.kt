package com.ralrazo.calendarsync

/**
 * The desktop has no calendar permission to ask for, so access is always granted.
 */
internal fun deviceCalendarPermitted(): Boolean = true
