package com.ralrazo.notes

import java.io.File

/**
 * A folder on disk that notes are kept in as Markdown files. Paths given to it are relative to
 * [root]; a path that would lead outside the root is refused.
 */
class NotesFolder(val root: File) {

    /** The file at [path] under the root, or null when the path leads outside it. */
    fun resolve(path: String): File? {
        val base = root.canonicalFile
        val file = File(base, path).canonicalFile
        return file.takeIf { it.path == base.path || it.path.startsWith(base.path + File.separator) }
    }

    /** The folder at [path], created when missing; null when it can't be. */
    fun ensureFolder(path: String): File? =
        resolve(path)?.takeIf { it.isDirectory || it.mkdirs() }

    /** The text of the file at [path], or null when there is none. */
    fun read(path: String): String? = resolve(path)?.takeIf { it.isFile }?.readText()

    /** Writes [text] to the file at [path], making its folders. */
    fun write(path: String, text: String): File {
        val file = resolve(path) ?: throw IllegalArgumentException("outside the notes folder: $path")
        file.parentFile?.mkdirs()
        file.writeText(text)
        return file
    }

    /** Removes the file, or the empty folder, at [path]; true when something was removed. */
    fun delete(path: String): Boolean = resolve(path)?.takeIf { it != root.canonicalFile }?.delete() ?: false

    /** The names of the entries in the folder at [path] that [keep] accepts, sorted. */
    fun list(path: String, keep: (File) -> Boolean = { true }): List<String> =
        resolve(path)?.listFiles()?.filter(keep)?.map { it.name }?.sorted().orEmpty()

    /** Whether any Markdown file lies anywhere under the root. */
    fun hasMarkdown(): Boolean = root.isDirectory && root.walkTopDown().any { it.isFile && it.name.endsWith(MD) }

    companion object {
        const val MD = ".md"

        /**
         * [name] made safe as one file or folder name: characters that file systems refuse become
         * spaces, runs of spaces become one, and leading dots go. Null when nothing is left.
         */
        fun safeName(name: String): String? =
            name.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
                .trimStart('.')
                .trim()
                .take(120)
                .takeIf { it.isNotEmpty() }
    }
}
