package com.ralrazo.ui.screens.invite

/** Callbacks for actions on a hosted place; each one does nothing by default. */
class PlaceActions(
    val onShare: (Int) -> Unit = {},
    val onCopy: (Int) -> Unit = {},
    val onTellOrganiser: (Int) -> Unit = {},
    val onSendToSomeoneElse: (Int) -> Unit = {},
    val onTellAutomatically: (Boolean) -> Unit = {},
)
