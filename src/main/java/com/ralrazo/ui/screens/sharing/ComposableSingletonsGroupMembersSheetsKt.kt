package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable

/**
 * Each lambda is created once in this object and shared by every caller.
 */
object `ComposableSingletons$GroupMembersSheetsKt` {
    internal val `lambda$1243280086`: @Composable () -> Unit = {
        SharingTitle("People You Share With")
    }

    internal val `lambda$2132110337`: @Composable () -> Unit = {
        LeftGroupScreen {}
    }

    internal val `lambda$762234880`: @Composable () -> Unit = {
        LeftGroupScreen {}
    }
}
