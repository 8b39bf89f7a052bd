/*
 * Shows or hides a block of content with animation. When visible becomes true, the block grows
 * downward from its top edge and fades in. When it becomes false, the block shrinks back toward
 * its top edge and fades out.
 */
package com.ralrazo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Animated collapsible section — slides in/out with a smooth vertical
 * expand/shrink animation paired with a 200ms fade.
 */
@Composable
fun CollapsibleField(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The fade lasts 200 ms and the resize lasts 300 ms, so content is fully opaque before its
    // height finishes growing and gone before it has fully collapsed. After the exit ends,
    // AnimatedVisibility drops the content from composition.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = expandVertically(
            animationSpec = tween(300),
            expandFrom = Alignment.Top,
        ) + fadeIn(animationSpec = tween(200)),
        exit = shrinkVertically(
            animationSpec = tween(300),
            shrinkTowards = Alignment.Top,
        ) + fadeOut(animationSpec = tween(200)),
    ) {
        // Children are stacked with 24 dp between them, and content runs in ColumnScope so it can
        // use Column-only modifiers.
        Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
            content()
        }
    }
}
