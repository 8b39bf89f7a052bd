/*
 * Holds two composable lambdas, each stored once as an object field, that lay out a padded,
 * top-start Column and render ConnectAccountsBlock with preview account state, preview tags and a
 * tag factory. The two differ only in the Boolean passed to previewAccountsState.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour

/**
 * Hoisted composable lambdas rendering [ConnectAccountsBlock] previews with fixture account state.
 */
internal object ComposableSingletonsConnectAccountsBlock {
    /**
     * Built once when the object initializes, so every use shares one lambda instance.
     */
    val previewAccountsFalse =
        @Composable {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val accounts = previewAccountsState(false)
                // The remembered factory stays the same instance across recompositions and passes
                // name as both first arguments of EventTag.fixed.
                ConnectAccountsBlock(
                    accounts,
                    previewTags(),
                    remember { { name: String, colour: Colour -> EventTag.fixed(name, name, colour) } },
                )
            }
        }

    val previewAccountsTrue =
        @Composable {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Same layout and arguments as previewAccountsFalse except this Boolean.
                val accounts = previewAccountsState(true)
                ConnectAccountsBlock(
                    accounts,
                    previewTags(),
                    remember { { name: String, colour: Colour -> EventTag.fixed(name, name, colour) } },
                )
            }
        }
}
