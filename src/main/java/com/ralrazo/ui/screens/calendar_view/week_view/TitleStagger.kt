package com.ralrazo.ui.screens.calendar_view.week_view

import kotlin.math.max
import kotlin.math.min

fun staggerTitles(spans: List<TitleSpan>): List<TitleSlot> {
  val result = arrayOfNulls<TitleSlot>(spans.size)
  // The sort is stable, so titles with equal starts keep their input order within a run.
  val order = spans.indices.sortedBy { spans[it].start }

  var run = mutableListOf<Int>()
  var runEnd = Float.NEGATIVE_INFINITY

  fun stepDown(run: List<Int>) {
    // Levels follow start order: spans 0–10, 5–12, 12–20 get slots (0,2), (1,2) and (0,1).
    for ((level, original) in run.withIndex())
      result[original] = TitleSlot(level, run.size)
  }

  for (original in order) {
    // A start exactly at runEnd only touches the run, so it opens a new one.
    if (run.isNotEmpty() && spans[original].start >= runEnd) {
      stepDown(run)
      run = mutableListOf()
    }
    run.add(original)
    runEnd = max(runEnd, spans[original].end)
  }
  if (run.isNotEmpty()) stepDown(run)

  // Every index lands in exactly one run, so no entry stays null; empty input gives an empty list.
  return result.map { it!! }
}

// Whether two title spans overlap horizontally.
private fun titleAcross(a: TitleSpan, b: TitleSpan): Boolean =
  a.start < b.end && b.start < a.end

// Whether two vertical ranges overlap.
private fun titleDown(aTop: Float, aBottom: Float, bTop: Float, bBottom: Float): Boolean =
  aTop < bBottom && bTop < aBottom

// Where a label sits: its stair slot if it has one, else its own top and bottom.
private fun rangeOf(
  slots: Map<Int, TitleSlot>,
  titles: List<RowTitle>,
  stairLine: Float,
  stairRoom: Float,
  stairTop: Float,
  i: Int,
): Pair<Float, Float> = slots[i]?.let { slot ->
  val step = min(stairLine, stairRoom / slot.count)
  val top = stairTop + step * slot.index
  top to stairTop + step * (slot.index + 1)
} ?: (titles[i].top to titles[i].bottom)

// Places every label. Non-reminder labels that collide with another one are
// staggered onto the stair; each reminder that collides with a placed label
// takes the first free stair line. When no line is free, or the room holds
// fewer than two lines, all titles fall back to a plain stagger.
fun placeTitles(
  titles: List<RowTitle>,
  stairTop: Float,
  stairLine: Float,
  stairRoom: Float,
): Map<Int, TitleSlot> {
  val slots = mutableMapOf<Int, TitleSlot>()
  val labels = titles.indices.filter { !titles[it].isReminder }

  // The labels that overlap another label both across and down.
  val movers = labels.filter { i ->
    labels.any { j ->
      j != i && titleAcross(titles[i].span, titles[j].span) &&
        titleDown(titles[i].top, titles[i].bottom, titles[j].top, titles[j].bottom)
    }
  }
  staggerTitles(movers.map { titles[it].span }).forEachIndexed { k, slot ->
    slots[movers[k]] = slot
  }

  // The ranges already occupied by the non-reminder labels.
  val capacity = (stairRoom / stairLine).toInt()
  val taken = labels.map { i ->
    val (top, bottom) = rangeOf(slots, titles, stairLine, stairRoom, stairTop, i)
    Triple(titles[i].span, top, bottom)
  }.toMutableList()

  for (r in titles.indices.filter { titles[it].isReminder }) {
    val reminder = titles[r]
    val blocked = taken.any { (span, top, bottom) ->
      titleAcross(reminder.span, span) && titleDown(reminder.top, reminder.bottom, top, bottom)
    }
    if (!blocked) {
      // An unblocked reminder keeps its own range but still blocks later ones.
      taken.add(Triple(reminder.span, reminder.top, reminder.bottom))
      continue
    }
    // The first stair line no placed label blocks.
    val step = (0 until capacity).firstOrNull { k ->
      val top = stairTop + stairLine * k
      taken.none { (span, t, b) ->
        titleAcross(reminder.span, span) && titleDown(top, top + stairLine, t, b)
      }
    }
    // No free line, or room for fewer than two: stagger every title instead.
    if (step == null || capacity < 2) {
      // Slots for every title, reminders included, replace all earlier placements.
      return staggerTitles(titles.map { it.span }).withIndex().associate { it.index to it.value }
    }
    slots[r] = TitleSlot(step, capacity)
    taken.add(Triple(reminder.span, stairTop + stairLine * step, stairTop + stairLine * (step + 1)))
  }
  return slots
}
