/*
 * Functional interface with one no-argument method, so a lambda can implement it.
 */
package com.ralrazo.ui

fun interface RuleModelWarmUp {
    fun warmUp()
}
