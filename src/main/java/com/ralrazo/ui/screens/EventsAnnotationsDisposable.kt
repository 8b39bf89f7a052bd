/*
 * Ends help mode and clears its annotations when the effect is disposed.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.ralrazo.help.HelpModeState
import com.ralrazo.help.ScreenAnnotations

class EventsAnnotationsDisposable(
    private val help: HelpModeState,
    private val annotations: ScreenAnnotations,
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check, so annotations installed since by someone else are left untouched.
        if (help.annotations === annotations) {
            help.leave()
            help.annotations = null
        }
    }
}
