/*
 * Two modes, Create and List, for a screen of alarms.
 */
package com.ralrazo.ui.screens

enum class AlarmScreenMode {
    Create,
    List,
}
