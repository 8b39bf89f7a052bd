package com.ralrazo.update

/**
 * What the build was generated from: the git branch and commit, and whether the
 * working tree had uncommitted changes.
 */
object BuildStamp {
    /**
     * These are compile-time constants, so code that reads them inlines their values.
     */
    const val COMMIT = "22f52f2"
    const val BRANCH = "release"
    const val UNCOMMITTED = false
}
