/*
 * Names two plain public constants, Notes and Details, with no data or behaviour attached.
 */
package com.ralrazo.ui.screens.base_event.share

enum class InviteSheetTarget { Notes, Details }
