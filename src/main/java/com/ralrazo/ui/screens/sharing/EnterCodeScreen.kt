package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

/**
 * The field a partner's code is typed into, with what went wrong under it. The typed text is
 * cleaned and capped by [sanitiseCodeInput] before it reaches [onCodeChange]; it shows in the
 * dashed groups the code is read out in.
 */
@Composable
internal fun CodeEntryFields(code: String, state: EnterCodeState, onCodeChange: (String) -> Unit) {
    val colors = LocalCalendarColors.current
    val problem = problemFor(state)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        BasicTextField(
            value = code,
            onValueChange = { onCodeChange(sanitiseCodeInput(it)) },
            // Nothing can be changed while the code is on its way.
            enabled = state !is EnterCodeState.Connecting,
            singleLine = true,
            textStyle = TextStyle(
                color = colors.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                letterSpacing = 1.sp,
            ),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.surface)
                        .border(1.5.dp, if (problem != null) colors.danger else colors.accent, RoundedCornerShape(12.dp))
                        .padding(15.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (code.isEmpty()) {
                        Text(
                            "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX",
                            color = colors.faint, fontSize = 16.sp, fontFamily = FontFamily.Monospace,
                        )
                    }
                    inner()
                }
            },
        )
        Spacer(Modifier.height(8.dp))
        // The groups as they will be read back, so a slip in the middle is easy to spot.
        Text(
            if (code.isEmpty()) "${CODE_LENGTH} letters and numbers" else formatCodeForDisplay(code),
            color = colors.muted, fontSize = 12.sp, fontFamily = LocalBodyFontFamily.current,
            textAlign = TextAlign.Center,
        )
        if (problem != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                problem, color = colors.danger, fontSize = 12.5.sp, lineHeight = 18.sp,
                fontFamily = LocalBodyFontFamily.current, textAlign = TextAlign.Center,
            )
        }
    }
}

/** What went wrong with the last try, or null while there is nothing to say. */
internal fun problemFor(state: EnterCodeState): String? = when (state) {
    EnterCodeState.Editing, EnterCodeState.Connecting -> null
    is EnterCodeState.WrongCode ->
        "That code didn't work. ${state.triesLeft} ${if (state.triesLeft == 1) "try" else "tries"} left."
    EnterCodeState.NotFound -> "Nobody is showing that code right now. Check it with them and try again."
    EnterCodeState.Undelivered -> "That didn't reach them. Check your connection and try again."
    EnterCodeState.CalendarFull -> "Their calendar already has as many people as it can take."
}

/** The code field in one [state], as the previews show it. */
@Composable
internal fun CodeEntryPreview(code: String, state: EnterCodeState) {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Box(Modifier.background(LightSandColors.bg).padding(20.dp)) {
            CodeEntryFields(code = code, state = state, onCodeChange = {})
        }
    }
}
