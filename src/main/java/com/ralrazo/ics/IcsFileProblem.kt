package com.ralrazo.ics

/**
 * The file could not be taken whole.
 */
sealed interface IcsFileProblem {
    /**
     * Looked up from IcsFileProblemText on every read rather than stored, so data class equality
     * and copies never carry message text.
     */
    val message: String get() = IcsFileProblemText.messageFor(this)

    /** Not allowed to read the file. */
    data object NoPermission : IcsFileProblem
    /** The file could not be found. */
    data object NotFound : IcsFileProblem

    /** The file had no events in it. */
    data object NotACalendar : IcsFileProblem
    /** The file would not fit in memory. */
    data class TooLargeForMemory(val sizeBytes: Long?) : IcsFileProblem

    /** Read part of it, then lost its grip. [Why] tells what let go of the file. */
    data class StoppedPartWay(val readBytes: Long, val sizeBytes: Long?, val why: Why) : IcsFileProblem

    /** What let go of the file part way through a read. */
    enum class Why { PermissionLost, FileGone, Interrupted }
}
