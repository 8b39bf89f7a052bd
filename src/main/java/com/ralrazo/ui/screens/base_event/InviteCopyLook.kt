package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable

/**
 * The organiser name, the description, and the optional
 * "their time" line an invite carries. `header` is the title
 * composable.
 */
class InviteCopyLook(
    val organiser: String,
    val description: String?,
    val theirTime: String? = null,
    val header: @Composable () -> Unit,
    // Optional notice composable; null when there is none.
    val notice: (@Composable () -> Unit)? = null,
)
