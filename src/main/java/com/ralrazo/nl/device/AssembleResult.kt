package com.ralrazo.nl.device

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** An assembled item together with its unread entries and flags. */
class AssembleResult(
    val item: JsonObject,
    val unread: Map<String, List<String>>,
    val flags: List<String>
) {
    /** `{"item":…,"unread":{…},"flags":[…]}`. */
    fun toJson(): JsonObject = JsonObject(linkedMapOf(
        "item" to item,
        "unread" to JsonObject(unread.mapValues { (_, v) -> JsonArray(v.map { JsonPrimitive(it) }) }),
        "flags" to JsonArray(flags.map { JsonPrimitive(it) })
    ))
}
