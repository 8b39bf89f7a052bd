/*
 * Holds the name, package and optional icon of a link-handling app.
 */
package com.ralrazo.links

import androidx.compose.ui.graphics.ImageBitmap

data class LinkApp(
    val name: String,
    val packageName: String,
    val icon: ImageBitmap?,
)
