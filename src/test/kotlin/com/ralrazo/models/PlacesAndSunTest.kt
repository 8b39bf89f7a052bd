/*
 * Checks the sun's elevation and sunlight percentage for a place and moment, and the centre point
 * taken from loaded time-zone boundaries. It also checks how a place picked from a search becomes
 * a Location: its layer, its numeric id, blank fields and its coordinates. Last, it checks that a
 * Location round-trips through LocationCodec, including a plain name stored as bare text.
 */
package com.ralrazo.models

import com.ralrazo.data.location.GeoLayer
import com.ralrazo.data.location.GeoPlace
import com.ralrazo.data.location.Location
import com.ralrazo.data.location.LocationCodec
import com.ralrazo.data.location.LocationLayer
import kotlinx.datetime.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant

class PlacesAndSunTest {
    private val utc = ZoneSpec.Iana(TimeZone.UTC)

    @Test
    fun theSunStandsHighAtNoonAndBelowTheHorizonAtMidnight() {
        // At the equator and prime meridian, near the March equinox and around solar noon, the sun
        // is close to overhead.
        val noon = sunElevationDegrees(0.0, 0.0, Instant.parse("2026-03-20T12:07:00Z"), utc)
        assertTrue(noon > 88, "elevation $noon")
        // At London's latitude the sun is still below the horizon at midnight, even at midsummer.
        val midnight = sunElevationDegrees(51.5, 0.0, Instant.parse("2026-06-21T00:00:00Z"), utc)
        assertTrue(midnight < 0, "elevation $midnight")
        // London's midsummer noon: 90 - 51.5 + 23.4 degrees.
        val londonNoon = sunElevationDegrees(51.5, 0.0, Instant.parse("2026-06-21T12:02:00Z"), utc)
        // The expected 61.9 degrees is checked to within half a degree.
        assertEquals(61.9, londonNoon, 0.5)
        // Sunlight is reported as 100 at that noon and 0 at midnight.
        assertEquals(100.0, sunlightPercentage(51.5, 0.0, Instant.parse("2026-06-21T12:02:00Z"), utc))
        assertEquals(0.0, sunlightPercentage(51.5, 0.0, Instant.parse("2026-06-21T00:00:00Z"), utc))
    }

    @Test
    fun zoneBoundariesGiveTheMiddleOfTheLargestArea() {
        // The zone is a MultiPolygon made of a 4-by-4 square and a small triangle. A second
        // feature has no tzid and an empty polygon, so it has no zone name to be found by.
        TimeZoneBoundaries.load(
            """{"type":"FeatureCollection","features":[
              {"type":"Feature","properties":{"tzid":"Test/Square"},
               "geometry":{"type":"MultiPolygon","coordinates":[
                 [[[10,40],[14,40],[14,44],[10,44]]],
                 [[[0,0],[1,0],[1,1]]]]}},
              {"type":"Feature","properties":{},"geometry":{"type":"Polygon","coordinates":[]}}]}"""
        )
        // The middle of the square is (10+14)/2 = 12 and (40+44)/2 = 42, given in GeoJSON's
        // longitude-then-latitude order; the smaller triangle does not affect it.
        assertEquals(listOf(12.0, 42.0), TimeZoneBoundaries.middleOf("Test/Square"))
        assertNull(TimeZoneBoundaries.middleOf("Test/Missing"))
    }

    @Test
    fun aPlaceFromASearchKeepsItsPointAndRoundTripsThroughStorage() {
        val place = GeoPlace("relation/42", "IIT", "Institute, Chennai", 12.99, 80.23, GeoLayer.Institution)
        // The floor is blank, and it reads back as null below.
        val location = Location.Geo(place, room = "205", floor = " ")
        // An Institution search result sits in the VENUE layer.
        assertEquals(LocationLayer.VENUE, location.layer)
        // The numeric id is the part after the slash in "relation/42".
        assertEquals(42L, location.osmId)
        assertNull(location.floor)
        assertEquals(12.99, location.geo?.latitude)
        assertEquals(location, LocationCodec.decode(LocationCodec.encode(location)))
        // Text that is not in the encoded form decodes to a Location holding just that name.
        assertEquals(Location("Coffee chat"), LocationCodec.decode("Coffee chat"))
        assertNull(Location("Coffee chat").geo)
    }
}
