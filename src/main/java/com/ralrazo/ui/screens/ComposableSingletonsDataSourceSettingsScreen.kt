/*
 * Builds four fixed composable lambdas that render the data source form and list with set inputs
 * and no-op callbacks. There are two form variants, new and editing, and two list variants, sample
 * and empty. Each is created once as an object field and cast to a function type that takes a
 * Composer.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.remember
import com.ralrazo.CalendarState

// Shared composable preview content for the data source list and form screens.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$DataSourceSettingsScreenKt` {
    /**
     * Null editingSource and null onDelete give the form with no source loaded and no delete
     * handler.
     */
    internal val newSourceFormPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(-203919173, false, @Composable {
        // remember keeps one CalendarState across recompositions, so the form is not handed a
        // fresh state each time.
        val state = remember { CalendarState() }
        DataSourceFormContent(
            state = state,
            editingSource = null,
            onBack = {},
            onSave = {},
            onDelete = null
        )
    }) as Function2<Composer, Int, Unit>

    internal val sourceListPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(574039535, false, @Composable {
        DataSourceListContent(
            dataSources = sampleDataSources,
            onBack = {},
            onAdd = {},
            onEdit = {}
        )
    }) as Function2<Composer, Int, Unit>

    /**
     * Loads the first sample source with a non-null onDelete; first() throws if sampleDataSources
     * is empty.
     */
    internal val editSourceFormPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(604477633, false, @Composable {
        val state = remember { CalendarState() }
        DataSourceFormContent(
            state = state,
            editingSource = sampleDataSources.first(),
            onBack = {},
            onSave = {},
            onDelete = {}
        )
    }) as Function2<Composer, Int, Unit>

    /**
     * Passes an empty list to show the list with no entries.
     */
    internal val emptySourceListPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(642437204, false, @Composable {
        DataSourceListContent(
            dataSources = emptyList(),
            onBack = {},
            onAdd = {},
            onEdit = {}
        )
    }) as Function2<Composer, Int, Unit>
}
