/*
 * Holds two preview composables that draw note components on the light sand background, using
 * fixed sample data and empty callbacks.
 */
package com.ralrazo.ui.components.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralrazo.lightSandColors
import com.ralrazo.notes.NoteApp

object ComposableSingletonsOpenNoteKt {
  internal val openNotesPreview: @Composable () -> Unit = {
    Column(Modifier.background(lightSandColors.bg)) {
      // "b" matches the first field of the second sample entry; null and two empty lambdas fill
      // the remaining arguments.
      OpenNotesWithContent(
        listOf(
          NoteApp("a", "Markor"),
          NoteApp("b", "Obsidian"),
          NoteApp("c", "Logseq"),
        ),
        "b",
        null,
        {},
        {},
      )
    }
  }

  internal val keepNotesInFolderPreview: @Composable () -> Unit = {
    Column(Modifier.background(lightSandColors.bg)) {
      // Shows only the true state; both callbacks do nothing.
      KeepNotesInFolderContent(true, {}, {})
    }
  }
}
