package com.ralrazo.ui.screens.calendar_view.week_view

/**
 * Which label an event shows at the current width.
 *
 * - [Full] — title + time.
 * - [TitleOnly] — title only, no time row.
 * - [SpillRight] — the label spills into free space on the right.
 * - [SpillLeft] — the label spills into free space on the left.
 * - [Rotated] — written vertically.
 * - [Initial] — a single initial.
 */
enum class LabelMode { Full, TitleOnly, SpillRight, SpillLeft, Rotated, Initial }
