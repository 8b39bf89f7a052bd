package com.ralrazo.notes

import com.ralrazo.securestorage.AppDataFolder
import java.io.File
import java.net.URI
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Event notes kept as Markdown files in a notes folder, one folder an event, named after its
 * title:
 *
 *  - `_note.md` holds the event's description;
 *  - other `.md` files in the event's folder are notes on the whole event;
 *  - `_repeating/` holds the repeating notes that occurrences are seeded from;
 *  - a folder named by an occurrence's dates ([OccurrenceFolder.name]) holds that occurrence's
 *    notes;
 *  - `_links.json` lists outside files linked as notes.
 *
 * Note paths are relative to the event's folder. [onRootChanged] is told when the notes move to
 * another folder, so the choice can be kept.
 */
class EventNotesStore(
    root: File,
    /** Whether outside files can be linked as notes here. */
    val canLinkFiles: Boolean = false,
    /** Which notes are kept from the people an event is shared with; null where nothing is shared. */
    val privacy: NotePrivacy? = null,
    private val today: () -> LocalDate = { Clock.System.todayIn(TimeZone.currentSystemDefault()) },
    private val onRootChanged: (File) -> Unit = {},
) {
    private var folder = NotesFolder(root)

    /** The folder the notes are kept in now. */
    val root: File get() = folder.root

    // ── Folders ─────────────────────────────────────────────────────────────

    /**
     * Makes the event's folder, seeding its description with the `# <title>` placeholder when it
     * has none. Does nothing for an event whose title gives no folder name.
     */
    fun ensureFolder(event: NotesEvent) {
        val name = ensuredFolderName(event) ?: return
        val description = "$name/$DESCRIPTION"
        if (folder.read(description) == null) folder.write(description, "# ${event.title.trim()}\n")
    }

    /** The name of the event's folder once it exists, or null when it has none or can't be made. */
    fun ensuredFolderName(event: NotesEvent): String? {
        val name = folderName(event) ?: return null
        return name.takeIf { folder.ensureFolder(it) != null }
    }

    // ── Description ─────────────────────────────────────────────────────────

    /** The event's description as stored; empty when it has none. */
    fun readDescription(event: NotesEvent): String =
        folderName(event)?.let { folder.read("$it/$DESCRIPTION") }.orEmpty()

    /** Writes the event's description. */
    fun writeDescription(event: NotesEvent, text: String) {
        val name = folderName(event) ?: throw IllegalArgumentException("an event without a title has no notes folder")
        folder.write("$name/$DESCRIPTION", text)
    }

    /** [writeDescription], with its failure returned rather than thrown. */
    fun writeDescriptionResult(event: NotesEvent, text: String): Result<Unit> =
        runCatching { writeDescription(event, text) }

    /**
     * The description (a placeholder shows as empty) and how many notes the occurrence on
     * [occurrence] sees: whole-event notes, its own notes and the repeating notes.
     */
    fun notesFor(event: NotesEvent, occurrence: LocalDate): EventNotes {
        val description = readDescription(event).takeUnless { it.isPlaceholderDescription(event.title) }.orEmpty()
        val count = listWholeEventNotes(event).size +
            listOccurrenceNotes(event, OccurrenceFolder(occurrence), null).size +
            listRepeatingMasters(event).size
        return EventNotes(description, count)
    }

    // ── Listing ─────────────────────────────────────────────────────────────

    /** Notes on the whole event, linked ones included, by name. */
    fun listWholeEventNotes(event: NotesEvent): List<NoteFile> {
        val name = folderName(event) ?: return emptyList()
        val own = folder.list(name) { it.isFile && it.name.endsWith(NotesFolder.MD) && it.name != DESCRIPTION }
            .mapNotNull { noteAt(name, it, NoteScope.EVENT) }
        return own + links(name).filter { it.occurrence == null }.map(::linkedNote)
    }

    /**
     * Notes of one occurrence: the files in the folder whose start day is [occurrence]'s, or in
     * its [innerEventTitle] subfolder when one is named; none when [occurrence] is null.
     */
    fun listOccurrenceNotes(event: NotesEvent, occurrence: OccurrenceFolder?, innerEventTitle: String?): List<NoteFile> {
        val name = folderName(event) ?: return emptyList()
        val occ = occurrence?.let { existingOccurrenceName(name, it) } ?: return emptyList()
        val dir = innerEventTitle?.let { title -> NotesFolder.safeName(title)?.let { "$occ/$it" } ?: return emptyList() } ?: occ
        val own = folder.list("$name/$dir") { it.isFile && it.name.endsWith(NotesFolder.MD) }
            .mapNotNull { noteAt(name, "$dir/$it", NoteScope.OCCURRENCE) }
        val linked = if (innerEventTitle == null) links(name).filter { it.occurrence == occ }.map(::linkedNote) else emptyList()
        return own + linked
    }

    /** The event's repeating notes. */
    fun listRepeatingMasters(event: NotesEvent): List<NoteFile> {
        val name = folderName(event) ?: return emptyList()
        return folder.list("$name/$REPEATING") { it.isFile && it.name.endsWith(NotesFolder.MD) }
            .mapNotNull { noteAt(name, "$REPEATING/$it", NoteScope.EVENT, master = true) }
    }

    /** The event's occurrence folders from today on, earliest first. */
    fun listForwardOccurrences(event: NotesEvent): List<OccurrenceFolder> {
        val name = folderName(event) ?: return emptyList()
        val from = today()
        return occurrenceFolders(name).filter { it.end >= from }.sortedBy { it.start }
    }

    // ── Writing ─────────────────────────────────────────────────────────────

    /**
     * Writes a new note titled [title] on the whole event, or on [occurrence] (in its
     * [innerEventTitle] subfolder when one is named). An existing note of that name is kept and
     * the new one takes the next free name ("Agenda 2.md").
     */
    fun createSingleNote(
        event: NotesEvent,
        occurrence: OccurrenceFolder?,
        innerEventTitle: String?,
        title: String,
        body: String,
        sharePeople: Boolean = false,
    ): NoteFile {
        val name = folderName(event) ?: throw IllegalArgumentException("an event without a title has no notes folder")
        val dir = when {
            occurrence == null -> null
            innerEventTitle == null -> occurrenceName(name, occurrence)
            else -> occurrenceName(name, occurrence) + "/" + (NotesFolder.safeName(innerEventTitle) ?: "Inner")
        }
        val path = freePath(name, dir, title)
        folder.write("$name/$path", body)
        shared(event, path, sharePeople)
        return noteAt(name, path, if (occurrence == null) NoteScope.EVENT else NoteScope.OCCURRENCE)!!
    }

    /** Writes a new repeating note titled [title]; an existing one of that name is kept. */
    fun createRepeatingMaster(event: NotesEvent, title: String, body: String, sharePeople: Boolean = false): NoteFile {
        val name = folderName(event) ?: throw IllegalArgumentException("an event without a title has no notes folder")
        val path = freePath(name, REPEATING, title)
        folder.write("$name/$path", body)
        shared(event, path, sharePeople)
        return noteAt(name, path, NoteScope.EVENT, master = true)!!
    }

    /**
     * Writes [content] as the note [title] of [occurrence]. With [overwrite] off an existing note
     * of that name is kept and null is returned; so is null for an event with no folder name.
     */
    fun seedNoteIntoOccurrence(
        event: NotesEvent,
        title: String,
        content: String,
        occurrence: OccurrenceFolder,
        overwrite: Boolean = true,
        sharePeople: Boolean = false,
    ): NoteFile? {
        val name = folderName(event) ?: return null
        val file = NotesFolder.safeName(title) ?: return null
        val path = occurrenceName(name, occurrence) + "/" + file + NotesFolder.MD
        if (!overwrite && folder.read("$name/$path") != null) return null
        folder.write("$name/$path", content)
        shared(event, path, sharePeople)
        return noteAt(name, path, NoteScope.OCCURRENCE)
    }

    /** Writes [text] over the note at [path]: a linked note writes its outside file. */
    fun writeNote(event: NotesEvent, path: String, text: String) {
        val name = folderName(event) ?: return
        val link = links(name).firstOrNull { it.address == path }
        if (link != null) File(link.address).writeText(text) else folder.write("$name/$path", text)
    }

    /** Removes the note at [path]; a linked note is only unlinked, its outside file stays. */
    fun deleteNote(event: NotesEvent, path: String) {
        val name = folderName(event) ?: return
        val held = links(name)
        if (held.any { it.address == path }) {
            saveLinks(name, held.filterNot { it.address == path })
            return
        }
        folder.delete("$name/$path")
        event.eventId?.let { privacy?.share(it, path) }
    }

    /** Links the outside file at [address] as a note on the whole event, or on [target]. */
    fun linkFile(event: NotesEvent, target: OccurrenceFolder?, address: String) {
        val name = ensuredFolderName(event) ?: return
        val occ = target?.let { occurrenceName(name, it) }
        occ?.let { folder.ensureFolder("$name/$it") }
        saveLinks(name, links(name).filterNot { it.address == address } + NoteLink(address, occ))
    }

    /** The address an app opens the note at [path] with: its file's full path; null when there is none. */
    fun addressOf(event: NotesEvent, path: String): String? {
        val name = folderName(event) ?: return null
        links(name).firstOrNull { it.address == path }?.let { return it.address.takeIf { a -> File(a).isFile } }
        return folder.resolve("$name/$path")?.takeIf { it.isFile }?.absolutePath
    }

    // ── Where the notes are kept ────────────────────────────────────────────

    /** Whether the current notes folder holds any note. */
    fun currentRootHasNotes(): Boolean = folder.hasMarkdown()

    /**
     * Keeps the notes in the folder at [uri] (a path or a file: URI) from now on. With
     * [hasExistingNotes] the notes already kept are copied there first; a file already in the
     * new folder is never overwritten.
     */
    fun switchStorageRoot(uri: String, hasExistingNotes: Boolean) {
        val target = if (uri.startsWith("file:")) File(URI(uri)) else File(uri)
        target.mkdirs()
        val old = folder.root
        if (hasExistingNotes && old.isDirectory && old.canonicalFile != target.canonicalFile) {
            old.walkTopDown().filter { it.isFile }.forEach { file ->
                val copy = File(target, file.relativeTo(old).path)
                if (!copy.exists()) file.copyTo(copy)
            }
        }
        folder = NotesFolder(target)
        onRootChanged(target)
        NotesWatch.filesChanged()
    }

    // ── Inside ──────────────────────────────────────────────────────────────

    private fun folderName(event: NotesEvent): String? = NotesFolder.safeName(event.title)

    private fun noteAt(eventFolder: String, path: String, scope: NoteScope, master: Boolean = false): NoteFile? {
        val file = folder.resolve("$eventFolder/$path")?.takeIf { it.isFile } ?: return null
        return NoteFile(file.name, scope, file.readText(), file.lastModified(), path, isRepeatingMaster = master)
    }

    // The folder already on disk for the occurrence's start day, whatever its end; else its own name.
    private fun occurrenceName(eventFolder: String, occurrence: OccurrenceFolder): String =
        existingOccurrenceName(eventFolder, occurrence) ?: occurrence.name

    private fun existingOccurrenceName(eventFolder: String, occurrence: OccurrenceFolder): String? =
        folder.list(eventFolder) { it.isDirectory }
            .firstOrNull { OccurrenceFolder.parse(it)?.start == occurrence.start }

    private fun occurrenceFolders(eventFolder: String): List<OccurrenceFolder> =
        folder.list(eventFolder) { it.isDirectory }.mapNotNull(OccurrenceFolder::parse)

    // "Agenda.md", or "Agenda 2.md" and on when that is taken.
    private fun freePath(eventFolder: String, dir: String?, title: String): String {
        val base = NotesFolder.safeName(title) ?: "Note"
        val prefix = dir?.let { "$it/" }.orEmpty()
        var candidate = "$prefix$base${NotesFolder.MD}"
        var n = 2
        while (folder.resolve("$eventFolder/$candidate")?.exists() == true) {
            candidate = "$prefix$base $n${NotesFolder.MD}"
            n++
        }
        return candidate
    }

    private fun shared(event: NotesEvent, path: String, sharePeople: Boolean) {
        if (sharePeople) event.eventId?.let { privacy?.share(it, path) }
    }

    private fun links(eventFolder: String): List<NoteLink> =
        folder.read("$eventFolder/$LINKS")
            ?.let { runCatching { json.decodeFromString(linkList, it) }.getOrNull() }
            .orEmpty()

    private fun saveLinks(eventFolder: String, links: List<NoteLink>) {
        if (links.isEmpty()) folder.delete("$eventFolder/$LINKS")
        else folder.write("$eventFolder/$LINKS", json.encodeToString(linkList, links))
    }

    private fun linkedNote(link: NoteLink): NoteFile {
        val file = File(link.address)
        val reachable = file.isFile
        return NoteFile(
            filename = file.name,
            scope = if (link.occurrence == null) NoteScope.EVENT else NoteScope.OCCURRENCE,
            rawMarkdown = if (reachable) runCatching { file.readText() }.getOrDefault("") else "",
            modifiedAtEpochMillis = if (reachable) file.lastModified() else 0L,
            path = link.address,
            link = LinkInfo(reachable = reachable, writable = reachable && file.canWrite()),
        )
    }

    /** An outside file linked as a note, on the occurrence folder named [occurrence] or the whole event. */
    @Serializable
    private data class NoteLink(val address: String, val occurrence: String? = null)

    companion object {
        /** The description's file name. */
        const val DESCRIPTION = "_note.md"
        private const val REPEATING = "_repeating"
        private const val LINKS = "_links.json"
        private val json = Json { ignoreUnknownKeys = true }
        private val linkList = ListSerializer(NoteLink.serializer())

        /**
         * The desktop's notes store: notes kept in the folder last chosen, or in the app's data
         * folder, with the choice kept in the data folder too.
         */
        fun desktop(): EventNotesStore {
            val setting = File(AppDataFolder.root(), "notes-folder.txt")
            val chosen = setting.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }?.let(::File)
            return EventNotesStore(
                root = chosen ?: AppDataFolder.folder("notes"),
                privacy = NotePrivacy(File(AppDataFolder.root(), "private-notes.json")),
                onRootChanged = { setting.writeText(it.absolutePath) },
            )
        }
    }
}
