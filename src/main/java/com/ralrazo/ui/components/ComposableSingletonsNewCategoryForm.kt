/*
 * Holds a composable lambda that shows NewCategoryForm filled in with a fixed name and colour,
 * with every callback doing nothing.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import com.ralrazo.ui.colours.Colour

val newCategoryFormLambda = @Composable {
    NewCategoryForm(
        newCategoryName = "New Tag",
        newCategoryColour = Colour.fromHex("2196F3")!!,
        onNameChange = {},
        onColorChange = {},
        onAdd = {},
        onCancel = {},
    )
}
