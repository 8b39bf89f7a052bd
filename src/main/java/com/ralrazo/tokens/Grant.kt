package com.ralrazo.tokens

import com.ralrazo.entitlements.Tier
import kotlinx.serialization.Serializable

/**
 * What a redeemed code gives: a plan of [tier] for [seats] people, valid through [validUntil]
 * (an ISO date, inclusive). [id] names the grant.
 */
@Serializable
data class Grant(
    val id: String,
    val tier: Tier,
    val seats: Int,
    val validUntil: String,
)
