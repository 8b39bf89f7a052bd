/*
 * A generic Compose dropdown shows the option whose value equals the caller's `selected` and
 * reports picks through `onSelect`. Its only internal state is the open/closed flag. The caller
 * owns the selection: tapping a menu row calls onSelect and closes the menu, and the trigger shows
 * the new choice only once the caller recomposes it with the new `selected`. The chevron rotation
 * and the trigger's bottom corner radius both animate from that flag, alongside the panel's slide.
 * Two fixture lists feed previews, one with example text and one without.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.ui.tooling.preview.Preview

// Preview fixtures — just data lists, no components
internal val sampleOptions = listOf(
    DropdownOption("iso",  "ISO 8601",   example = "2026-06-21"),
    DropdownOption("uk",   "UK date",    example = "21/06/2026"),
    DropdownOption("us",   "US date",    example = "06/21/2026"),
)

/**
 * These Int values carry no example, so every row and the trigger render only a label, which
 * covers the null-example path.
 */
internal val plainOptions = listOf(
    DropdownOption(1, "Daily"),
    DropdownOption(2, "Weekly"),
    DropdownOption(3, "Monthly"),
)

/**
 * Expandable dropdown field with optional example text per option.
 *
 * The trigger shows the currently selected label (+ example). Tapping it expands
 * a menu below.
 */
@Composable
fun <T> DropdownField(
    label: String,
    options: List<DropdownOption<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    // Remembered at the call site, so it survives recomposition but starts false again if the
    // field leaves composition; callers have no way to open or close it.
    var expanded by remember { mutableStateOf(false) }
    // Matching uses ==, and find returns the first hit. If nothing matches, selectedOption is
    // null, the trigger shows an empty label with no example, and no row gets a check mark.
    val selectedOption = options.find { it.value == selected }
    // Turns the down arrow through 0 to 180 degrees over 180 ms, so it points up while the menu is
    // open.
    val chevronAngle by animateFloatAsState(if (expanded) 180f else 0f, animationSpec = tween(180), label = "chevronRotation")
    // Bottom-left/right corners square while expanded so trigger connects to the menu panel
    val bottomRadius by animateDpAsState(if (expanded) 0.dp else 10.dp, animationSpec = tween(150), label = "bottomCorner")
    // Only the bottom corners follow the animated radius; the top stays at 10.dp. The shape is
    // rebuilt on each frame the radius changes.
    val triggerShape = androidx.compose.foundation.shape.RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomStart = bottomRadius, bottomEnd = bottomRadius)

    // The caller's modifier wraps the label, trigger and panel together, so outer padding applies
    // to the whole field.
    Column(modifier = modifier.fillMaxWidth()) {
        // Section label
        Text(
            text = label,
            color = colors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
        )
        // Keeps an 8.dp gap between the section label and the trigger.
        Spacer(Modifier.height(8.dp))

        // Trigger row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(triggerShape)
                .background(colors.surface)
                .border(1.5.dp, colors.border, triggerShape)
                .clickable { expanded = !expanded }
                .a11yLabel(role = Role.Button, state = SpokenLabels.expansion(expanded))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width left beside the 20.dp chevron, so a long
            // label ellipsizes instead of pushing the icon out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = selectedOption?.label ?: "",
                    color = colors.text,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The example line is drawn only when the selected option has one, so the trigger
                // is taller for those options.
                selectedOption?.example?.let { example ->
                    Text(text = example, color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The description names the action a tap will perform, which is the opposite of the
            // current state.
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = if (expanded) "Collapse" else "Expand",
                modifier = Modifier.size(20.dp).rotate(chevronAngle),
                tint = colors.muted,
            )
        }

        // Expanded menu — panel attaches flush below trigger (square top corners + connected border)
        val panelShape = androidx.compose.foundation.shape.RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 10.dp, bottomStart = 10.dp)
        // The panel sits in the Column's normal flow rather than in a popup, so opening it pushes
        // any content below downward. Its 280 ms slide outlasts the 150 ms corner and 180 ms
        // chevron animations.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(animationSpec = tween(280)) + fadeIn(animationSpec = tween(280)),
            exit = shrinkVertically(animationSpec = tween(280)) + fadeOut(animationSpec = tween(280)),
        ) {
            Column(
                modifier = Modifier
                    .offset(y = (-1.5).dp) // 1.5.dp overlap hides the seam between trigger and panel border
                    .fillMaxWidth()
                    .clip(panelShape)
                    .background(colors.surface)
                    .border(1.5.dp, colors.border, panelShape),
            ) {
                // The rows are built from the same options list as the trigger lookup, in list
                // order.
                options.forEachIndexed { index, option ->
                    val isSelected = option.value == selected
                    // A tap calls onSelect and then collapses the menu. Picking the row that is
                    // already selected still calls onSelect with the same value. The selected row
                    // is filled with accentBg.
                    Row(modifier = Modifier.fillMaxWidth().background(if (isSelected) colors.accentBg else colors.surface).clickable { onSelect(option.value); expanded = false }.padding(horizontal = 16.dp, vertical = 13.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Rows keep one line per text, matching the trigger's ellipsis rules,
                            // so all rows with the same shape have the same height.
                            Text(text = option.label, color = colors.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            option.example?.let { example ->
                                Text(text = example, color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // isSelected uses the same == test as selectedOption, so repeated values
                        // would put a check on every row with that value.
                        if (isSelected) {
                            Icon(Icons.Default.Check, contentDescription = "Selected", modifier = Modifier.size(18.dp), tint = colors.accent)
                        }
                    }

                    // Divider between options (except last)
                    if (index < options.lastIndex) {
                        // With n options this draws n-1 dividers; the three sample options get two
                        // 1.dp lines.
                        Spacer(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
                    }
                }
            }
        }
    }
}

// ── Previews ──────────────────────────────────────────────────────────────────

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun DropdownField_WithExamples_Preview() {
    // DropdownField reads LocalCalendarColors.current, so the preview must provide a palette, here
    // lightSandColors.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // The preview keeps the selection in its own state and writes it back in onSelect. This is
        // the caller role the field needs for a pick to stick.
        var selected by remember { mutableStateOf("iso") }
        DropdownField(label = "DATE FORMAT", options = sampleOptions, selected = selected, onSelect = { selected = it }, modifier = Modifier.padding(16.dp))
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun DropdownField_Plain_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // The starting value 2 matches "Weekly", and T is inferred as Int from this state and
        // plainOptions.
        var selected by remember { mutableStateOf(2) }
        DropdownField(label = "REPEAT", options = plainOptions, selected = selected, onSelect = { selected = it }, modifier = Modifier.padding(16.dp))
    }
}
