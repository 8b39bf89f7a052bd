package com.ralrazo.securestorage

/**
 * Small secrets (tokens, passwords, codes) kept by alias. Writing an alias again replaces its
 * value; reading an alias never written gives null.
 */
interface SecretStore {
    fun put(alias: String, value: ByteArray)
    fun get(alias: String): ByteArray?
    fun remove(alias: String)
}
