/*
 * Pairs a phrase with its list of HourOption entries.
 */
package com.ralrazo.nl.device

internal class HourQuestion(val phrase: String, val options: List<HourOption>)
