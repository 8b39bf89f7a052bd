/*
 * Declares four named moments as a plain enum with no fields or behaviour.
 */
package com.ralrazo.ui.new_event

enum class LoopMoment { Saving, EventPage, Standing, Renaming }
