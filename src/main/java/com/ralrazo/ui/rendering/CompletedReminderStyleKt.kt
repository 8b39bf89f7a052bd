/*
 * Styles completed reminders by striking their text through and fading the element to half
 * opacity; incomplete reminders get no decoration and an unchanged modifier.
 */
package com.ralrazo.ui.rendering

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextDecoration

const val CompletedReminderAlpha = 0.5f

fun completedReminderDecoration(isCompleted: Boolean): TextDecoration? = if (isCompleted) TextDecoration.LineThrough else null

fun Modifier.completedReminderFade(isCompleted: Boolean): Modifier = if (isCompleted) alpha(CompletedReminderAlpha) else this
