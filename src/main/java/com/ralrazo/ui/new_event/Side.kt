package com.ralrazo.ui.new_event

/**
 * Internal, so the placing code beside it in this package can use it.
 */
internal enum class Side { Right, Left, Above, Below }
