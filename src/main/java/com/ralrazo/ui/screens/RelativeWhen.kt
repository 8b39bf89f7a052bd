package com.ralrazo.ui.screens

/** Where something falls relative to a given span of time. */
enum class RelativeWhen {
    /**
     * Three cases only, so a when over them needs no else branch.
     */
    Before,
    During,
    After,
}
