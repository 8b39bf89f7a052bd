package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.repeat
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.dsl.SegmentStatus
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.components.deleteAmber
import org.jetbrains.compose.resources.painterResource

@Composable
private fun SegmentActions(
    item: ListedSegment,
    onStop: () -> Unit,
    onResume: () -> Unit,
    onRemove: () -> Unit,
    stopFrom: String? = null,
) {
    val c = LocalCalendarColors.current
    val mono = LocalMonoFontFamily.current
    // Ended segments offer Resume, in-effect non-fixed ones offer Stop;
    // Remove is always shown.
    Column(
        modifier = Modifier.padding(start = 27.dp, bottom = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The segment's clause is shown above the action row in the faint mono style.
        Text(
            item.segment.clause,
            color = c.faint,
            fontFamily = mono,
            fontSize = 10.5.sp,
        )
        Row(
            modifier = Modifier.padding(top = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The when has no else branch, so fixed in-effect segments and any other status add no
            // tile here, and the row then holds only Remove.
            when {
                item.status == SegmentStatus.Ended ->
                    ActionTile(
                        "Resume", painterResource(Res.drawable.repeat), true, c.accent,
                        onResume,
                        modifier = Modifier.helpTopic("page.rule-resume"),
                    )
                // A null stopFrom falls back to the subtitle "From this instance"; callers pass
                // their own text to override it.
                item.status == SegmentStatus.InEffect && !item.segment.isFixed ->
                    ActionTile(
                        "Stop", rememberVectorPainter(Icons.Outlined.StopCircle), true, c.accent,
                        onStop,
                        subtitle = stopFrom ?: "From this instance",
                        modifier = Modifier.helpTopic("page.rule-stop"),
                    )
            }
            // Remove sits outside the when, so it always comes last in the row, after Resume or
            // Stop when either is shown, and uses deleteAmber instead of the accent colour.
            ActionTile(
                "Remove", rememberVectorPainter(Icons.Outlined.Delete), false, deleteAmber,
                onRemove,
                subtitle = "From all instances",
                modifier = Modifier.helpTopic("page.rule-remove"),
            )
        }
    }
}
