package com.ralrazo.sharing

import com.ralrazo.logger.Logger
import com.ralrazo.models.EventSeries

/**
 * The sharing engine's log lines, filed under one tag. A line may say which way its change
 * travels: `"in"` from a partner, `"out"` to one; and which [item] it is about, a series or its id.
 */
object SharingLog {
    const val TAG = "Sharing"

    fun d(message: String, tag: String? = null, item: Any? = null) {
        Logger.debug(TAG, message, data = tag?.let { mapOf("direction" to it) }, eventId = idOf(item))
    }

    fun w(message: String, throwable: Throwable? = null) {
        Logger.warning(TAG, message, throwable = throwable)
    }

    fun w(message: String, tag: String?, item: Any? = null) {
        Logger.warning(TAG, message, data = tag?.let { mapOf("direction" to it) }, eventId = idOf(item))
    }

    fun e(message: String, throwable: Throwable? = null, tag: String? = null, item: Any? = null) {
        Logger.error(TAG, message, data = tag?.let { mapOf("direction" to it) }, throwable = throwable, eventId = idOf(item))
    }

    private fun idOf(item: Any?): String? = when (item) {
        is EventSeries -> item.id
        null -> null
        else -> item.toString()
    }
}
