/*
 * Declares a class built from an event series or null, with no members of its own.
 */
package com.ralrazo.helper

import com.ralrazo.models.EventSeries

class UpperEventData(eventSeries: EventSeries?)
