/*
 * Enumerates the four looks a marker can take.
 */
package com.ralrazo.ui.screens

enum class MarkerLook { Notification, SetTime, Countdown, Alarm }
