/*
 * Renders a JSON element as a collapsible tree and turns the user's taps into a JSONPath string.
 * JsonPathBuilderPanel owns two pieces of state, the set of expanded node paths and the selected
 * path, and passes them down with toggle and select callbacks through TreeNode, which recurses
 * through ObjectChildren and ArrayChildren. Each node's path string is also its identity, both in
 * the expanded set and when matched against the selection. Tapping an object or array only expands
 * or collapses it, while tapping a primitive or an array's "[*]" row selects that path. Once a
 * selection exists, a footer shows it and hands it to onPathSelected on confirm.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.ui.adaptive.clickable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Collapsible JSON tree builder for visually constructing JSONPath expressions.
 *
 * Displays the sample JSON response as an interactive tree. Users tap nodes
 * to build a JSONPath expression, then confirm with "Use this path".
 */

private val IDENTIFIER_SAFE = Regex("^[A-Za-z_]\\w*\$")

/**
 * Keys that match IDENTIFIER_SAFE use dot notation, so "data" becomes ".data". Any other key is
 * bracket-quoted: "first name" becomes "['first name']", and "2x" is bracketed because it starts
 * with a digit. Backslashes are doubled before quotes are escaped, so the backslash added for a
 * quote is not doubled again. For example, it's becomes ['it\'s'].
 */
private fun pathSegment(key: String): String =
    if (IDENTIFIER_SAFE.matches(key)) ".$key" else "['${key.replace("\\", "\\\\").replace("'", "\\'")}']"

/**
 * JsonNull is itself a JsonPrimitive, so it must be tested first. The isString check has to run
 * before booleanOrNull, because booleanOrNull reads only the content, and a string "true" would
 * otherwise be labelled boolean. Any remaining non-null content is labelled number. Arrays show
 * their size, for example "array[2]".
 */
private fun typeAnnotation(element: JsonElement): String = when (element) {
    is JsonObject -> "object"
    is JsonArray -> "array[${element.size}]"
    is JsonPrimitive -> when {
        element is JsonNull -> "null"
        element.isString -> "string"
        element.booleanOrNull != null -> "boolean"
        element.contentOrNull != null -> "number"
        else -> "null"
    }
}

/**
 * Hosts the tree, a header whose Close only calls onDismiss, and a confirm footer. Expansion and
 * selection live here and survive only as long as this composable stays in composition.
 */
@Composable
fun JsonPathBuilderPanel(
    rootElement: JsonElement,
    onPathSelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // Starts with the root "$" so the top level's children are visible on first display. The
    // toggle lambda below assigns a new set rather than mutating this one, because the
    // reassignment is what notifies Compose to recompose.
    var expandedPaths by remember { mutableStateOf(setOf("\$")) }
    // Null means nothing is chosen yet, and the footer is then not drawn.
    var selectedPath by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .border(1.5.dp, colors.accent, RoundedCornerShape(12.dp)),
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surface2)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "JSONPATH BUILDER",
                color = colors.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                letterSpacing = 0.8.sp,
            )
            Text(
                "Close",
                color = colors.faint,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clickable(onClick = onDismiss)
                    .padding(4.dp),
            )
        }

        // Tree
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 350.dp)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 4.dp),
        ) {
            // The root's label and path are both "$". Every deeper path is built by appending
            // segments to this string.
            TreeNode(
                key = "$",
                element = rootElement,
                path = "$",
                depth = 0,
                expandedPaths = expandedPaths,
                selectedPath = selectedPath,
                onToggle = { p ->
                    expandedPaths = if (p in expandedPaths) expandedPaths - p else expandedPaths + p
                },
                onSelect = { p -> selectedPath = p },
            )
        }

        // Selected path display + confirm button
        val selected = selectedPath
        // `selected` is a local copy because a delegated `var` cannot be smart-cast to non-null.
        if (selected != null) {
            HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    selected,
                    color = colors.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                )
                // Confirming passes the path out but does not clear selectedPath, so the footer
                // stays until the caller removes the panel.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.accent)
                        .clickable(onClick = { onPathSelected(selected) })
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Use this path",
                        color = colors.onAccent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = inter,
                    )
                }
            }
        }
    }
}

/**
 * Draws one row and, if this node's path is in expandedPaths, its children one level deeper.
 * Collapsing a parent hides its descendants but leaves their paths in the set, so re-expanding the
 * parent restores their previous open state.
 */
@Composable
private fun TreeNode(
    key: String,
    element: JsonElement,
    path: String,
    depth: Int,
    expandedPaths: Set<String>,
    selectedPath: String?,
    onToggle: (String) -> Unit,
    onSelect: (String) -> Unit,
) {
    val isExpanded = path in expandedPaths
    val isExpandable = element is JsonObject || element is JsonArray
    val isSelected = path == selectedPath

    TreeRow(
        key = key,
        typeLabel = typeAnnotation(element),
        depth = depth,
        isExpandable = isExpandable,
        isExpanded = isExpanded,
        isSelected = isSelected,
        onClick = {
            if (isExpandable) onToggle(path) else onSelect(path)
        },
    )

    if (isExpanded) {
        // A primitive can only be "expanded" when it is the root, because "$" starts in the set.
        // Even then, nothing is drawn beneath it.
        when (element) {
            is JsonObject -> ObjectChildren(element, path, depth, expandedPaths, selectedPath, onToggle, onSelect)
            is JsonArray -> ArrayChildren(element, path, depth, expandedPaths, selectedPath, onToggle, onSelect)
            is JsonPrimitive -> { /* leaf */ }
        }
    }
}

