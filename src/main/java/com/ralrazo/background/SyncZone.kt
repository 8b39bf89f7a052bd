package com.ralrazo.background

/**
 * A section of the frequency slider, named for its colour: red for stops more often than once
 * an hour, green for one to four hours, and amber for longer stops and only-when-opened.
 */
enum class SyncZone { Red, Green, Amber }
