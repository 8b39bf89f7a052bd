package com.ralrazo.ui.screens.inner_event

/**
 * Which end of the parent the offset is measured from: the parent's start (After) or its end
 * (Before) - "after the parent starts by 1h30" vs "before the parent ends by 1h30".
 */
enum class RelativeAnchor { AfterStart, BeforeEnd }
