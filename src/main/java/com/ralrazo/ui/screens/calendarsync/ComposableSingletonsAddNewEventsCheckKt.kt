/*
 * Holds one shared composable lambda that shows two AddNewEventsCheck toggles, checked above
 * unchecked.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$AddNewEventsCheckKt` {
    // Preview content: a checked and an unchecked AddNewEventsCheck stacked in a column
    @Suppress("UNCHECKED_CAST")
    internal val checkedAndUncheckedPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2101854720, false, @Composable {
            // The 20 dp padding surrounds both toggles, and spacedBy adds 10 dp only between them,
            // not before the first or after the last.
            Column(
                Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Both checked values are fixed literals and both onChange callbacks do nothing,
                // so nothing here updates either toggle's state.
                AddNewEventsCheck(
                    checked = true,
                    onChange = {})
                AddNewEventsCheck(
                    checked = false,
                    onChange = {})
            }
        }
    ) as Function2<Composer, Int, Unit>
}
