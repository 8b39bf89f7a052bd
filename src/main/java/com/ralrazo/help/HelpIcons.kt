/*
 * Resolves icon names used in help text to Compose drawable resources through one fixed lookup
 * table, and names exposes the same keys that named accepts.
 */
package com.ralrazo.help

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.calendar_check
import obnotor.composeapp.generated.resources.calendar_clock
import obnotor.composeapp.generated.resources.calendar_days
import obnotor.composeapp.generated.resources.calendar_range
import obnotor.composeapp.generated.resources.map_pin
import obnotor.composeapp.generated.resources.nested_squares
import obnotor.composeapp.generated.resources.repeat
import org.jetbrains.compose.resources.DrawableResource

/**
 * The icons help text can refer to by name.
 *
 * Deliberately static: only the names listed here resolve to a drawable; any other
 * name gives null.
 */
object HelpIcons {
    /**
     * The table has nine entries, and lookup is by exact, case-sensitive key. Adding an icon needs
     * both a generated drawable and a line here.
     */
    private val icons: Map<String, DrawableResource> = mapOf(
        "calendar_days" to Res.drawable.calendar_days,
        "bell" to Res.drawable.bell,
        "calendar_check" to Res.drawable.calendar_check,
        "calendar_range" to Res.drawable.calendar_range,

        "calendar_clock" to Res.drawable.calendar_clock,
        "repeat" to Res.drawable.repeat,
        "alarm" to Res.drawable.alarm,
        "nested_squares" to Res.drawable.nested_squares,
        "map_pin" to Res.drawable.map_pin,
    )

    val names: Set<String> get() = icons.keys

    /**
     * An unlisted or differently cased name, such as "Bell", returns null.
     */
    fun named(name: String): DrawableResource? = icons[name]
}
