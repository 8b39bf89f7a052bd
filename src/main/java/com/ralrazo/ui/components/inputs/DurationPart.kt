/*
 * Names the hour and minute fields; DurationEntryState.nudge treats every part but Hours as
 * Minutes.
 */
package com.ralrazo.ui.components.inputs

internal enum class DurationPart { Hours, Minutes }
