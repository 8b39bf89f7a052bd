/*
 * Holds two fixed composable lambdas that draw the StepTags setup step with sample data. Both use
 * lightSandColors, a default and a serif font family, and empty callbacks, so toggles, the tag
 * picker and Continue do nothing. Tag selections start by mapping each default tag's name to its
 * defaultOn flag.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.screens.setup_wizard.components.DEFAULT_TAGS

/**
 * The second lambda adds an "Exercise" entry set to true, which matches the text given to its one
 * custom tag. Map plus replaces any existing key of the same name.
 */
internal object ComposableSingletonsStepTags {
  // Setup step with only the default tags and no custom tags
  internal val defaultTagsPreview: @Composable () -> Unit = {
    StepTags(
         colors = lightSandColors,
         inter = FontFamily.Default,
         headerFont = FontFamily.Serif,
         tagSelections = DEFAULT_TAGS.associate { it.name to it.defaultOn },
         customTags = emptyList(),
         onToggleTag = { },
         onOpenTagPicker = { },
         onToggleCustomTag = { },
         onContinue = { }
         )
  }

  // Setup step with one extra custom tag switched on
  internal val customTagPreview: @Composable () -> Unit = {
    StepTags(
         colors = lightSandColors,
         inter = FontFamily.Default,
         headerFont = FontFamily.Serif,
         tagSelections = DEFAULT_TAGS.associate { it.name to it.defaultOn }
             + ("Exercise" to true),
         customTags = listOf(
             EventTag.fixed("custom1", "Exercise", Colour(59, 109, 17))
             ),
         onToggleTag = { },
         onOpenTagPicker = { },
         onToggleCustomTag = { },
         onContinue = { }
         )
  }
}
