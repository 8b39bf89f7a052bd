package com.ralrazo.backup

/** Outcome of refreshing the backup. */
enum class BackupRefreshResult {
    /** A backup was written. */
    Written,
    /** There is no backup enrollment to refresh. */
    NothingEnrolled,
    /** No master key is available to write the backup with. */
    NoMasterKey,

    /** The existing backup could not be opened with this phone's keys. */
    NotOwned,

    /** A restore is pending, so nothing was written. */
    RestorePending,
}
