/*
 * Value pair of a topic and its set of conditions.
 */
package com.ralrazo.help

data class OpenPage(val topic: String, val conditions: Set<String>)
