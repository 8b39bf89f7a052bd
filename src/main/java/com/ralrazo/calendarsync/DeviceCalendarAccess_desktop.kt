package com.ralrazo.calendarsync

/**
 * The desktop has no calendar permission to ask for, so access is always granted.
 */
internal actual fun deviceCalendarPermitted(): Boolean = true
