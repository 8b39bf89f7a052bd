/*
 * Shows event tags as a grid of selectable buttons, two per row, followed by a full-width button
 * for creating a new tag. Colours, body font and theme mode come from composition locals, and each
 * tag's colour is resolved for the current theme through colourForTheme. A tag counts as selected
 * only when its id equals selectedTagId, and clicks report that id through onCategorySelected
 * instead of changing any state here.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.models.colourForTheme
import org.jetbrains.compose.ui.tooling.preview.Preview

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LightSandColors
import com.ralrazo.models.EventTag
import com.ralrazo.ui.adaptive.OutlinedButton

/**
 * Holds no selection state, so the caller must pass the new id back as selectedTagId for the
 * highlight to move.
 */
@Composable
fun CategorySelector(
    tags: List<EventTag>,
    selectedTagId: String,
    onCategorySelected: (String) -> Unit,
    onAddCategoryClick: () -> Unit
) {
    val colors           = LocalCalendarColors.current
    val bodyFont         = LocalBodyFontFamily.current
    val theme            = LocalCalendarThemeMode.current

    Column(
        modifier              = Modifier.fillMaxWidth(),
        verticalArrangement   = Arrangement.spacedBy(10.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Tags are laid out two per row
            for (i in tags.indices step 2) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    val name1 = tags[i].name
                    val color1 = tags[i].colourForTheme(theme)
                    val isSelected1 = selectedTagId == tags[i].id
                    // Remembering the lambda, keyed on the callback, the list and the index, keeps
                    // the same instance across recompositions until one of those changes, so
                    // CategoryButton is not handed a new click handler each time.
                    val onClick1 = remember(onCategorySelected, tags, i) { { onCategorySelected(tags[i].id) } }
                    CategoryButton(name1, color1, isSelected1, onClick1, Modifier.weight(1f))

                    // With an odd count the last row holds one tag; for 3 tags, i is 0 then 2, and
                    // at i = 2 the check 3 < 3 fails.
                    if (i + 1 < tags.size) {
                        val name2 = tags[i + 1].name
                        val color2 = tags[i + 1].colourForTheme(theme)
                        val isSelected2 = selectedTagId == tags[i + 1].id
                        // Keyed on i alone, since i + 1 follows from it.
                        val onClick2 = remember(onCategorySelected, tags, i) { { onCategorySelected(tags[i + 1].id) } }
                        CategoryButton(name2, color2, isSelected2, onClick2, Modifier.weight(1f))
                    } else {
                        // The spacer takes the second half of the row, so a lone final button
                        // keeps half the width instead of stretching across it.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        // Dedicated button to add a new tag
        OutlinedButton(
            onClick  = onAddCategoryClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            shape   = RoundedCornerShape(8.dp),
            colors  = ButtonDefaults.outlinedButtonColors(
                contentColor   = colors.accent
            ),
            border  = BorderStroke(1.dp, colors.border)
        ) {
            // The create button shows this label in the accent colour with a 1 dp border in the
            // theme border colour, and its clicks go straight to onAddCategoryClick.
            Text(
                text       = "+ Create new tag",
                fontWeight = FontWeight.Medium,
                fontSize   = 14.sp,
                fontFamily = bodyFont
            )
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CategorySelector_Preview() {
    // Binds LocalCalendarColors to LightSandColors for the preview.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    }
}
