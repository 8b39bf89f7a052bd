/*
 * Bundles the two strings sorry and meantFor into one value.
 */
package com.ralrazo.alarm

data class LateRingLines(val sorry: String, val meantFor: String)
