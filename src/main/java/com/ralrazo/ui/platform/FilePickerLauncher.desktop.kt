package com.ralrazo.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// File picking is not supported on desktop; the launchers do nothing.
@Composable
fun rememberFilePickerLauncher(onResult: (String) -> Unit): () -> Unit =
    remember { { } }

/**
 * Every path reads as null.
 */
@Composable
fun rememberFileTextReader(): (String) -> String? =
    remember { { null } }

/**
 * Never calls onResult, so no note file is ever linked.
 */
@Composable
fun rememberNoteFileLinker(onResult: (String) -> Unit): () -> Unit =
    remember { { } }
