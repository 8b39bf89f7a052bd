@file:Suppress("unused")

package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import com.ralrazo.data.TagEventCounts

/**
 * The two previews differ only in the second TagEventCounts value, so the dialog is shown both
 * with and without a zero there.
 */
internal object `ComposableSingletons$DeleteTagChoiceDialogKt` {

    // Preview content: a tag with events on both sides of the choice.
    internal val someOnlyThisTagPreview: @Composable () -> Unit = {
        DeleteTagChoiceDialog(
            "Pottery",
            TagEventCounts(9, 4),
            {},
            {}
        )
    }

    // Preview content: a tag whose second count is zero.
    internal val noneOnlyThisTagPreview: @Composable () -> Unit = {
        DeleteTagChoiceDialog(
            "Pottery",
            TagEventCounts(9, 0),
            {},
            {}
        )
    }
}
