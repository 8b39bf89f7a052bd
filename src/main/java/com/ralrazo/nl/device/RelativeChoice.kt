package com.ralrazo.nl.device

/** A candidate meaning within an ambiguity. */
data class RelativeChoice(val meaning: String, val date: String)
