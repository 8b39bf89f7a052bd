package com.ralrazo.ui.screens

import org.jetbrains.compose.resources.DrawableResource

/** A row's leading mark: a drawable icon together with a text label for it. */
class RowGlyph(
    val icon: DrawableResource,
    val label: String,
)
