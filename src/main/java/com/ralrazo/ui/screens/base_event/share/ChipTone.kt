/*
 * Four tone constants, visible only within this module, with no data or behaviour.
 */
package com.ralrazo.ui.screens.base_event.share

internal enum class ChipTone { Going, Quiet, Danger, Pending }
