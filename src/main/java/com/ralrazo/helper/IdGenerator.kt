package com.ralrazo.helper

/**
 * Creates new ids. Injected, so that a test can supply a fixed sequence and get
 * deterministic ids.
 */
fun interface IdGenerator {
    /**
     * Each call should return a new id.
     */
    fun generate(): String
}
