/*
 * Declares the two trigger modes, ExactTime and RelativeToEvent, with no attached data or
 * behaviour.
 */
package com.ralrazo.ui.screens

enum class TriggerMode { ExactTime, RelativeToEvent }
