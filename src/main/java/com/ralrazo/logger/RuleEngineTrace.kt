package com.ralrazo.logger

/**
 * Runtime switch for the detailed rule-engine trace.
 *
 * [on] is false by default. It is a plain mutable field with no
 * synchronisation, so a reader may briefly see a stale value.
 */
object RuleEngineTrace {
    /**
     * A single process-wide flag, so setting it affects every caller.
     */
    var on: Boolean = false
}
