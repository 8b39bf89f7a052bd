package com.ralrazo.ui.components.notes

import androidx.compose.runtime.State

/**
 * Per-page state: the page's markdown editor and the callback that persists its body.
 */
class NotePageState(
  val editor: MarkdownEditorBlockState,
  private val onSave: State<(String) -> Unit>,
) {
  // Snapshot the body as it stands when the page first appears, NOT an empty string, so an
  // unchanged page does not read as unsaved.
  private var baseline: String = editor.currentMarkdown()

  val mode: NoteEditorMode get() = editor.mode

  /**
   * Persist the current markdown body through [onSave] when it differs from the baseline, and
   * advance the baseline.
   */
  fun saveIfChanged() {
    val md = editor.currentMarkdown()
    if (md == baseline) return
    // onSave is read at call time, so the latest callback is used; the baseline moves only after
    // it returns, so a throwing save is retried next time.
    onSave.value.invoke(md)
    baseline = md
  }

  /**
   * Switch the editor to [mode], saving any pending change first.
   */
  fun switchTo(mode: NoteEditorMode) {
    // Writes edits from the old mode before the editor changes modes.
    saveIfChanged()
    editor.switchTo(mode)
    // Snapshot the body where the switch left it.
    baseline = editor.currentMarkdown()
  }

  /**
   * Make sure the editor is seeded without saving anything.
   */
  internal fun seedRichEditor() {
    editor.ensureSeeded()
    // In edit mode, move the baseline to the seeded body so seeding alone is not taken as a change.
    if (editor.mode == NoteEditorMode.EDIT) baseline = editor.currentMarkdown()
  }
}