@Composable
private fun ObjectChildren(
    obj: JsonObject,
    parentPath: String,
    parentDepth: Int,
    expandedPaths: Set<String>,
    selectedPath: String?,
    onToggle: (String) -> Unit,
    onSelect: (String) -> Unit,
) {
    // Children follow the object's entry order. For example, "$" plus "data" gives "$.data", and
    // "start" beneath it gives "$.data.start".
    obj.entries.forEach { (childKey, childValue) ->
        val childPath = "$parentPath${pathSegment(childKey)}"
        TreeNode(
            key = childKey,
            element = childValue,
            path = childPath,
            depth = parentDepth + 1,
            expandedPaths = expandedPaths,
            selectedPath = selectedPath,
            onToggle = onToggle,
            onSelect = onSelect,
        )
    }
}

/**
 * Always draws a wildcard row first. A "[0]" sample child is drawn only when the first element is
 * an object, so arrays of primitives or nested arrays offer only "[*]". With the preview data, the
 * tags array yields "$.tags[*]", "$.tags[0]" and "$.tags[0].name".
 */
@Composable
private fun ArrayChildren(
    arr: JsonArray,
    parentPath: String,
    parentDepth: Int,
    expandedPaths: Set<String>,
    selectedPath: String?,
    onToggle: (String) -> Unit,
    onSelect: (String) -> Unit,
) {
    // "Select all items [*]" virtual node
    val selectAllPath = "$parentPath[*]"
    // Drawn even for an empty array, with an "(empty)" note, so "[*]" can still be chosen.
    SelectAllRow(
        path = selectAllPath,
        depth = parentDepth + 1,
        isSelected = selectAllPath == selectedPath,
        isEmpty = arr.isEmpty(),
        onSelect = onSelect,
    )

    // Sample first element as [0]
    if (arr.isNotEmpty() && arr.first() is JsonObject) {
        // Only index 0 is offered. Its descendants therefore show the shape of one element rather
        // than every item.
        val samplePath = "$parentPath[0]"
        TreeNode(
            key = "[0]",
            element = arr.first(),
            path = samplePath,
            depth = parentDepth + 1,
            expandedPaths = expandedPaths,
            selectedPath = selectedPath,
            onToggle = onToggle,
            onSelect = onSelect,
        )
    }
}

/**
 * Indents rows by 12 + depth × 16 dp, so depth 2 starts at 44 dp. The selected row gets a 10%
 * accent tint, and its key text turns accent-coloured.
 */
@Composable
private fun TreeRow(
    key: String,
    typeLabel: String,
    depth: Int,
    isExpandable: Boolean,
    isExpanded: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isSelected) Modifier.background(colors.accent.copy(alpha = 0.10f))
                else Modifier
            )
            .clickable(onClick = onClick)
            .padding(
                start = (12 + depth * 16).dp,
                end = 16.dp,
                top = 6.dp,
                bottom = 6.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Expandable rows show a collapse marker when open and "+" when closed.
        if (isExpandable) {
            Text(
                if (isExpanded) "\u2212" else "+",
                color = colors.accent,
                fontSize = 12.sp,
            )
        } else {
            // The 14 dp spacer takes the marker's place, so leaf keys line up with their
            // expandable siblings.
            Spacer(Modifier.width(14.dp))
        }
        Text(
            key,
            color = if (isSelected) colors.accent else colors.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            typeLabel,
            color = colors.faint,
            fontSize = 11.sp,
            fontFamily = inter,
        )
    }
}

/**
 * Always selects its wildcard path and never toggles anything. It uses the same indent and tint
 * rules as TreeRow.
 */
@Composable
private fun SelectAllRow(
    path: String,
    depth: Int,
    isSelected: Boolean,
    isEmpty: Boolean,
    onSelect: (String) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isSelected) Modifier.background(colors.accent.copy(alpha = 0.10f))
                else Modifier
            )
            .clickable(onClick = { onSelect(path) })
            .padding(
                start = (12 + depth * 16).dp,
                end = 16.dp,
                top = 6.dp,
                bottom = 6.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keeps the label aligned with sibling keys, matching the leaf spacer in TreeRow.
        Spacer(Modifier.width(14.dp))
        Text(
            "Select all items [*]",
            color = colors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = inter,
        )
        if (isEmpty) {
            Text(
                "(empty)",
                color = colors.faint,
                fontSize = 11.sp,
                fontFamily = inter,
            )
        }
    }
}

// ── Preview ────────────────────────────────────────────────────────────────

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun JsonPathBuilderPanel_Preview() {
    // Supplies only the colour palette. LocalBodyFontFamily falls back to whatever default it was
    // declared with.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        val sampleJson = Json.parseToJsonElement(
            """
            {
              "id": 42,
              "title": "Hello",
              "data": {
                "start": "2024-01-01",
                "end": "2024-01-02"
              },
              "tags": [
                {"name": "work"},
                {"name": "personal"}
              ],
              "active": true
            }
            """.trimIndent()
        )
        // The callbacks are no-ops, so expanding and selecting work here but confirming or closing
        // has no visible effect.
        JsonPathBuilderPanel(
            rootElement = sampleJson,
            onPathSelected = {},
            onDismiss = {},
        )
    }
}
