package com.ralrazo.navigation

import com.ralrazo.CalendarViewMode
import com.ralrazo.Tab
import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate

/**
 * URL ⇄ [AppRoute] mapping: `format()` builds the address for a route, `parse()` reads one back.
 *
 * Date-scoped pages double as **presets** for the calendar's view: `/month/YYYY-MM` opens the month
 * view on that month; `/week/YYYY-MM-DD` opens the week view on that date;
 * `/day/YYYY-MM-DD` opens the day view on that date; `/YYYY-MM-DD` is shorthand for the day view;
 * `/year/YYYY` opens the year view on that year (the date is normalised to Jan 1).
 * `/YYYY-MM-DD/<event>` and `/<tick>/<event>` address one occurrence, `/group/<event>` a group,
 * `/events` the event list, and a single named segment (e.g. `/sync-server`) a full `Page`.
 * A trailing form segment opens that form over the route in front of it.
 */
internal object AppRoutes {
    /** Tab ⇄ URL segment (lower-case, hyphens for camelCase), e.g. `Tab.SyncServer` ⇄ `sync-server`. */
    private fun segment(tab: Tab): String =
        tab.name.fold(StringBuilder()) { acc, ch ->
            if (ch.isUpperCase() && acc.isNotEmpty()) {
                // Hyphenate before each capital except the first, e.g. SyncServer becomes
                // sync-server.
                acc.append('-')
            }
            acc.append(ch.lowercaseChar())
        }.toString()

    private val NAMED_PAGES: Set<Tab> = setOf(
        Tab.More,
        Tab.Drafts,
        Tab.WaitingInvites,
        Tab.NotificationHistory,
        Tab.Settings,
        Tab.Tags,
        Tab.SavedPlaces,
        Tab.ZoneChange,
        Tab.CalendarSync,
        Tab.NotificationSettings,
        Tab.DefaultAlerts,
        Tab.NotesSettings,
        Tab.DataSources,
        Tab.CountrySettings,
        Tab.Sharing,
        Tab.LinkedDevices,
        Tab.RedeemCode,
        Tab.ScanAnything,
        Tab.SyncServer,
        Tab.OtherNames,
        Tab.DeveloperLogs,
        Tab.AppUpdate,
        Tab.About,
        Tab.SendFeedback,
        Tab.Licences,
        Tab.Backup,
        Tab.Help,
    )

    /**
     * Keyed by the lower-case segment, so parse() matches page names case-insensitively.
     */
    private val PAGES: Map<String, Tab> =
        Tab.entries.filter { it in NAMED_PAGES }.associateBy(::segment)

    /** Whether a tab has its own standalone page address. */
    public fun isNamedPage(tab: Tab): Boolean = tab in NAMED_PAGES

    /** Builds the path for [route]. */
    public fun format(route: AppRoute): String = when (route) {
        AppRoute.Home -> "/"
        is AppRoute.Calendar -> when (route.mode) {
            // An ISO date's first seven characters are YYYY-MM, e.g. 2026-12-05 gives
            // /month/2026-12; the day is dropped and parse() restores it as the 1st.
            CalendarViewMode.Month -> "/month/${route.date.toString().take(7)}"
            CalendarViewMode.Week -> "/week/${route.date}"
            CalendarViewMode.Day -> "/day/${route.date}"
            // Only the year is kept; parse() reads it back as Jan 1 of that year.
            CalendarViewMode.Year -> "/year/${route.date.year}"
        }
        AppRoute.Events -> "/events"
        is AppRoute.Occurrence ->
            "/${RuleOutput(route.date, route.tick).toString()}/${route.event.segment}"
        is AppRoute.Group ->
            "/group/${route.event.segment}"
        is AppRoute.Form -> format(route.under).trimEnd('/') + "/${route.form.segment}"
        is AppRoute.Page -> "/${segment(route.tab)}"
    }

