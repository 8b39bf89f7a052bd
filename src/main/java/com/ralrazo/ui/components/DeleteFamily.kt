package com.ralrazo.ui.components

/**
 * The variants and inner events that go together with a deleted event.
 */
data class DeleteFamily(val variants: List<DeleteFamilyMember>, val innerEvents: List<DeleteFamilyMember>) {
    /**
     * True only when both lists are empty; inner events alone keep the family non-empty.
     */
    val isEmpty get() = variants.isEmpty() && innerEvents.isEmpty()
}
