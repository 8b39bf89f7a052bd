/*
 * Tests RuleLoopFinder, which follows selector clauses from a series through your own series to
 * find a loop back to it. Each link in a loop gives the series, its clause and the reference it
 * goes through. Other cases check that a changed series is used in place of its saved version,
 * that variants and inner series follow their parent, and that UnseenReferenceFinder reports
 * selectors only other people's series answer.
 */
package com.ralrazo.data

import com.ralrazo.models.EventTag
import com.example.cal.SelectorRef
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RuleLoopFinderTest {
    /**
     * Hike needs Gym, Gym needs Physio, and Physio needs Hike: a circle of three.
     */
    private val hike = series("Hike", "WE, !Event(Gym)")
    private val gym = series("Gym", "Mon, Wed, Sat, !Event(Physio)")
    private val physio = series("Physio", "Event(Hike)")

    @Test
    fun findsTheCircleInTheOrderTheRulesNeedEachOther() {
        val loop = RuleLoopFinder.loopThrough(hike, listOf(gym, physio))!!
        assertEquals(listOf("Hike", "Gym", "Physio"), loop.links.map { it.series.title })
        assertEquals(listOf("!Event(Gym)", "!Event(Physio)", "Event(Hike)"), loop.links.map { it.clause })
        // The last link closes the circle through Event(Hike).
        assertEquals(SelectorRef(SelectorRef.Kind.EVENT, "Hike"), loop.links.last().via)
        assertEquals(hike, loop.first)
    }

    @Test
    fun aRuleReachingItsOwnSeriesThroughATagIsALoopOfOne() {
        val fitness = EventTag(id = "fit", name = "Fitness")
        // Tag(Fitness) selects every series tagged Fitness, and this one is tagged Fitness itself.
        val run = series("Morning run", "Tag(Fitness)+P1Day", tags = listOf(fitness))
        val loop = RuleLoopFinder.loopThrough(run, emptyList())!!
        assertEquals(1, loop.links.size)
        assertEquals(SelectorRef(SelectorRef.Kind.TAG, "Fitness"), loop.links.single().via)
    }

    @Test
    fun noLoopWhenTheChainEndsOrLeavesYourCalendar() {
        // Without Physio, the chain from Gym goes nowhere.
        assertNull(RuleLoopFinder.loopThrough(hike, listOf(gym)))
        val theirPhysio = series("Physio", "Event(Hike)", owner = "sam")
        // A Physio owned by sam is not followed, so the circle is broken.
        assertNull(RuleLoopFinder.loopThrough(hike, listOf(gym, theirPhysio)))
        // Naming someone else's events outright is a read of their calendar, never a loop.
        assertNull(RuleLoopFinder.loopThrough(series("Hike", "Event(Hike@Sam)"), emptyList()))
    }

    @Test
    fun aSavedVersionDoesNotHideTheChangedRule() {
        val storedHike = series("Hike", "WE")
        // The saved Hike has no selector, so there is no loop. Passing the changed Hike with the
        // same id makes it count instead of the saved one, giving the loop of three.
        assertNull(RuleLoopFinder.loopThroughAny(listOf(storedHike), listOf(storedHike, gym, physio)))
        assertEquals(3, RuleLoopFinder.loopThroughAny(listOf(hike), listOf(storedHike, gym, physio))!!.links.size)
    }

    @Test
    fun followersComeAlongWithTheChangedSeries() {
        val variant = series("Hike variant", "Sat").apply { parentId = "hike" }
        val ofVariant = series("Hike inner", "Sun").apply { parentId = "hike variant" }
        // Variants and inner series whose parentId leads back to Hike, directly or through
        // another, come after it. Gym does not.
        val widened = RuleLoopFinder.withFollowers(listOf(hike), listOf(gym, variant, ofVariant))
        assertEquals(listOf("hike", "hike variant", "hike inner"), widened.map { it.id })
    }

    @Test
    fun referencesOnlyOthersCanSeeAreUnseen() {
        val theirs = series("Gym", "Mon", owner = "alice")
        val refs = UnseenReferenceFinder.unseenIn(listOf(hike), listOf(theirs))
        // Only Alice's Gym answers !Event(Gym), so that clause is reported along with the series
        // that answer it.
        assertEquals(listOf("!Event(Gym)"), refs.map { it.clause })
        assertEquals(listOf(theirs), refs.single().theirs)
        // Once one of your own events answers the selector, nothing is unseen.
        assertEquals(emptyList(), UnseenReferenceFinder.unseenIn(listOf(hike), listOf(theirs, gym)))
    }
}
