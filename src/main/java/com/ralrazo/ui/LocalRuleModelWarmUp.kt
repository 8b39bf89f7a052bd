/*
 * Provides a RuleModelWarmUp to composables; the default does nothing.
 */
package com.ralrazo.ui

import androidx.compose.runtime.staticCompositionLocalOf

val LocalRuleModelWarmUp = staticCompositionLocalOf { RuleModelWarmUp {} }
