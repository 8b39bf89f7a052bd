package com.ralrazo.help

/**
 * One callout in the annotated tour: its [text], the [helpTopic] it belongs to,
 * optional icon [lines] and an optional [note].
 */
data class AnnotationLabel(
  val text: String,
  val helpTopic: String,
  val lines: List<IconLine> = emptyList(),
  val note: String? = null,
)
