package com.ralrazo.ui.a11y

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.traversalIndex

/**
 * Convenience helpers that make the most common a11y structures in this app a
 * one-liner.
 *
 * These are pure sugar on top of Compose semantics — they do not add any retained
 * state and can be chained with other modifiers. Anything not covered here
 * should still use `Modifier.semantics { ... }` directly.
 */

/**
 * Merged single-label entry (Material3 `ListItem` pattern): one focus stop,
 * one label, the whole row reads as one phrase. Pass [state] like "checked" /
 * "not set" / "expanded" to surface toggle state in VoiceOver / TalkBack.
 *
 * @param label should be the whole phrase — e.g. "Latest rate 7.2891. From the TCMB." —
 *        so the user doesn't have to wait for the subhead before reaching the
 *        value.
 */
fun Modifier.a11yRow(
    label: String,
    role: Role? = Role.Button,
    state: String? = null,
    selected: Boolean? = null,
): Modifier = clearAndSetSemantics {
    // clearAndSetSemantics drops all descendant semantics, so child texts are never read. This
    // label must carry the whole phrase.
    contentDescription = label
    role?.let { this.role = it }
    state?.let { stateDescription = it }
    selected?.let { this.selected = it }
}

/**
 * Set a content label on a composable without merging its children, so
 * structured children (e.g. a card with a CTA button) are still traversed
 * separately — the explicit [label] only replaces the *container*
 * description.
 */
fun Modifier.a11yLabel(
    label: String? = null,
    role: Role? = null,
    state: String? = null,
    selected: Boolean? = null,
): Modifier = semantics(mergeDescendants = false) {
    // A null label leaves the container undescribed rather than clearing anything.
    label?.let { contentDescription = it }
    role?.let { this.role = it }
    state?.let { stateDescription = it }
    selected?.let { this.selected = it }
}

/** Hide a purely decorative element from screen readers. */
fun Modifier.a11yDecorative(): Modifier =
    clearAndSetSemantics { /* intentionally empty */ }

/** Mark a Text/heading as a traversable heading so users can jump section-to-section. */
fun Modifier.a11yHeading(): Modifier =
    semantics(mergeDescendants = false) { heading() }

/**
 * Mark a group container as a single traversal unit, optionally with an
 * explicit traversal [index].
 */
fun Modifier.a11yGroup(index: Float? = null): Modifier =
    semantics(mergeDescendants = false) {
        // Children are traversed together before focus moves past this container.
        isTraversalGroup = true
        // A null index leaves the default ordering. A lower index is visited before siblings with
        // a higher one.
        index?.let { traversalIndex = it }
    }

/**
 * Expose a list of named actions for VoiceOver's rotor / accessibility menu.
 * Each will be announced as a discrete action — keep labels short and
 * verb-led ("Dismiss toast", "Delete all").
 */
fun Modifier.a11yActions(vararg actions: Pair<String, () -> Unit>): Modifier =
    semantics(mergeDescendants = false) {
        // Actions keep the vararg order. Duplicate labels are kept as separate entries, and no
        // arguments gives an empty action list. Each handler returns true to report success.
        customActions = actions.toList().map { (label, action) ->
            CustomAccessibilityAction(label) { action(); true }
        }
    }

/**
 * One-shot accessibility shortcut for a tappable target: combines a label,
 * [role], and an attached onClick so one modifier carries the complete
 * "label + role + tap" contract. Equivalent to
 * `clearAndSetSemantics { contentDescription=…; role(…); onClick { … } }`.
 */
fun Modifier.a11yActivate(
    label: String,
    role: Role = Role.Button,
    onActivate: () -> Unit,
): Modifier = clearAndSetSemantics {
    contentDescription = label
    this.role = role
    // The label doubles as the click action's label. Returning true reports the tap as handled.
    // Children's own click semantics are cleared, so this is the only activation a screen reader
    // sees.
    onClick(label) { onActivate(); true }
}
