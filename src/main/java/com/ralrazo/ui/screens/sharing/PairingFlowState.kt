package com.ralrazo.ui.screens.sharing

/**
 * A const val, so it must stay a compile-time literal.
 */
const val LARGEST_LOG_SENT_WHOLE = 322176
