package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable

/**
 * isPlural is set independently of the displayNames count; dismissing does nothing.
 */
val noticeContentFalse: @Composable () -> Unit = {
    val notice =
        RemovedPhoneNotice(displayNames = listOf("Sarah"), isPlural = false)
    RemovedPhoneCard(notice = notice, onDismiss = {})
}

/**
 * Plural flag with only one name listed.
 */
val noticeContentTrue: @Composable () -> Unit = {
    val notice =
        RemovedPhoneNotice(displayNames = listOf("Sarah"), isPlural = true)
    RemovedPhoneCard(notice = notice, onDismiss = {})
}
