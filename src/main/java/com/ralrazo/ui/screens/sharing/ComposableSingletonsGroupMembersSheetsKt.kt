/*
 * Holds fixed composable lambdas as object fields, so each is created once and the same instance
 * is reused wherever it is referenced.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable

object `ComposableSingletons$GroupMembersSheetsKt` {
    internal val peopleTitle: @Composable () -> Unit = {
        SharingTitle("People You Share With")
    }

    /**
     * The empty trailing lambda makes any callback LeftGroupScreen invokes do nothing.
     */
    internal val leftGroupPreview: @Composable () -> Unit = {
        LeftGroupScreen {}
    }

    /**
     * Has the same body as leftGroupPreview but is a separate lambda instance.
     */
    internal val leftGroupPreviewAlt: @Composable () -> Unit = {
        LeftGroupScreen {}
    }
}
