package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Shared composable lambdas for the safety check screen: titles and sample screen content.
internal object ComposableSingletons {
    /**
     * Held in an object, so each lambda is created once and shared by every caller.
     */
    val safetyCheckContentComparing: @Composable () -> Unit =
        @Composable {
            // Each remember keeps one no-op lambda per call site across recompositions, so these
            // callbacks stay the same instance between frames.
            SafetyCheckScreenContent(
                verificationCode = "418 902",
                state = SafetyCheckState.Comparing,
                onBack = remember { {} },
                onMismatchPressed = remember { {} },
                onConfirmMismatch = remember { {} },
                onBackToComparing = remember { {} },
            )
        }

    /**
     * Same call as safetyCheckContentComparing; with named arguments, swapping state and
     * verificationCode changes nothing.
     */
    val safetyCheckContentComparingAlt: @Composable () -> Unit =
        @Composable {
            SafetyCheckScreenContent(
                state = SafetyCheckState.Comparing,
                verificationCode = "418 902",
                onBack = remember { {} },
                onMismatchPressed = remember { {} },
                onConfirmMismatch = remember { {} },
                onBackToComparing = remember { {} },
            )
        }

    val safetyCheckContentConfirming: @Composable () -> Unit =
        @Composable {
            // All four callbacks do nothing, so this sample never leaves ConfirmingMismatch.
            SafetyCheckScreenContent(
                state = SafetyCheckState.ConfirmingMismatch,
                verificationCode = "418 902",
                onBack = remember { {} },
                onMismatchPressed = remember { {} },
                onConfirmMismatch = remember { {} },
                onBackToComparing = remember { {} },
            )
        }

    val sharingTitleCheckTheseMatch: @Composable () -> Unit =
        @Composable {
            SharingTitle(
                value = "Check These Match",
            )
        }

    val sharingTitleTryAgain: @Composable () -> Unit =
        @Composable {
            SharingTitle(
                value = "Try Again?",
            )
        }
}
