package com.ralrazo.helper

/**
 * Production [IdGenerator] backed by kotlin.uuid.Uuid.random(). The library call
 * is spelled out fully qualified because this object is itself named `Uuid`.
 */
object Uuid : IdGenerator {
    /**
     * Uuid.random() is experimental API, so calling it needs this opt-in.
     */
    @OptIn(kotlin.uuid.ExperimentalUuidApi::class)
    override fun generate(): String = kotlin.uuid.Uuid.random().toString()
}
