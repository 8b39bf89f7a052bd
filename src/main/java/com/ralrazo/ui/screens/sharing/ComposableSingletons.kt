/*
 * Holds fixed composable lambdas that draw parts of the invite code and safety check sharing
 * screens with hard-coded sample inputs and do-nothing callbacks. Each property is built once,
 * when the object is first used, so every reference to a property yields the same lambda instance.
 * The invite code lambdas either pass a fixed code and countdown to InviteCodeScreenContent or
 * stack PairingCodeBlock on a sand-coloured background. The safety check lambdas differ only in
 * their SafetyCheckState, and the title lambdas wrap SharingTitle.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors

/**
 * Static [@Composable] lambda singletons for the invite code screen: the
 * title column, sample screen content, and the pairing-code block drawn on
 * the light and dark sand palettes.
 */
object ComposableSingletons {

    val titleLambda: @Composable @JvmSuppressWildcards
    () -> Unit = @Composable {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The column centres its children horizontally, so this spacer only adds 24 dp of
            // space above ScreenTitle.
            Spacer(Modifier.height(24.dp))
            ScreenTitle()
        }
    }

    val contentLambda: @Composable @JvmSuppressWildcards
    () -> Unit = @Composable {
        // Both content lambdas pass the same 582, so they draw the same countdown.
        val secondsUntilNewCode = 582
        // remember keeps one lambda instance across recompositions, so onCancel stays equal
        // between frames and does not force InviteCodeScreenContent to recompose.
        val onCancel: () -> Unit = remember { {} }

        InviteCodeScreenContent(
            code = "K7M4F2X94BQR1TZP9WVC3HND",
            secondsUntilNewCode = secondsUntilNewCode,
            onCancel = onCancel,
        )
    }

    /**
     * The body matches contentLambda exactly, but this is a separate lambda instance, so the two
     * never compare equal.
     */
    val contentLambdaSecond: @Composable @JvmSuppressWildcards
    () -> Unit = @Composable {
        val secondsUntilNewCode = 582
        val onCancel: () -> Unit = remember { {} }

        InviteCodeScreenContent(
            code = "K7M4F2X94BQR1TZP9WVC3HND",
            secondsUntilNewCode = secondsUntilNewCode,
            onCancel = onCancel,
        )
    }

    val lightSandLambda: @Composable @JvmSuppressWildcards
    () -> Unit = @Composable {
        // The background is applied before the padding, so the sand colour also fills the 20 dp
        // padding band. With the two swapped, that band would be left unpainted.
        Column(
            modifier = Modifier
                .background(lightSandColors.bg)
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // NewCodeMarker appears only in the light variant. The dark variant starts straight
            // with the code block.
            NewCodeMarker()
            Spacer(
                Modifier
                    .height(10.dp)
            )
            PairingCodeBlock("K7M4F2X94BQR1TZP9WVC3HND")
            Spacer(Modifier.height(12.dp))
            ColourKeyHint()
        }
    }

    val darkSandLambda: @Composable @JvmSuppressWildcards
    () -> Unit = @Composable {
        // This is the same layout as lightSandLambda apart from the background colour and the
        // missing marker and its 10 dp spacer.
        Column(
            modifier = Modifier
                .background(darkSandColors.bg)
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PairingCodeBlock("K7M4F2X94BQR1TZP9WVC3HND")
            Spacer(Modifier.height(12.dp))
            ColourKeyHint()
        }
    }

    // Shared composable lambdas for the safety check screen: titles and sample screen content.
    val safetyCheckContentComparing: @Composable () -> Unit =
        @Composable {
            // Each remember call has its own slot, identified by its position in the composition.
            // That gives four separate no-op callbacks, each kept stable across recompositions.
            SafetyCheckScreenContent(
                safetyNumbers = "418 902",
                state = SafetyCheckState.Comparing,
                onMatch = remember { {} },
                onMismatch = remember { {} },
                onStartAgain = remember { {} },
                onBackToNumbers = remember { {} },
            )
        }

    val safetyCheckContentComparingAlt: @Composable () -> Unit =
        @Composable {
            // The arguments are named, so the changed order produces the same call as
            // safetyCheckContentComparing.
            SafetyCheckScreenContent(
                state = SafetyCheckState.Comparing,
                safetyNumbers = "418 902",
                onMatch = remember { {} },
                onMismatch = remember { {} },
                onStartAgain = remember { {} },
                onBackToNumbers = remember { {} },
            )
        }

    val safetyCheckContentConfirming: @Composable () -> Unit =
        @Composable {
            // Only the state changes here, to ConfirmingMismatch. The numbers and callbacks match
            // the comparing variants.
            SafetyCheckScreenContent(
                state = SafetyCheckState.ConfirmingMismatch,
                safetyNumbers = "418 902",
                onMatch = remember { {} },
                onMismatch = remember { {} },
                onStartAgain = remember { {} },
                onBackToNumbers = remember { {} },
            )
        }

    val sharingTitleCheckTheseMatch: @Composable () -> Unit =
        @Composable {
            // The text is fixed, so every use of this lambda shows the same title.
            SharingTitle(
                text = "Check These Match",
            )
        }

    val sharingTitleTryAgain: @Composable () -> Unit =
        @Composable {
            SharingTitle(
                text = "Try Again?",
            )
        }
}
