/*
 * Shows a screen where the user types a code to redeem, sees the grant they already hold and can
 * remove it. The stateful overload keeps three pieces of state: the held grant, the typed code and
 * a rejected flag. It hands them to the stateless overload together with callbacks that call
 * Grants and update that state. A redeem that returns null sets the rejected flag, and the next
 * edit clears it. The stateless overload reads colours and fonts from composition locals, so each
 * preview wraps it in a LightSandColors provider.
 */
package com.ralrazo.ui.screens.entitlements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.ui.tooling.preview.Preview

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.MONTH_NAMES
import com.ralrazo.entitlements.Grants
import com.ralrazo.entitlements.Tier
import com.ralrazo.tokens.Grant
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import com.ralrazo.ui.components.SettingsListSection

import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

/**
 * Lets the user redeem a code for a [Grant], and see and remove the one they already hold.
 */
@Composable
fun RedeemCodeScreen(onBack: () -> Unit) {
    // remember reads Grants.held() only once, when this composition starts; after that the screen
    // changes held itself on redeem and remove instead of reading Grants again.
    var held by remember { mutableStateOf(Grants.held()) }
    var code by remember { mutableStateOf("") }
    // Only a failed redeem sets this to true, and any edit to the field sets it back to false.
    var rejected by remember { mutableStateOf(false) }

    // Named arguments select the stateless overload below, which draws everything from its
    // parameters.
    RedeemCodeScreen(
        held = held,
        code = code,
        rejected = rejected,
        onCodeChange = { code = it; rejected = false },
        onRedeem = {
            val grant = Grants.redeem(code)
            if (grant == null) rejected = true else {
                // A successful redeem replaces whatever grant was shown before, so the section at
                // the top now shows the new tier and date.
                held = grant
                // Emptying the field makes code.isNotBlank() false, so the Redeem button is
                // disabled until the user types again.
                code = ""
            }
        },
        onRemove = {
            Grants.forget()
            held = null
        },
        onBack = onBack,
    )
}

/**
 * Holds no state of its own, so previews can render any combination of held, code and rejected
 * directly.
 */
