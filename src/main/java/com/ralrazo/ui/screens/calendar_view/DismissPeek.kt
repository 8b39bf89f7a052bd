/*
 * Dismisses the given pointer peek state by delegating to its dismiss method.
 */
package com.ralrazo.ui.screens.calendar_view

private fun dismissPeek(peek: PointerPeekState) = peek.dismiss()
