/*
 * Pairs a label and clock string with their own item JSON.
 */
package com.ralrazo.nl.describe

data class DescribedHourOption(val label: String, val clock: String, val itemJson: String)
