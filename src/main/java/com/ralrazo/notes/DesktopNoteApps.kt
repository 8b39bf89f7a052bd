package com.ralrazo.notes

import java.awt.Desktop
import java.io.File
import java.util.prefs.Preferences

/**
 * Desktop [NoteApps]: lists only editors actually installed on this machine -- probed by looking
 * for their .app bundle -- and remembers the choice in the user's preferences.
 */
internal class DesktopNoteApps(
    private val applications: File = File("/Applications"),
    private val isMac: Boolean = (System.getProperty("os.name") ?: "").startsWith("Mac"),
) : NoteApps {

    private val prefs = Preferences.userRoot().node(PREFS_NODE)

    /**
     * The default entry always comes first, and is the only entry off macOS.
     */
    override fun available(): List<NoteApp> = listOf(DEFAULT_APP) + installedEditors()

    private fun installedEditors(): List<NoteApp> {
        if (!isMac) return emptyList()
        return MAC_EDITORS
            .map { applications.resolve("$it.app") }
            .filter { it.isDirectory }
            .map { NoteApp(id = it.absolutePath, name = it.name.removeSuffix(".app")) }
    }

    override fun chosen(): NoteApp? {
        val id = prefs.get(KEY_APP, null) ?: return null
        // "default" is not a path, so it must be matched before the directory probe.
        if (id == DEFAULT_APP.id) return DEFAULT_APP
        // A remembered editor that is no longer installed counts as no choice.
        val app = File(id).takeIf { it.isDirectory } ?: return null
        return NoteApp(id = app.absolutePath, name = app.name.removeSuffix(".app"))
    }

    override fun choose(app: NoteApp?) {
        // Removing the key makes chosen() return null again.
        if (app == null) prefs.remove(KEY_APP) else prefs.put(KEY_APP, app.id)
    }

    /**
     * Any thrown exception becomes false; true only means the launch was started, not that the
     * file opened.
     */
    override fun open(address: String, app: NoteApp): Boolean = runCatching {
        val file = File(address)
        if (app.id == DEFAULT_APP.id) {
            Desktop.getDesktop().open(file)
        } else {
            // `ProcessBuilder`, never a shell: the address is user data.
            ProcessBuilder("open", "-a", app.id, file.absolutePath).start()
        }
    }.isSuccess

    private companion object {
        const val PREFS_NODE = "com/calendite/notes"
        const val KEY_APP = "open-with"
        val DEFAULT_APP = NoteApp(id = "default", name = "Default App")

        /** Editors looked for as `<name>.app` bundles in [applications], in the order offered. */
        val MAC_EDITORS = listOf(
            "Obsidian",
            "Typora",
            "iA Writer",
            "MarkText",
            "Zettlr",
            "Logseq",
            "Bear",
            "Visual Studio Code",
        )
    }
}
