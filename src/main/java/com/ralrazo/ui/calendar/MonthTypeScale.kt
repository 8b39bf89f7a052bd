package com.ralrazo.ui.calendar

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * 月グリッドのタイポ倍率。既定値は 1.0。
 */
val LocalMonthTypeScale: ProvidableCompositionLocal<Float> = compositionLocalOf { 1f }
