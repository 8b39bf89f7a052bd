/*
 * Draws a category chip as a rounded, fixed-height button whose fill, text and border colours all
 * derive from one tag colour, switching on selection state and the system theme. The text colour
 * is pushed darker or lighter against the fill, and the previews show one unselected case and two
 * selected cases.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.toColour

import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun CategoryButton(
    text: String,
    tagColor: Colour,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val fontFamily = LocalBodyFontFamily.current
    val tagComposeColour = toColour(tagColor.asComposeColor())
    val selectedColour =  tagComposeColour.asComposeColor()
    // Despite its name, this is the button fill in both states: the full tag colour when selected,
    // or the tag colour at 0.2 alpha when not.
    val nonSelectedColour = if (isSelected) {
        tagComposeColour
    } else {
        tagComposeColour.withAlpha(0.2)
    }
    // For unselected text, the fill's own lightness decides the direction, and the colour moves
    // halfway (0.5) darker or lighter so the label stays distinct from the fill.
    val nonSelectedtextColour = if (nonSelectedColour.isLight()) {
        nonSelectedColour.makeDarker(0.5)
    } else {
        nonSelectedColour.makeLighter(0.5)
    }
    // Selected text takes its direction from the opaque tag colour rather than the fill, and
    // shifts further (0.9).
    val selectedTextColor = if (tagColor.isLight())
        nonSelectedColour.makeDarker(0.9)
    else
        nonSelectedColour.makeLighter(0.9)
    val textColor = if (isSelected) {
        selectedTextColor.asComposeColor()
    } else {
        nonSelectedtextColour.asComposeColor()
    }
    // A selected chip gets a border that contrasts with the theme, black on light and white on
    // dark; an unselected chip's border reuses the text colour.
    val selectedBorderColor = if (isSystemInDarkTheme()) {
        Color.White
    } else {
        Color.Black
    }
    val borderColor = if (isSelected){
        selectedBorderColor
    } else {
        textColor
    }

    val shape = RoundedCornerShape(8.dp)

    Button(
        onClick = onClick,
        border = BorderStroke(2.dp, borderColor),
        modifier = modifier.height(40.dp),
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = nonSelectedColour.asComposeColor(),
            contentColor = textColor
        ),
        content = {
                Text(
                    text = text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = fontFamily
                )

        },
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CategoryButton_Preview() {
    // `fromHex` returns a nullable value, so `!!` makes the preview throw if parsing fails.
    val tagColour = Colour.fromHex("FF9800")!!

    CategoryButton(
        text = "Personal",
        tagColor = tagColour,
        isSelected = false,
        onClick = {}
    )
}
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CategoryButton_white_Preview() {
    val tagColour = Colour.fromHex("FFAAFF")!!

    CategoryButton(
        text = "Personal",
        tagColor = tagColour,
        isSelected = true,
        onClick = {}
    )
}
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CategoryButton_black_Preview() {
    val tagColour = Colour.fromHex("000000")!!

    CategoryButton(
        text = "Personal",
        tagColor = tagColour,
        isSelected = true,
        onClick = {}
    )
}
