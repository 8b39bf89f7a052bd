/*
 * Three fixed states the shell can hold for a calendar's arrival.
 */
package com.ralrazo.ui.shell

enum class CalendarArrival {
    Waiting,
    Quiet,
    Here,
}
