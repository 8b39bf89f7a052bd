package com.ralrazo.ui.screens.variant_event

/**
 * Names which level an inherited hour comes from: the base event, and optionally a rota.
 * [nameFor] picks the rota when that level gave the field, the base otherwise.
 */
data class InheritedFrom(
    val base: String,
    val rota: String? = null,
) {
    /** The rota name when the value comes from the rota and one is set, the base name otherwise. */
    fun nameFor(baseTakesItFromRota: Boolean): String =
        if (baseTakesItFromRota && rota != null) rota else base
}
