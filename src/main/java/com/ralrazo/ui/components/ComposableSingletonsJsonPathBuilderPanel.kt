/*
 * Defines a top-level composable lambda that draws JsonPathBuilderPanel over a fixed, hand-built
 * JSON tree inside a padded Column. The tree is made from nested buildMap calls that yield
 * JsonObject, JsonArray and JsonPrimitive values, and it is passed in as rootElement. No state is
 * read or written, so what is shown depends only on this literal data.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Because this is a plain val holding a lambda, the JSON tree below is rebuilt each time the
 * lambda runs, since it is not wrapped in remember.
 */
val jsonPathBuilderPanelLambda = @Composable {
    // Sample bank-holiday feed with two divisions
    val sampleJson = JsonObject(
        buildMap {
            // buildMap keeps insertion order, so england-and-wales comes before scotland in the
            // resulting object.
            put(
                "england-and-wales",
                JsonObject(
                    buildMap {
                        put("division", JsonPrimitive("england-and-wales"))
                        put("events", kotlinx.serialization.json.JsonArray(
                            listOf(
                                JsonObject(
                                    buildMap {
                                        put("title", JsonPrimitive("New Year's Day"))
                                        put("date", JsonPrimitive("2025-01-01"))
                                        put("notes", JsonPrimitive(""))
                                        put("bunting", JsonPrimitive(true))
                                    },
                                ),
                            ),
                        ))
                    },
                ),
            )
            put(
                "scotland",
                JsonObject(
                    buildMap {
                        put("division", JsonPrimitive("scotland"))
                        put("events", kotlinx.serialization.json.JsonArray(
                            listOf(
                                JsonObject(
                                    buildMap {
                                        // This event has only two keys, while the
                                        // england-and-wales event has four, so the two divisions'
                                        // event objects have different key sets.
                                        put("title", JsonPrimitive("New Year's Day"))
                                        put("date", JsonPrimitive("2025-01-01"))
                                    },
                                ),
                            ),
                        ))
                    },
                ),
            )
        },
    )
    Column(
        modifier = Modifier.padding(16.dp),
    ) {
        // Both callbacks do nothing, so choosing a path or dismissing changes no state.
        JsonPathBuilderPanel(
            rootElement = sampleJson,
            onPathSelected = {},
            onDismiss = {},
        )
    }
}
