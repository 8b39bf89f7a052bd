/*
 * Passes uncaught coroutine exceptions to CalendarState.reportBackgroundFailure, which flags full
 * storage or logs anything else.
 */
package com.ralrazo

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Keyed as CoroutineExceptionHandler, so adding it to a context replaces any handler already
 * there.
 */
internal class CalendarStateExceptionHandler(
    private val state: CalendarState,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        state.reportBackgroundFailure(exception)
    }
}
