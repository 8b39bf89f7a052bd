package com.ralrazo.sharing.sync.models

import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One value of a [SharedField], in the forms a record can carry, each under a short name in the lanes. */
@Serializable
sealed class SharedValue {
    @Serializable
    @SerialName("text")
    data class Text(val value: String) : SharedValue()

    @Serializable
    @SerialName("flag")
    data class Flag(val value: Boolean) : SharedValue()

    @Serializable
    @SerialName("number")
    data class Number(val value: Long) : SharedValue()

    @Serializable
    @SerialName("texts")
    data class Texts(val values: List<String>) : SharedValue()

    /** The dates a feed title stands for. */
    @Serializable
    @SerialName("dates")
    data class Dates(val days: List<LocalDate>) : SharedValue()

    @Serializable
    @SerialName("alerts")
    data class Alerts(val alerts: List<SharedAlert>) : SharedValue()
}
