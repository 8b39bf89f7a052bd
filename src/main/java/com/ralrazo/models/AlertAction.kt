package com.ralrazo.models

/** An app on the device, by its package name and the label it shows. */
data class LaunchApp(val packageName: String, val label: String)

/** What a ringing alert offers to do: call a number, open a link, or open an app. */
sealed class AlertAction {
    data class Call(val number: String, val name: String = "") : AlertAction() {
        /** The name, or the number when there is no name. */
        val displayName: String get() = name.ifBlank { number }
    }

    data class OpenLink(val url: String, val kind: LinkKind = LinkKind.OTHER, val title: String = "") : AlertAction() {
        val isMeeting: Boolean get() = kind.isMeeting

        /** The title, or the link's host when there is none. */
        val label: String get() = title.ifBlank { LinkFinder.hostOf(url) ?: url }

        /** What the button says: "Join …" for a meeting, "Open …" otherwise. */
        val verbLabel: String get() = withVerb(if (isMeeting) "Join" else "Open", label)

        companion object {
            /** The action that opens [link], keeping its kind and title. */
            fun of(link: EventLink): OpenLink = OpenLink(link.url, link.kind, link.title)
        }
    }

    data class OpenApp(val app: LaunchApp) : AlertAction()
}

/** [label] led by [verb], unless it already starts with it: ("Join", "Zoom") gives "Join Zoom". */
fun withVerb(verb: String, label: String): String =
    if (label.startsWith("$verb ", ignoreCase = true) || label.equals(verb, ignoreCase = true)) label
    else "$verb $label".trim()

/** A phone number on an item, with the name it belongs to. */
data class PhoneNumber(val id: String, val number: String, val name: String = "") {
    /** The name, or the number when there is no name. */
    val displayName: String get() = name.ifBlank { number }
}
