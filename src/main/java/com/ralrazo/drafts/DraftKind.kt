package com.ralrazo.drafts

/**
 * What kind of work an unfinished draft represents, with the label shown for it.
 */
enum class DraftKind(val label: String) {
  NewEvent("New Event"),
  NewReminder("New Reminder"),
  NewDeadline("New Deadline"),
  NewTimePeriod("New Time Period"),
  NewInnerEvent("New Inner Event"),
  NewVariant("New Variant"),
  NewGroup("New Group"),

  /** Changes to an existing event. */
  EditEvent("Editing"),
  ;

  companion object {
    /**
     * Drafts store the kind by name; an unknown or renamed name yields null, and no label shows.
     */
    fun of(name: String): DraftKind? = entries.find { it.name == name }
  }
}
