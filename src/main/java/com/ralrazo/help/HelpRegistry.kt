package com.ralrazo.help

/** One help topic registered in code: its anchor [id] (as given to helpTopic), title and text. */
data class HelpTopic(
    val id: String,
    val title: String,
    val body: String,
)

/**
 * Help topics that screens register in code, beside the pages read from topics.md. Registering
 * an id again replaces its topic.
 */
object HelpRegistry {
    private val topics = linkedMapOf<String, HelpTopic>()

    fun register(topic: HelpTopic) {
        synchronized(topics) { topics[topic.id] = topic }
    }

    /** The topic registered under [id], or null. */
    fun topic(id: String): HelpTopic? = synchronized(topics) { topics[id] }

    /** Every registered topic, in the order first registered. */
    val all: List<HelpTopic> get() = synchronized(topics) { topics.values.toList() }
}
