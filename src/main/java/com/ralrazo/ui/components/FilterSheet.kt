package com.ralrazo.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.dp
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour

/** Spacing between chips in the tag row, in dp. */
internal val TagChipGapDp = 8.dp
/** Three quarters of [TagChipGapDp], halved. */
private val TagChipHorizontalPaddingDp = TagChipGapDp * 0.75f / 2

/** Tween used by the sliding member-pill animation. */
private val MemberSlideSpec = tween<Float>(420, easing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f))

/** Maximum number of segments in the member pill. */
private const val MaxPillSegments = 3

/** Display label used for the "no member" ("You") choice in the member pill. */
const val YouLabel = "You"

/**
 * Preset list of personal tags.
 */
private val YourTags = listOf(
    EventTag("y-work", "Work", Colour(180, 83, 9), Colour(180, 83, 9)),
    EventTag("y-pers", "Personal", Colour(56, 142, 60), Colour(56, 142, 60)),
    EventTag("y-fit", "Fitness", Colour(0, 105, 92), Colour(0, 105, 92)),
    EventTag("y-fam", "Family", Colour(123, 31, 162), Colour(123, 31, 162))
)

/**
 * Tag ids carry a per-member prefix, so "Work" here stays distinct from y-work and o-work.
 */
private val Wife = PartnerTags(
    EventOwner("m-wife", "Wife"),
    listOf(
        EventTag("w-work", "Work", Colour(21, 101, 192), Colour(21, 101, 192)),
        EventTag("w-health", "Health", Colour(173, 20, 87), Colour(173, 20, 87)),
        EventTag("w-pers", "Personal", Colour(106, 27, 154), Colour(106, 27, 154))
    )
)

private val SmallChild = PartnerTags(
    EventOwner("m-small", "Small Child"),
    listOf(
        EventTag("s-sport", "Sport", Colour(46, 125, 50), Colour(46, 125, 50)),
        EventTag("s-school", "School", Colour(230, 81, 0), Colour(230, 81, 0))
    )
)

/**
 * o-work keeps this list's Work tag apart from w-work and y-work.
 */
private val OlderChild = PartnerTags(
    EventOwner("m-older", "Older Child"),
    listOf(
        EventTag("o-music", "Music", Colour(216, 67, 21), Colour(216, 67, 21)),
        EventTag("o-work", "Work", Colour(2, 119, 189), Colour(2, 119, 189)),
        EventTag("o-uni", "Uni", Colour(69, 39, 160), Colour(69, 39, 160))
    )
)

/** Pill position of the partner matching [ownerId] (1-based), or 0 (You) when not found or null. */
fun memberIndexOf(ownerId: String?, partners: List<PartnerTags>): Int {
    // A null owner always maps to the You segment.
    if (ownerId == null) return 0
    // With duplicate member ids, the first partner in list order wins.
    val idx = partners.indexOfFirst { it.owner.memberId == ownerId }
    // Position 0 is reserved for You, so partners start at 1. For example, with partners [Wife,
    // SmallChild], "m-small" gives index 1 and position 2, and ownerIdAt(2, ...) returns it. An
    // unknown id falls back to You.
    return if (idx >= 0) idx + 1 else 0
}

/** The member id of the partner at pill position [index] (1-based; 0 = You = null), or null. */
fun ownerIdAt(index: Int, partners: List<PartnerTags>): String? =
    if (index == 0) null else partners.getOrNull(index - 1)?.owner?.memberId
