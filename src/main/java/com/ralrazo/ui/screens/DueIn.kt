package com.ralrazo.ui.screens

/**
 * How long is left until something comes due, in two forms of the same phrase: its
 * [short]hand and its [spoken] form.
 */
class DueIn(val short: String, val spoken: String)
