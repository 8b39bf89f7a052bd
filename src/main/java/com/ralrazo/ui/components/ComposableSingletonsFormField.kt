/*
 * Holds a preview lambda that renders FormField with sample strings and a no-op callback.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsFormField {
internal val formFieldPreview: @Composable () -> Unit = {
    FormField("Title", "Sample", {})
}
}
