/*
 * Two private choices of child sheet: a variant or an inner event.
 */
package com.ralrazo.ui.screens.base_event

private enum class ChildSheetKind { VARIANT, INNER_EVENT }
