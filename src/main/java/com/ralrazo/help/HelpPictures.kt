/*
 * Loads help pictures by name from bundled PNG resources and shows them filling the width.
 * HelpPicture reads and decodes the bytes inside a produceState keyed on the name, so the image
 * reloads when the name changes.
 */
package com.ralrazo.help

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import obnotor.composeapp.generated.resources.Res
import org.jetbrains.compose.resources.decodeToImageBitmap

object HelpPictures {
    const val FOLDER = "files/help/pictures"

    fun path(name: String): String = "$FOLDER/$name.png"
}

@Composable
fun HelpPicture(name: String, modifier: Modifier = Modifier) {
    val image by produceState<ImageBitmap?>(null, name) {
        value = runCatching { Res.readBytes(HelpPictures.path(name)).decodeToImageBitmap() }.getOrNull()
    }
    // The value is null while loading or after a failed read or decode, so nothing is drawn.
    image?.let {
        Image(it, contentDescription = null, modifier = modifier, contentScale = ContentScale.FillWidth)
    }
}
