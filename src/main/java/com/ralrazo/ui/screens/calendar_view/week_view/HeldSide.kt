package com.ralrazo.ui.screens.calendar_view.week_view

/** Which side of the host a held tab belongs to. */
enum class HeldSide { Earlier, Later }
