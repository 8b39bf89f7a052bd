/*
 * Calls ParsedResultBox once with a literal rule and its sentence; the change callback ignores
 * edits.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable

object ComposableSingletonsParsedResultBoxKt {
  internal val parsedResultBoxLambda: @Composable () -> Unit = {
    ParsedResultBox(
      dslRule = "Mon, Wed, Fri",
      structuredNl = "Every Monday, Wednesday and Friday",
      onDslRuleChange = {  }
    )
  }
}
