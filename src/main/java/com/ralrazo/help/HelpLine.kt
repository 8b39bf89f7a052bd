/*
 * One help line of text runs; plainText joins them with spaces, dropping ** and backtick marks.
 */
package com.ralrazo.help

data class HelpLine(
    val kind: HelpLineKind,
    val runs: List<HelpRun>,
    val icon: String? = null,
    val picture: String? = null,
) {
    val bullet: Boolean get() = kind == HelpLineKind.Bullet

    val plainText: String get() = runs.joinToString(" ") { it.text }
        .replace("**", "").replace("`", "")
}
