/*
 * Supplies a desktop overlay permission, kept across recompositions, that is always granted and
 * not applicable, so request does nothing.
 */
package com.ralrazo.alarm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberAlarmOverlayPermission(): AlarmOverlayPermission =
    remember {
        object : AlarmOverlayPermission {
            override val isApplicable = false
            override val isGranted = true

            override fun request() = Unit
        }
    }
