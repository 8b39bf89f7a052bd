/*
 * Signals rejected DSL output and keeps the offending text in rawOutput.
 */
package com.ralrazo.seq2seq

class InvalidDslException(
    message: String,
    val rawOutput: String,
) : Exception(message)
