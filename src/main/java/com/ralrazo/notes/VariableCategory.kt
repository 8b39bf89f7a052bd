package com.ralrazo.notes

/**
 * The top-level context roots, each introducing a `{{...}}` placeholder family under its
 * [prefix].
 */
enum class VariableCategory(val prefix: String) {
    /**
     * Each prefix is the first segment of a placeholder path, such as `{{event.…}}`.
     */
    EVENT("event"), DATE("date"), NOTE("note"), VARIANT("variant"), INNER("inner")
}
