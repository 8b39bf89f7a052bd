package com.ralrazo.ui.screens.calendar_view.week_view

import org.jetbrains.compose.resources.DrawableResource

// One small icon in a block's marks row (repeats, alerts, inner events), with the words a
// screen reader speaks for it.
data class BlockMark(val icon: DrawableResource, val description: String)
