package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.OnYourCalendarStatus
import com.ralrazo.sharing.PartnerAnswer
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.asComposeColor
import kotlinx.datetime.LocalDate
import com.ralrazo.models.units.Month

/**
 * A partner's item, read-only: whose it is over its name, its day, times and repeat, the base it
 * is a variant of, and the viewer's answers for it on their own calendar (hide / show again,
 * decline / add back). Nothing here edits the item itself.
 *
 * @param onYourCalendarStatus Where the item stands on the viewer's calendar; null when unknown.
 * @param ownerLetsYouEdit Whether the owner lets the viewer edit it (said on the page).
 * @param onAnswerPartnerEvent Records the viewer's answer.
 * @param baseEvent The series this one is a variant of, opened by [onOpenEvent].
 * @param resolveRuleForMonth Unused here: a partner's dates are not edited from this page.
 */
@Composable
fun PartnerEventDetailView(
    event: EventSeries,
    occurrence: LocalDate,
    owner: EventOwner,
    ruleToNL: (rule: String, date: LocalDate) -> String?,
    onClose: () -> Unit,
    onYourCalendarStatus: OnYourCalendarStatus?,
    ownerLetsYouEdit: Boolean,
    onAnswerPartnerEvent: (PartnerAnswer) -> Unit,
    baseEvent: EventSeries? = null,
    onOpenEvent: (EventSeries) -> Unit = {},
    resolveRuleForMonth: ((rule: String, from: LocalDate, month: Month) -> Set<LocalDate>)? = null,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    val accent = asComposeColor(event.eventColour.colourForTheme(LocalCalendarThemeMode.current))
    Column(
        Modifier.fillMaxSize().background(colors.bg).verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(top = 18.dp, bottom = 32.dp),
    ) {
        Text(
            "Close",
            modifier = Modifier.clickable(role = Role.Button, onClick = onClose).padding(bottom = 12.dp),
            color = colors.accent,
            fontSize = 14.sp,
            fontFamily = font,
        )
        PartnerHeading(ownerName = owner.displayName, name = event.title, accent = accent)
        if (baseEvent != null) {
            Text(
                "A change to ${baseEvent.title}",
                modifier = Modifier.clickable(role = Role.Button) { onOpenEvent(baseEvent) }.padding(bottom = 8.dp),
                color = colors.accent,
                fontSize = 13.sp,
                fontFamily = font,
            )
        }
        Text(occurrence.toString(), color = colors.text, fontSize = 14.sp, fontFamily = font)
        Spacer(Modifier.height(4.dp))
        PartnerTimes(event, true)
        if (event.dslRule.isNotEmpty()) {
            ruleToNL(event.dslRule, occurrence)?.let {
                Text(it, color = colors.muted, fontSize = 13.sp, fontFamily = font, modifier = Modifier.padding(top = 4.dp))
            }
        }
        if (ownerLetsYouEdit) {
            Text(
                "${owner.displayName} lets you edit this ${eventKindLabel(event.kind)}.",
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = font,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        Spacer(Modifier.height(20.dp))
        val answers = partnerAnswersFor(onYourCalendarStatus)
        if (answers.isNotEmpty()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                answers.forEach { (label, answer) ->
                    Text(
                        label,
                        modifier = Modifier.clickable(role = Role.Button) { onAnswerPartnerEvent(answer) }.padding(vertical = 8.dp),
                        color = colors.accent,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = font,
                    )
                }
            }
        }
    }
}

/** The answers the viewer can give for a partner's item, by where it stands on their calendar. */
internal fun partnerAnswersFor(status: OnYourCalendarStatus?): List<Pair<String, PartnerAnswer>> = when (status) {
    OnYourCalendarStatus.OnIt -> listOf("Hide" to PartnerAnswer.Hide, "Decline" to PartnerAnswer.Decline)
    OnYourCalendarStatus.Hidden -> listOf("Show Again" to PartnerAnswer.ShowAgain)
    OnYourCalendarStatus.Declined -> listOf("Add Back" to PartnerAnswer.AddBack)
    OnYourCalendarStatus.NotPutThere, null -> emptyList()
}
