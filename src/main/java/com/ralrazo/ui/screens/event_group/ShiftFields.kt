package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.inputs.HsvColorPicker

// The rows of the shift sheets: a shift's name with its colour, the colour panel that opens
// under it, a rota code, and the fixed Day Off row.

private val RowShape = RoundedCornerShape(12.dp)
// A row with the colour panel open under it keeps its top corners only, so the two read as one.
private val RowOverPanelShape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
private val PanelShape = RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp)

/**
 * One shift's name, typed in place, beside its colour.
 *
 * @param showColour the colour shows as a swatch that opens the colour panel; otherwise as a
 *   thin bar at the row's start.
 * @param paletteFooter the colour panel is open under this row.
 * @param showsDisclosure the row ends in a "›": it runs [onPickColour] when given, else
 *   [onDisclosure].
 */
@Composable
fun ShiftNameField(
    seed: ShiftSeed,
    showColour: Boolean,
    paletteFooter: Boolean,
    showsDisclosure: Boolean,
    onNameChange: (String) -> Unit,
    onTap: () -> Unit,
    onDisclosure: () -> Unit,
    onSubmit: () -> Unit,
    onPickColour: (() -> Unit)? = null,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val colour = seed.colour.colourForTheme(LocalCalendarThemeMode.current).asComposeColor()
    val shape = if (paletteFooter) RowOverPanelShape else RowShape
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape)
            .clickable(onClick = onTap)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showColour) {
            Box(
                Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(colour)
                    .clickable(onClick = onDisclosure),
            )
        } else {
            Box(Modifier.width(4.dp).height(24.dp).clip(RoundedCornerShape(2.dp)).background(colour))
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The hint shows only while the name is empty.
            if (seed.name.isEmpty()) {
                Text("Shift name", color = colors.faint, fontSize = 15.sp, fontFamily = bodyFont)
            }
            BasicTextField(
                value = seed.name,
                onValueChange = onNameChange,
                singleLine = true,
                textStyle = TextStyle(color = colors.text, fontSize = 15.sp, fontFamily = bodyFont, fontWeight = FontWeight.SemiBold),
                cursorBrush = SolidColor(colors.accent),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { onSubmit() }),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (showsDisclosure) {
            Text(
                "›",
                color = colors.muted,
                fontSize = 20.sp,
                fontFamily = bodyFont,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onPickColour ?: onDisclosure)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

/** The colour picker that opens under a shift's name row; every change is a pick of its own. */
@Composable
fun ShiftColourPanel(
    seed: ShiftSeed,
    onColour: (ColourLightDark) -> Unit,
    onClose: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PanelShape)
            .background(colors.surface2)
            .border(1.dp, colors.border, PanelShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        HsvColorPicker(
            colour = seed.colour.colourForTheme(theme),
            onColorChanged = { onColour(ColourLightDark(it, theme)) },
            currentTheme = theme,
            tagName = seed.name.ifBlank { "Shift" },
        )
        Text(
            "Done",
            color = colors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            modifier = Modifier
                .align(Alignment.End)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onClose)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}

/**
 * The short code the rota writes for a shift (or a day off), with what it is for and, when
 * another holder uses the same code, the [clash] under it.
 */
@Composable
fun RotaCodeField(
    code: String,
    clash: String?,
    onCode: (String) -> Unit,
    onSubmit: () -> Unit,
    detail: String = "How the rota writes this shift",
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val border = if (clash != null) colors.danger else colors.border
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(detail, color = colors.muted, fontSize = 12.sp, fontFamily = bodyFont, modifier = Modifier.weight(1f))
            BasicTextField(
                value = code,
                onValueChange = onCode,
                singleLine = true,
                textStyle = TextStyle(color = colors.text, fontSize = 14.sp, fontFamily = bodyFont, fontWeight = FontWeight.Bold),
                cursorBrush = SolidColor(colors.accent),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { onSubmit() }, onDone = { onSubmit() }),
                modifier = Modifier
                    .width(72.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.surface)
                    .border(1.dp, border, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            )
        }
        if (clash != null) {
            Text(clash, color = colors.danger, fontSize = 11.5.sp, fontFamily = bodyFont, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/** The Day Off row: not a shift, so it has no name to type or colour to pick, only its code. */
@Composable
fun DaysOffField() {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RowShape)
            .background(colors.surface)
            .border(1.dp, colors.border, RowShape)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(22.dp).clip(CircleShape).border(1.5.dp, colors.faint, CircleShape))
        Text("Day Off", color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
    }
}
