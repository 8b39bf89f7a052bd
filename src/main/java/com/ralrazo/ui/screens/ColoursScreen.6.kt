package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrazo.ui.colours.ColourConcept
import com.ralrazo.ui.colours.ColourConceptPole
import com.ralrazo.ui.colours.LearnedColour
import com.ralrazo.ui.colours.TitleColourSettings

/**
 * Writing value notifies Compose readers of this state, which then recompose.
 */
private fun setConcepts(concepts: MutableState<List<ColourConcept>>, list: List<ColourConcept>) {
    concepts.value = list
}

private fun learnedValue(learned: MutableState<List<LearnedColour>>): List<LearnedColour> {
    return learned.value
}

private fun setLearned(learned: MutableState<List<LearnedColour>>, list: List<LearnedColour>) {
    learned.value = list
}

private fun editingValue(editing: MutableState<Pair<ColourConcept, ColourConceptPole>>): Pair<ColourConcept, ColourConceptPole> {
    return editing.value
}

private fun setEditing(editing: MutableState<Pair<ColourConcept, ColourConceptPole>>, pair: Pair<ColourConcept, ColourConceptPole>) {
    editing.value = pair
}

// Without settings both lists are reset to empty.
suspend fun reload(
    settings: TitleColourSettings?,
    concepts: MutableState<List<ColourConcept>>,
    learned: MutableState<List<LearnedColour>>
) {
    val conceptList = settings?.concepts()
    setConcepts(concepts, conceptList ?: emptyList())
    // The concepts state is written before learned() runs, so if that call throws, the screen
    // keeps the new concepts beside the old learned list.
    val learnedList = settings?.learned()
    setLearned(learned, learnedList ?: emptyList())
}

private fun learnedOpen(open: MutableState<Boolean>): Boolean {
    return open.value
}

private fun setLearnedOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun strengthOf(strength: MutableState<Float>): Float {
    return strength.value
}

private fun setStrength(strength: MutableState<Float>, value: Float) {
    strength.value = value
}

/**
 * The value is stored exactly as passed; nothing here clamps it to a range.
 */
private fun strengthChanged(strength: MutableState<Float>, it: Float) {
    setStrength(strength, it)
}

private fun poleName(it: ColourConceptPole): CharSequence {
    return it.name
}