@Composable
fun RedeemCodeScreen(
    held: Grant?,
    code: String,
    rejected: Boolean,
    onCodeChange: (String) -> Unit,
    onRedeem: () -> Unit,
    onRemove: () -> Unit,
    onBack: () -> Unit,
) {
    val cal = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current

    // The background comes before navigationBarsPadding so the colour also fills behind the
    // navigation bar. The scroll comes before the inner padding so that the padding scrolls along
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(cal.bg)
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 26.dp),
    ) {
        HelpScreenTopic("screen.redeem")
        ScreenHeadingWithHelp(
            modifier = Modifier.padding(bottom = 26.dp),
        ) {
            Text("Redeem A Code", color = cal.text, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = headerFont)
        }

        Spacer(Modifier.height(10.dp))
        Text(
            "A code gives you a Calendite plan that somebody has arranged for you, rather than one you buy. Paste it here and it takes effect straight away.",
            color = cal.muted, fontSize = 14.sp, fontFamily = bodyFont,
        )
        Spacer(Modifier.height(22.dp))

        // What the user already holds, if anything.
        if (held != null) {
            // Drawn only when a grant is held, and shows its tier name and expiry date.
            SettingsListSection {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = cal.accent,
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(held.tier.displayName, color = cal.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
                        // validUntil is a string. "2027-05-30" becomes day 30, MONTH_NAMES index 4
                        // (month 5 minus 1), and 2027. Any value that does not parse is shown
                        // exactly as it is stored.
                        Text(
                            "Yours until ${asReadableDate(held.validUntil)}",
                            color = cal.muted, fontSize = 12.sp, fontFamily = bodyFont,
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        // The label changes once a grant is held, because a successful redeem replaces that grant.
        Text(
            if (held == null) "YOUR CODE" else "REPLACE IT WITH ANOTHER",
            color = cal.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            fontFamily = bodyFont, letterSpacing = 1.4.sp,
        )
        Spacer(Modifier.height(8.dp))
        val shape = RoundedCornerShape(11.dp)
        // The border switches to the danger colour while rejected is true, which ties the field to
        // the error message below it.
        BasicTextField(
            value = code,
            onValueChange = onCodeChange,
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(cal.surface)
                .border(1.5.dp, if (rejected) cal.danger else cal.border, shape)
                .padding(horizontal = 14.dp, vertical = 13.dp),
            textStyle = TextStyle(color = cal.text, fontSize = 13.sp, fontFamily = bodyFont),
            cursorBrush = SolidColor(cal.accent),
        )

        // The message stays on screen until the next keystroke, since onCodeChange resets
        // rejected.
        if (rejected) {
            Spacer(Modifier.height(8.dp))
            Text(
                "That code is not one we recognise. Check it with whoever sent it to you.",
                color = cal.danger, fontSize = 13.sp, fontFamily = bodyFont,
            )
        }

        Spacer(Modifier.height(18.dp))
        // An empty field or one with only whitespace, such as "   ", leaves the button disabled,
        // so this button never calls onRedeem with a blank code.
        RedeemButton(label = "Redeem", enabled = code.isNotBlank(), onClick = onRedeem, bodyFont = bodyFont)

        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            Icon(imageVector = Icons.Filled.Info, contentDescription = null, modifier = Modifier.size(15.dp), tint = cal.faint)
            Text(
                "A code is checked on this device, so it works without an account and without signing in.",
                color = cal.muted, fontSize = 12.sp, fontFamily = bodyFont,
            )
        }

        Spacer(Modifier.height(28.dp))
        // The remove option appears only when a grant is held; onRemove also sets held to null,
        // which hides it again.
        if (held != null) {
            RedeemTextButton("Remove This Plan", onClick = onRemove, bodyFont = bodyFont)
            Spacer(Modifier.height(8.dp))
        }
        RedeemTextButton("Go Back", onClick = onBack, bodyFont = bodyFont)
    }
}

/** An ISO date as day, month name and year; the input itself if it does not parse. */
private fun asReadableDate(iso: String): String = runCatching {
    // LocalDate.parse throws on text that is not an ISO date. An index outside MONTH_NAMES also
    // throws. runCatching catches either case, and getOrDefault then returns the original string.
    val date = LocalDate.parse(iso)
    "${date.day} ${MONTH_NAMES[date.month.number - 1]} ${date.year}"
}.getOrDefault(iso)

/**
 * A disabled button gets no clickable modifier at all, so taps do nothing, and it uses muted
 * surface2 and faint colours instead of the accent colours.
 */
@Composable
private fun RedeemButton(label: String, enabled: Boolean, onClick: () -> Unit, bodyFont: FontFamily) {
    val cal = LocalCalendarColors.current
    val shape = RoundedCornerShape(11.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (enabled) cal.accent else cal.surface2)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(label, color = if (enabled) cal.bg else cal.faint, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
    }
}

/**
 * Always clickable; there is no enabled state, unlike RedeemButton.
 */
@Composable
private fun RedeemTextButton(label: String, onClick: () -> Unit, bodyFont: FontFamily) {
    val cal = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(label, color = cal.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
    }
}

// region Previews

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun RedeemCodeScreen_Empty_Preview() {
    // Only the colour local is supplied; the body and header fonts come from whatever defaults
    // those locals have.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        RedeemCodeScreen(
            held = null,
            code = "",
            rejected = false,
            onCodeChange = {},
            onRedeem = {},
            onRemove = {},
            onBack = {},
        )
    }
}

/**
 * Shows the held-grant row, the "REPLACE IT WITH ANOTHER" label and the remove option, with an
 * expiry date that parses.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun RedeemCodeScreen_Held_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        RedeemCodeScreen(
            held = Grant(
                id = "g_7c1e",
                tier = Tier.Os,
                seats = 1,
                validUntil = "2027-05-30",
            ),
            code = "",
            rejected = false,
            onCodeChange = {},
            onRedeem = {},
            onRemove = {},
            onBack = {},
        )
    }
}

/**
 * Shows the danger border and the error message. The Redeem button is still enabled because the
 * code is not blank.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun RedeemCodeScreen_Rejected_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        RedeemCodeScreen(
            held = null,
            code = "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX",
            rejected = true,
            onCodeChange = {},
            onRedeem = {},
            onRemove = {},
            onBack = {},
        )
    }
}

// endregion
