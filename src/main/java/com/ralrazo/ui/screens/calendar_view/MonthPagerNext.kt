/*
 * Wraps a month pager controller as a no-argument callback that calls next.
 */
package com.ralrazo.ui.screens.calendar_view

private class MonthPagerNext(private val receiver: MonthPagerController) : () -> Unit {
    override fun invoke() = receiver.next()
}
