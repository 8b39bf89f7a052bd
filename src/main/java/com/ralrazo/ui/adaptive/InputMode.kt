package com.ralrazo.ui.adaptive

/**
 * Kind of input the user is working with: direct contact ([Touch]) or an indirect pointing
 * device such as a mouse or trackpad ([Pointer]).
 */
enum class InputMode {
    /**
     * Declaration order fixes the ordinals: Touch is 0, Pointer is 1.
     */
    Touch,
    Pointer,
}
