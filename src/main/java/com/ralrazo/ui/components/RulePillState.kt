package com.ralrazo.ui.components

/**
 * How a rule pill is drawn: as a single label, or as the visible tokens with a count
 * of the ones that did not fit.
 */
private sealed class RulePillState {
    data class Label(val label: String) : RulePillState()
    /**
     * overflowCount is how many tokens were left out of visible.
     */
    data class Tokens(val visible: List<String>, val overflowCount: Int) : RulePillState()
}
