package com.ralrazo.ui.components.inputs

/** Which occurrence of a repeated wall-clock hour a ring entry uses. */
enum class RepeatedHourPass { First, Second }
