package com.ralrazo.help

import org.jetbrains.compose.resources.DrawableResource

/** An icon with its line of text. */
data class IconLine(val icon: DrawableResource, val text: String)
