package com.example.cal

/** A place on Earth, in degrees (north and east positive), for rules that follow the sun. */
data class GeoPoint(val latitude: Double, val longitude: Double)
