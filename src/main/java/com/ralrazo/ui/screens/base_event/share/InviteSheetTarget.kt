package com.ralrazo.ui.screens.base_event.share

internal enum class InviteSheetTarget { Notes, Details }
