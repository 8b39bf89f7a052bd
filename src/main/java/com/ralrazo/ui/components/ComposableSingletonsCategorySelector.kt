/*
 * Renders CategorySelector with two fixed sample tags, the first one selected, and no-op
 * callbacks, so taps change nothing.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour

@Composable
private fun categorySelectorPreview() {
    CategorySelector(
        tags = listOf(
            EventTag.fixed("1", "Personal", Colour.fromHex("FF9800")!!),
            EventTag.fixed("2", "Work", Colour.fromHex("2d32af")!!)
        ),
        selectedTagId = "1",
        onCategorySelected = {},
        onAddCategoryClick = {}
    )
}
