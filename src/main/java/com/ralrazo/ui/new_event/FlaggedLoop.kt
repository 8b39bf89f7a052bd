package com.ralrazo.ui.new_event

import com.ralrazo.data.RuleLoop

/** A loop paired with its key and its moment. */
internal data class FlaggedLoop(
    val loop: RuleLoop,
    val key: Triple<String, String, List<String>>,
    val moment: LoopMoment,
)
