/*
 * Keeps one composable lambda in an object so it is built once and reused, and that lambda calls
 * EventTagsField with hard-coded tags and empty callbacks.
 */
package com.ralrazo.ui.components.tags

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour

import kotlin.collections.listOf

/**
 * Sample content for [EventTagsField]: three fixed tags, padded, with no-op callbacks.
 */
internal object `ComposableSingletons$EventTagsFieldKt` {
    /**
     * All arguments are positional, so their meaning rests on EventTagsField's parameter order,
     * and reordering those parameters could silently rebind the two empty lambdas.
     */
    internal val eventTagsFieldPreview: @Composable () -> Unit = {
        EventTagsField(
            listOf(
                EventTag.fixed("work", "Work", Colour(180, 83, 9)),
                EventTag.fixed("birthday", "Birthday", Colour(15, 118, 110)),
                EventTag.fixed("volunteering", "Volunteering", Colour(255, 255, 0)),
            ),
            {},
            Modifier.padding(20.dp),
        ) {}
    }
}
