package com.ralrazo.help

/**
 * A screen's annotation labels by id, and a lookup of the [CouldAppear] entries
 * for a set of label ids.
 */
class ScreenAnnotations(
    val labels: Map<String, AnnotationLabel>,
    val couldAppear: (ids: Set<String>) -> List<CouldAppear>,
)
