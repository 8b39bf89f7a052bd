package com.ralrazo.ui.adaptive

/** A desktop window is pointer-driven until proven touch. */
fun initialInputMode(): InputMode = InputMode.Pointer
