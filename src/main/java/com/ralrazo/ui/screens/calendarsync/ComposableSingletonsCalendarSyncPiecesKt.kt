/*
 * Holds two fixed composable lambdas that lay out a calendar-sync accounts section with sample
 * content. googleConnectRow draws one provider row: a mark, a title with a sign-in hint, and a
 * connect button. accountsSectionPreview stacks a section label, a card wrapping that row, a value
 * field, a hint and an empty-state message in a padded column. Neither keeps state of its own, and
 * their click handlers are remembered no-op lambdas.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_right

import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.lightSandColors

object ComposableSingletonsCalendarSyncPiecesKt {
    /**
     * Typed as a ColumnScope extension so it can be handed straight to SyncCard as its content, as
     * accountsSectionPreview does.
     */
    internal val googleConnectRow: @Composable ColumnScope.() -> Unit = @Composable {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProviderMark(CalendarProvider.Google)
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width is left after the mark, the 12 dp
            // spacer and the button, so a long hint wraps instead of pushing the button out of the
            // row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = "Google",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = CalendarProvider.Google.signInHint(),
                    color = lightSandColors.muted,
                    fontSize = 12.5.sp,
                )
            }
            // remember keeps the same empty lambda across recompositions, so the button receives
            // an unchanged click handler each time.
            ConnectButton("Connect", remember { {} })
        }
    }

    internal val accountsSectionPreview: @Composable () -> Unit = @Composable {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            SyncSectionLabel("Accounts")
            // Reuses googleConnectRow instead of repeating its layout, so the card shows exactly
            // that row.
            SyncCard(content = googleConnectRow)
            SyncValueField(Res.drawable.chevron_right, "3 of 5 coming in · 2 tagged", remember { {} })
            SyncHint("Either way, events already in Google come into Calendite.")
            Spacer(modifier = Modifier.height(4.dp))
            SyncEmptyState("Nothing connected yet. Add an account to pull its events into your calendar.")
        }
    }
}
