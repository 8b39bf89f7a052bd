package com.ralrazo.ui.colours

/**
 * An opaque colour by its red, green and blue parts (0-255).
 *
 * Only what the domain model needs of the theme's colour type; the theme's own declaration
 * replaces this file.
 */
data class Colour(val red: Int, val green: Int, val blue: Int)
