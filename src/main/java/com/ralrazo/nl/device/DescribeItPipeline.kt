package com.ralrazo.nl.device

import com.ralrazo.dates.DateOrder

/**
 * The when is exhaustive, so a new DateOrder value needs a branch here. UNKNOWN falls back to
 * "UK".
 */
fun describeItLocale(order: DateOrder): String = when (order) {
    DateOrder.MDY, DateOrder.YMD -> "US"
    DateOrder.DMY, DateOrder.UNKNOWN -> "UK"
}
