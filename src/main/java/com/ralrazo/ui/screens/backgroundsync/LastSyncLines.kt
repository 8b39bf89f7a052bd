package com.ralrazo.ui.screens.backgroundsync

/** The title and detail lines describing the last background sync. */
data class LastSyncLines(val title: String, val detail: String)
