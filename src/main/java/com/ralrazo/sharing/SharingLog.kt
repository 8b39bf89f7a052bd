package com.ralrazo.sharing

import com.ralrazo.logger.Logger

/**
 * The sharing engine's log lines, filed under one tag. A debug line may say which way its change
 * travels: `"in"` from a partner, `"out"` to one.
 */
object SharingLog {
    const val TAG = "Sharing"

    fun d(message: String, tag: String? = null) {
        Logger.debug(TAG, message, data = tag?.let { mapOf("direction" to it) })
    }

    fun w(message: String, throwable: Throwable? = null) {
        Logger.warning(TAG, message, throwable = throwable)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Logger.error(TAG, message, throwable = throwable)
    }
}
