package com.ralrazo.securestorage

import java.io.File

/**
 * The folder this user's app data lives in: the system property [PROPERTY] when set (tests point
 * it at a temporary folder), otherwise a folder under the user's data home.
 */
object AppDataFolder {
    /** System property naming the data folder root. */
    const val PROPERTY = "app.dataDir"

    /** The data folder root, created when missing. */
    fun root(): File {
        val set = System.getProperty(PROPERTY)?.takeUnless { it.isBlank() }
        val folder = if (set != null) File(set) else defaultRoot()
        folder.mkdirs()
        return folder
    }

    /** A named folder under [root], created when missing. */
    fun folder(name: String): File = File(root(), name).also { it.mkdirs() }

    // XDG_DATA_HOME where it is set, else ~/.local/share, as desktop programs on Linux keep data.
    private fun defaultRoot(): File {
        val dataHome = System.getenv("XDG_DATA_HOME")?.takeUnless { it.isBlank() }
            ?: File(System.getProperty("user.home"), ".local/share").path
        return File(dataHome, "ralrazo-calendar")
    }
}
