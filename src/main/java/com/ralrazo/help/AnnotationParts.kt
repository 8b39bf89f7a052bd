package com.ralrazo.help

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * The registry of on-screen parts the tour can point at: their bounds, and
 * which parts each card owner shows.
 */
@Stable
class AnnotationParts {
  companion object {
    const val CARD = "card"
    const val VIEWPORT = "viewport"
  }

  /**
   * Keyed by PartKey, so the same id under different owners has separate bounds.
   */
  private val bounds = HashMap<PartKey, Rect>()
  private val shown = HashMap<Any, Set<String>>()

  /** Bumped whenever a part's bounds change while [live]. */
  internal var version by mutableIntStateOf(0)
    private set

  /** Whether bounds changes bump [version]. */
  internal var live = false

  internal fun put(key: PartKey, rect: Rect, shows: Set<String>?) {
    // The owner's shows set is kept even when the bounds are unchanged, and a null set leaves the
    // previous one.
    key.owner?.let { if (shows != null) shown[it] = shows }
    // Equal bounds return early, so an unchanged rect never bumps version.
    if (bounds[key] == rect) return
    bounds[key] = rect
    // Outside live reporting, bounds changes don't bump the version.
    if (live) version++
  }

  internal fun remove(key: PartKey) {
    if (bounds.remove(key) != null && live) version++
    // Only removing an owner's card forgets what it shows; removing its other parts leaves that
    // set.
    if (key.id == CARD) key.owner?.let(shown::remove)
  }

  internal operator fun get(key: PartKey): Rect? = bounds[key]

  /** Every measured card with its owner, bounds and how many parts it shows. */
  fun cards(): List<CardCandidate> =
    bounds.mapNotNull { (key, rect) ->
      key.owner?.takeIf { key.id == CARD }?.let { owner ->
        CardCandidate(owner, rect, shown[owner]?.size ?: 0)
      }
    }

  /** Which parts this owner shows; empty when none are known. */
  fun shows(owner: Any?): Set<String> = owner?.let(shown::get) ?: emptySet()
}
