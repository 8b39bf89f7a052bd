package com.ralrazo.notes

import androidx.compose.ui.graphics.ImageBitmap

/** A note-opening application offered by the picker. */
data class NoteApp(val id: String, val name: String, val icon: ImageBitmap? = null)
