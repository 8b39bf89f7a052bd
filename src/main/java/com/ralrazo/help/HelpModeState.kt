/*
 * Holds the Compose snapshot state behind help mode: whether help is active, which page is open,
 * the topic for the current screen and annotation mode. onHelpButton moves through these states on
 * each press, leave resets all of them, and open shows only topics that content can find. Hiding
 * the buttons calls leave first.
 */
package com.ralrazo.help

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

@Stable
class HelpModeState(
    content: HelpContent = HelpContent.Empty,
) {
    var content: HelpContent by mutableStateOf(content)

    var active: Boolean by mutableStateOf(false)
        private set

    private var buttonsShownState: Boolean by mutableStateOf(true)

    var buttonsShown: Boolean
        get() = buttonsShownState
        set(value) {
            // Hiding the buttons also exits help mode, so no popup or page stays open without
            // them.
            if (!value) leave()
            buttonsShownState = value
        }

    var popupHidden: Boolean by mutableStateOf(false)

    var openPage: OpenPage? by mutableStateOf(null)
        private set

    private var screenOverride: String? by mutableStateOf(null)
    private var tabTopicState: String? by mutableStateOf(null)

    var screenTopic: String?
        get() = screenOverride ?: tabTopic
        set(value) { screenOverride = value }

    // Switching to another tab drops any screen-specific topic override
    var tabTopic: String?
        get() = tabTopicState
        set(value) {
            if (value != tabTopicState) screenOverride = null
            tabTopicState = value
        }

    var screenName: String by mutableStateOf("")
    var globalConditions: () -> Set<String> = { emptySet() }

    internal val layers: SnapshotStateList<Any> = mutableStateListOf<Any>()

    var openGuide: (String) -> Unit = {}

    fun onHelpButton() {
        // Each press follows this order: while annotating, help closes; when inactive, annotations
        // start if the screen has them, else the popup opens; a hidden popup reappears; otherwise
        // help closes.
        if (annotating) { leave(); return }
        if (!active && annotations != null) startAnnotations()
        else if (!active) { active = true; popupHidden = false }
        else if (popupHidden) popupHidden = false
        else leave()
    }

    var annotations: ScreenAnnotations? by mutableStateOf(null)

    var annotating by mutableStateOf(false)
        private set

    val annotation = AnnotationState()

    private fun startAnnotations() {
        annotation.reset()
        annotation.parts.live = true
        annotating = true
    }

    fun leave() {
        active = false
        popupHidden = false
        openPage = null
        annotating = false
        annotation.parts.live = false
        annotation.reset()
    }

    fun open(topic: String, conditions: Set<String> = emptySet()) {
        // Unknown topics are ignored, and any page already open stays as it was.
        if (content.page(topic) == null) return
        openPage = OpenPage(topic, conditions + globalConditions())
    }

    fun closePage() {
        // While annotating, closing a page returns to the annotations instead of leaving help.
        if (annotating) openPage = null else leave()
    }
}
