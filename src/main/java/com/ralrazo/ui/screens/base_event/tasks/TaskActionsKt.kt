/*
 * Exposes an optional TaskActions to the composition tree.
 */
@file:JvmName("TaskActionsKt")

package com.ralrazo.ui.screens.base_event.tasks

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Null unless provided; static, so changing it recomposes the whole subtree.
 */
internal val LocalTaskActions = staticCompositionLocalOf<TaskActions?> { null }
