package com.ralrazo.nl.device

/** How the hour reader settles a bare hour: the early or late period, or ask the user. */
enum class HourChoice { EARLY, LATE, ASK }
