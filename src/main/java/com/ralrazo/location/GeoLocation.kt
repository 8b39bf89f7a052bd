package com.ralrazo.location

/** A point on the earth in degrees: north of the equator and east of Greenwich are positive. */
data class GeoLocation(val latitude: Double, val longitude: Double)
