package com.ralrazo.ui.new_event

/**
 * Top-level private, so only code in this file can use it.
 */
private enum class Side { Right, Left, Above, Below }
