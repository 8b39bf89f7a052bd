package com.ralrazo.feedback

/** The callbacks of the feedback form. */
class FeedbackFormActions(
    val onBack: () -> Unit,
    val onChooseHowLong: () -> Unit,
    val onChooseEvent: () -> Unit,
    val onWhatIsSent: () -> Unit,
    val onSend: () -> Unit,
)