    /**
     * Parses a path (e.g. `month/2026-12`, `day/2026-07-17`, `events`), or `null` for an
     * unknown/invalid address.
     */
    public fun parse(address: String): AppRoute? {
        // The plus-to-space swap runs after decoding, so an escaped %2B also ends up as a space.
        val path = percentDecode(address).replace('+', ' ')
        // Empty segments are dropped, so leading, trailing and doubled slashes are ignored, and ""
        // or "/" gives Home.
        val parts = path.split('/').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return AppRoute.Home
        val last = parts.last().lowercase()
        // A form suffix is checked before anything else, so it can wrap any route in front of it.
        val form = AppRoute.FormKind.entries.firstOrNull { it.segment == last }
        if (form != null) {
            // Only New and NewGroup may open straight over Home; other forms need a route in
            // front.
            if (parts.size == 1 && form != AppRoute.FormKind.New && form != AppRoute.FormKind.NewGroup) return null
            // An invalid prefix makes the whole address invalid, not just the form.
            val under = if (parts.size == 1) AppRoute.Home else parse(parts.dropLast(1).joinToString("/")) ?: return null
            return AppRoute.Form(under, form)
        }
        val first = parts[0].lowercase()
        return when {
            parts.size == 2 && first == "month" ->
                date("${parts[1]}-01")?.let { AppRoute.Calendar(CalendarViewMode.Month, it) }
            parts.size == 2 && first == "week" ->
                date(parts[1])?.let { AppRoute.Calendar(CalendarViewMode.Week, it) }
            parts.size == 2 && first == "day" ->
                date(parts[1])?.let { AppRoute.Calendar(CalendarViewMode.Day, it) }
            parts.size == 2 && first == "year" ->
                date("${parts[1]}-01-01")?.let { AppRoute.Calendar(CalendarViewMode.Year, it) }
            parts.size == 2 && first == "group" -> AppRoute.Group(EventLink.parse(parts[1]))
            parts.size == 1 && first == "events" -> AppRoute.Events
            // Keyword and date checks come before the named-page lookup, so those words can't be
            // claimed by a page.
            parts.size == 1 && date(first) != null -> date(first)?.let { AppRoute.Calendar(CalendarViewMode.Day, it) }
            parts.size == 2 && date(first) != null ->
                date(first)?.let { AppRoute.Occurrence(it, EventLink.parse(parts[1])) }
            parts.size == 2 && tick(first) != null ->
                tick(first)?.let { AppRoute.Occurrence(it.date, EventLink.parse(parts[1]), it.time) }
            parts.size == 1 -> PAGES[first]?.let { AppRoute.Page(it) }
            else -> null
        }
    }

    private fun date(text: String): LocalDate? = runCatching { LocalDate.parse(text) }.getOrNull()

    /**
     * A tick only counts if it carries a time; a bare date falls to the date branch instead.
     */
    private fun tick(text: String): RuleOutput? =
        RuleOutput.parseOrNull(text.uppercase())?.takeIf { it.time != null }

    /**
     * Expands `%XX` escapes for UTF-8 page titles (e.g. `%C3%A9` → `é`) before matching.
     */
    internal fun percentDecode(text: String): String {
        // Without a '%' there is nothing to expand and no re-encoding is needed.
        if (!text.contains('%')) return text
        val bytes = ArrayList<Byte>(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // An escape needs two more characters; a short or non-hex '%' is kept as a literal
            // character.
            if (c == '%' && i + 2 <= text.lastIndex) {
                val v = text.substring(i + 1, i + 3).toIntOrNull(16)
                if (v != null) {
                    bytes.add(v.toByte())
                    i += 3
                    continue
                }
            }
            // Plain characters are re-encoded as UTF-8 so they sit alongside the decoded escape
            // bytes in one byte stream.
            for (b in c.toString().encodeToByteArray()) {
                bytes.add(b)
            }
            i++
        }
        // decodeToString() replaces malformed UTF-8 with U+FFFD rather than throwing.
        return bytes.toByteArray().decodeToString()
    }
}
