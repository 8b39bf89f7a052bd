package com.ralrazo.ui.components.notes

/** Steps of opening a note. */
private enum class OpenStep { PickFolder, ChooseApp }
