package com.ralrazo.logger.viewer

/**
 * The columns the viewer table can show, in declaration order. [DEFAULT_VISIBLE] lists the
 * ones shown by default.
 */
enum class LogColumn(val heading: String) {
    /**
     * Reordering entries changes the column order and each entry's ordinal.
     */
    TIME("Time"),
    LEVEL("Level"),
    TAG("Tag"),
    FILTER_TAG("Filter tag"),
    MESSAGE("Message"),
    CLASS("Class"),
    METHOD("Method"),
    FILE("File"),
    LINE("Line"),
    EXCEPTION("Exception"),
    DATA("Data"),
    ID("Id"),
    ;

    companion object {
        // Source columns (class/method/file/line) and Id are hidden by default.
        val DEFAULT_VISIBLE: Set<LogColumn> = setOf(
            TIME, LEVEL, TAG, FILTER_TAG, MESSAGE, EXCEPTION, DATA,
        )
    }
}
