/*
 * Names the three phases of an event relative to now.
 */
package com.ralrazo.alarm.template

enum class EventPhase { Before, During, After }
