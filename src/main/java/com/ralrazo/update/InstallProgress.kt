package com.ralrazo.update

/**
 * Where an install has got to.
 *
 * - [HandedToInstaller] - the OS has taken the file and opened its installer.
 * - [Downloading] - [fraction] is null when the server sent no length.
 */
sealed interface InstallProgress {
    /**
     * The starting state; the desktop updater never moves past it.
     */
    data object Idle : InstallProgress

    /** [fraction] is 0f..1f, or null while no length is known. */
    data class Downloading(val fraction: Float?) : InstallProgress

    /**
     * The file has been handed to the OS installer.
     */
    data object HandedToInstaller : InstallProgress
    /**
     * Holds the reason as a string rather than an exception, so states compare as plain data
     * values.
     */
    data class Failed(val reason: String) : InstallProgress
}
