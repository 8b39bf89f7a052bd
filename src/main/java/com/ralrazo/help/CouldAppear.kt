package com.ralrazo.help

/** An optional part of an event card, shown as a sample. [where] says where
 *  it sits, [what] what it means, and [beside] names the card parts it sits
 *  next to. Tokens in [what] use ** / _ like the explanations. */
data class CouldAppear(
    val sample: CouldAppearSample,
    val where: String,      // "beside the name." etc.
    val what: String,
    val beside: List<String>, // what it sits next to
    val before: Boolean = false,
)
