package com.ralrazo.ui.components

/**
 * The three styles a prompt token can be drawn in: [Plain], [Bold] or [Accent].
 */
enum class PromptStyle { Plain, Bold, Accent }
