/*
 * Wraps a month pager controller as a no-argument callback that calls previous.
 */
package com.ralrazo.ui.screens.calendar_view

private class MonthPagerPrevious(private val receiver: MonthPagerController) : () -> Unit {
    override fun invoke() = receiver.previous()
}
