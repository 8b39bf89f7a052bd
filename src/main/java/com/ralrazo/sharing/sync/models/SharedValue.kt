package com.ralrazo.sharing.sync.models

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/** One value of a [SharedField], in the forms a record can carry. */
@Serializable
sealed class SharedValue {
    @Serializable
    data class Text(val value: String) : SharedValue()

    @Serializable
    data class Flag(val value: Boolean) : SharedValue()

    @Serializable
    data class Number(val value: Long) : SharedValue()

    @Serializable
    data class Texts(val values: List<String>) : SharedValue()

    /** The dates a feed title stands for. */
    @Serializable
    data class Dates(val days: List<LocalDate>) : SharedValue()

    @Serializable
    data class Alerts(val alerts: List<SharedAlert>) : SharedValue()
}
