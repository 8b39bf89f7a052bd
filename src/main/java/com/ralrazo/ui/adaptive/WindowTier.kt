package com.ralrazo.ui.adaptive

/**
 * Класс ширины окна для выбора раскладки.
 */
enum class WindowTier { Compact, Medium, Expanded }
