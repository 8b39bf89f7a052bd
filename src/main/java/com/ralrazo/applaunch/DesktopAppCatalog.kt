package com.ralrazo.applaunch

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The desktop [AppCatalog]. On Linux the apps are the desktop entries (`.desktop` files) in the
 * usual application folders, keyed by their file name; on macOS they are the `.app` bundles in
 * the applications folders, keyed by path. An app is launched from its own command, split into
 * arguments and started directly, never through a shell.
 */
class DesktopAppCatalog(
    private val entryFolders: List<File> = defaultEntryFolders(),
    private val bundleFolders: List<File> = listOf(File("/Applications"), File(System.getProperty("user.home"), "Applications")),
    private val isMac: Boolean = (System.getProperty("os.name") ?: "").startsWith("Mac"),
) : AppCatalog {

    /** One app as found on disk. */
    private data class Found(val id: String, val label: String, val command: List<String>, val iconFile: File?)

    // The folders are walked and the icons decoded off the caller's thread, which may be the window's.
    override suspend fun listLaunchable(): List<InstalledApp> = withContext(Dispatchers.IO) {
        found().values.sortedBy { it.label.lowercase() }.map { InstalledApp(it.id, it.label, iconOf(it)) }
    }

    override fun iconFor(packageName: String): ImageBitmap? =
        found()[packageName]?.iconFile?.let(::readIcon)

    override fun isInstalled(packageName: String): Boolean = packageName in found()

    override fun launch(packageName: String): Boolean {
        val app = found()[packageName] ?: return false
        // Nothing reads the app's output, so it goes nowhere rather than into a pipe that fills.
        return runCatching {
            ProcessBuilder(app.command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start().outputStream.close()
        }.isSuccess
    }

    private fun found(): Map<String, Found> =
        (if (isMac) bundles() else entries()).associateBy { it.id }

    private fun bundles(): List<Found> =
        bundleFolders.flatMap { folder -> folder.listFiles { f -> f.isDirectory && f.name.endsWith(".app") }.orEmpty().toList() }
            .map { Found(it.absolutePath, it.name.removeSuffix(".app"), listOf("open", "-a", it.absolutePath), null) }

    // Earlier folders win, so a user's own entry hides the system one of the same name.
    private fun entries(): List<Found> {
        val byId = linkedMapOf<String, Found?>()
        for (folder in entryFolders) {
            folder.walkTopDown().maxDepth(2).filter { it.isFile && it.name.endsWith(".desktop") }.forEach { file ->
                if (file.name !in byId) byId[file.name] = runCatching { readEntry(file) }.getOrNull()
            }
        }
        return byId.values.filterNotNull()
    }

    /** A desktop entry that is a shown application with a command; null otherwise. */
    private fun readEntry(file: File): Found? {
        val keys = mutableMapOf<String, String>()
        var inEntry = false
        for (line in file.readLines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("[")) inEntry = trimmed == "[Desktop Entry]"
            else if (inEntry && "=" in trimmed && !trimmed.startsWith("#")) {
                keys.putIfAbsent(trimmed.substringBefore('=').trim(), trimmed.substringAfter('=').trim())
            }
        }
        if (keys["Type"] != "Application" || keys["NoDisplay"] == "true" || keys["Hidden"] == "true") return null
        val name = keys["Name"] ?: return null
        val command = splitCommand(keys["Exec"] ?: return null).takeIf { it.isNotEmpty() } ?: return null
        return Found(file.name, name, command, keys["Icon"]?.let(::iconFile))
    }

    // Field codes such as %U stand for files to open; launching the app alone passes none.
    private fun splitCommand(exec: String): List<String> {
        val args = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        var started = false
        var i = 0
        while (i < exec.length) {
            val c = exec[i]
            when {
                c == '"' -> { quoted = !quoted; started = true }
                c == '\\' && quoted && i + 1 < exec.length -> { current.append(exec[i + 1]); i++ }
                c.isWhitespace() && !quoted -> {
                    if (started) args += current.toString()
                    current.clear(); started = false
                }
                else -> { current.append(c); started = true }
            }
            i++
        }
        if (started) args += current.toString()
        return args.filterNot { Regex("%[a-zA-Z]").matches(it) }.map { it.replace("%%", "%") }
    }

    private fun iconFile(icon: String): File? {
        val direct = File(icon)
        if (direct.isAbsolute) return direct.takeIf { it.isFile && it.name.endsWith(".png") }
        val roots = listOf("/usr/share/icons/hicolor/48x48/apps", "/usr/share/icons/hicolor/64x64/apps", "/usr/share/pixmaps")
        return roots.map { File(it, "$icon.png") }.firstOrNull { it.isFile }
    }

    private fun readIcon(file: File): ImageBitmap? =
        runCatching { ImageIO.read(file)?.toComposeImageBitmap() }.getOrNull()

    // An app without a readable icon gets a tile with its initial.
    private fun iconOf(app: Found): ImageBitmap = app.iconFile?.let(::readIcon) ?: initialTile(app.label)

    private fun initialTile(label: String): ImageBitmap {
        val size = 48
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.getHSBColor((label.hashCode() and 0xff) / 255f, 0.45f, 0.75f)
        g.fillRoundRect(0, 0, size, size, 12, 12)
        g.color = Color.WHITE
        g.font = g.font.deriveFont(26f)
        val initial = label.firstOrNull()?.uppercase() ?: "?"
        val metrics = g.fontMetrics
        g.drawString(initial, (size - metrics.stringWidth(initial)) / 2, (size - metrics.height) / 2 + metrics.ascent)
        g.dispose()
        return image.toComposeImageBitmap()
    }

    private companion object {
        fun defaultEntryFolders(): List<File> {
            val home = System.getProperty("user.home")
            val dataHome = System.getenv("XDG_DATA_HOME")?.takeUnless { it.isBlank() } ?: "$home/.local/share"
            val dataDirs = (System.getenv("XDG_DATA_DIRS")?.takeUnless { it.isBlank() } ?: "/usr/local/share:/usr/share").split(':')
            return (listOf(dataHome) + dataDirs).map { File(it, "applications") }
        }
    }
}
