package com.ralrazo.ui.screens.inner_event

/**
 * How an inner event's start is built. [Absolute]: a calendar date + wall-clock time.
 * [Relative]: an offset from the parent's time (see [RelativeAnchor]).
 */
enum class TimingMode { Absolute, Relative }
