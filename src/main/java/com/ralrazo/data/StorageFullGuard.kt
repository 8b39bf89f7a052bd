package com.ralrazo.data

/**
 * Runs storage writes so that a full disk is reported instead of thrown.
 *
 * [stored] reports whether the write landed. When the outermost write fails
 * because storage is full, [onRefused] receives the action and the error and
 * [stored] returns false. The depth counter matters for nesting: nested
 * writes rethrow, so only the outermost call reports the error.
 */
class StorageFullGuard(
    private val onRefused: (String, Throwable) -> Unit,
) {
    private var depth = 0

    fun stored(action: String, write: () -> Unit): Boolean {
        depth++
        try {
            write()
            return true
        } catch (e: Throwable) {
            // Nested calls rethrow so the outermost call reports once and its whole write is
            // abandoned.
            if (depth <= 1 && e.isStorageFull()) {
                onRefused(action, e)
                return false
            }
            throw e
        } finally {
            // Runs on every path, including rethrow, so depth returns to zero.
            depth--
        }
    }
}
