/*
 * Lists the five kinds of problem an import step can report.
 */
package com.ralrazo.ui.screens.backupfile

enum class ProblemKind { NotABackup, NewerVersion, SharingActive, CouldNotFinish, OutOfSpace }
