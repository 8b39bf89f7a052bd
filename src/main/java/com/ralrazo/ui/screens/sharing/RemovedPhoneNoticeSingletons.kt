/*
 * Two composable lambdas each render RemovedPhoneCard for a fixed one-name notice, differing only
 * in the waiting flag, with a pair-again action that does nothing.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable

val noticeContentFalse: @Composable () -> Unit = {
    val notice =
        RemovedPhoneNotice(names = listOf("Sarah"), waiting = false)
    RemovedPhoneCard(notice = notice, onPairAgain = {})
}

val noticeContentTrue: @Composable () -> Unit = {
    val notice =
        RemovedPhoneNotice(names = listOf("Sarah"), waiting = true)
    RemovedPhoneCard(notice = notice, onPairAgain = {})
}
