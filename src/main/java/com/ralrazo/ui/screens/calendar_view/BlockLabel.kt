package com.ralrazo.ui.screens.calendar_view

/** Which label composition a block renders. */
internal enum class BlockLabel { Stacked, Inline, Compact }
