package com.ralrazo.ui.visibility

/**
 * How the settings are being edited.
 *
 * - [Base] - per view: "where is this hidden overall".
 * - [Override] - one instance: "where is this one hidden", or this one brought
 *   back in.
 */
enum class VisibilityMode { Base, Override }
