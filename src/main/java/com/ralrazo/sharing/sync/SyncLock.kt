package com.ralrazo.sharing.sync

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** A lock the thread holding it may take again, guarding state shared with the sync engine. */
class SyncLock {
    private val lock = ReentrantLock()

    fun <T> withLock(block: () -> T): T = lock.withLock(block)
}
