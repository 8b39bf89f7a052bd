package com.ralrazo.entitlements

/** What [tier] allows. */
class Entitlements(private val tier: Tier) {

    /** The tier these entitlements are for. */
    fun tier(): Tier = tier

    /** Whether [feature] is unlocked: the tier is at or above the feature's minimum. */
    fun allows(feature: Feature): Boolean = tier.includes(feature.minimumTier)

    companion object {
        /** The entitlements of this install, from [EntitlementsConfiguration.currentTier]. */
        fun installed(): Entitlements = Entitlements(EntitlementsConfiguration.currentTier())
    }
}

/** Where the installed tier comes from; the app points it at its held tier at start. */
object EntitlementsConfiguration {
    /** The tier of this install; Free until the app sets it. */
    var currentTier: () -> Tier = { Tier.Free }
}
