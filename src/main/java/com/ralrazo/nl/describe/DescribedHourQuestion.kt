/*
 * Groups a phrase with its list of DescribedHourOption entries.
 */
package com.ralrazo.nl.describe

data class DescribedHourQuestion(val phrase: String, val options: List<DescribedHourOption>)
