/*
 * Shared helper reading a JSON primitive as text, with null and blank treated as absent.
 */
@file:JvmName("TokenEndpointKt")

package com.ralrazo.calendarsync

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * JsonNull is checked first because its content is the literal text null.
 */
internal fun JsonPrimitive.textOrNull(): String? =
    if (this is JsonNull) null else content.takeIf { it.isNotBlank() }
