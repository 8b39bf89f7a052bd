package com.ralrazo.calendarsync

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/*
 * Field readers for the providers' JSON answers. A field that is absent, JSON null or of another
 * shape reads as null, so the mappers can fall back with `?:`.
 */

/** The text of field [key], or null. */
internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** The boolean of field [key], or null. */
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/** The whole number of field [key], or null. */
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

/** The object in field [key], or null. */
internal fun JsonObject.obj(key: String): JsonObject? = this[key]?.takeIf { it !is JsonNull } as? JsonObject
