/*
 * A help topic's page: its id, title, screen and lines.
 */
package com.ralrazo.help

data class HelpPage(
    val id: String,
    val title: String,
    val screen: String,
    val lines: List<HelpLine>,
    val readMore: String,
)
