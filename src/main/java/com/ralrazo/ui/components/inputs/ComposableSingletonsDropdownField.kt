/*
 * Two DropdownField samples run here, each keeping its selection in remembered state and storing
 * whatever onSelect delivers, so the field shows the new choice on the next recomposition. One
 * works with String values starting at "iso", the other with Int values starting at 2.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Sample DropdownField content, held as singleton composable lambdas.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$DropdownFieldKt` {
    /**
     * composableLambdaInstance wraps the block under a fixed key, and the cast lets callers invoke
     * it as a plain (Composer, Int) function.
     */
    internal val dateFormatDropdownPreview: (Composer, Int) -> Unit = composableLambdaInstance(
      1817550155,
      false,
      @Composable {
        // remember keeps this state across recompositions, so a chosen value survives instead of
        // resetting to "iso".
        var selected by remember { mutableStateOf("iso") }

        Column(modifier = Modifier.padding(20.dp)) {
          DropdownField<String>(
              label = "DATE FORMAT",
              options = sampleOptions,
              selected = selected,
              onSelect = {
                  onSelected -> selected = onSelected
              },
          )
        }
    },
    ) as (Composer, Int) -> Unit

    internal val recurrenceDropdownPreview: (Composer, Int) -> Unit = composableLambdaInstance(
      -877322914,
      false,
      @Composable {
        var selected by remember { mutableStateOf(2) }

        Column(modifier = Modifier.padding(20.dp)) {
          // The type argument Int must match the value type of plainOptions and of the selected
          // state.
          DropdownField<Int>(
              label = "RECURRENCE",
              options = plainOptions,
              selected = selected,
              onSelect = {
                  onSelected -> selected = onSelected
              },
          )
        }
    },
    ) as (Composer, Int) -> Unit
}
