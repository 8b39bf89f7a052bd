package com.example.cal

/** A rule's reference to other events: `Tag(Name)` or `Event(Name)`, [name] in selector (PascalCase) form. */
data class SelectorRef(val kind: Kind, val name: String) {
    enum class Kind { TAG, EVENT }

    /** The clause that names these events. */
    override fun toString(): String = "${if (kind == Kind.TAG) "Tag" else "Event"}($name)"
}
