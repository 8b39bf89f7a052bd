/*
 * Stacks two CollapsibleBlock samples in a column padded by 20 dp and spaced 16 dp apart, both
 * drawing text and divider colours from LocalCalendarColors. The first passes hint labels and
 * three rows of content; the second sets initiallyOpen to true, so its single line shows on first
 * composition.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors

@Composable
private fun collapsibleBlockPreview() {
    val colors = LocalCalendarColors.current

    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // This block leaves initiallyOpen unset, so its starting state comes from
        // CollapsibleBlock's default.
        CollapsibleBlock(
            label = "Advanced Options",
            hints = listOf("Category", "Reminder", "Notes")
        ) {
            // Index runs 0, 1, 2, so the labels read Row 1 to Row 3.
            repeat(3) { index ->
                Text(
                    text = "Row ${index + 1}",
                    modifier = Modifier.padding(16.dp),
                    color = colors.text
                )
                // Divider between rows, not after the last one
                if (index < 2) {
                    // The bound 2 is tied to the repeat count of 3; changing one without the other
                    // adds or drops a separator.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(colors.divider)
                    )
                }
            }
        }

        CollapsibleBlock(
            label = "Open by Default",
            initiallyOpen = true
        ) {
            Text(
                text = "I'm visible immediately.",
                modifier = Modifier.padding(16.dp),
                color = colors.text
            )
        }
    }
}
