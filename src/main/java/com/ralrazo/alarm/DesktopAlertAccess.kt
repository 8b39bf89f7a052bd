/*
 * Settable hooks; by default they report false and request does nothing.
 */
package com.ralrazo.alarm

object DesktopAlertAccess {

    var isApplicable: () -> Boolean = { false }

    var isGranted: () -> Boolean = { false }

    var request: () -> Unit = {}
}
