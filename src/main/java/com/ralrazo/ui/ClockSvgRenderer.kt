package com.ralrazo.ui

import kotlinx.datetime.LocalTime
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin

/**
 * Renders the Tabler 24×24 outline clock icon with the hands rotated to a given [LocalTime].
 *
 * The clock is redrawn minimally: the face circle plus two hands, hour and minute, each
 * pointing in its own direction from the center.
 */
class ClockSvgRenderer(
    private val size: Int = 24,
    private val center: Double = 12.0,
    private val clockRadius: Double = 9.0,
    private val hourHandLength: Double = 4.5,
    private val minuteHandLength: Double = 6.0,
) {
    fun render(time: LocalTime): String {
        // 13:00 and 1:00 share a position; 0 and 12 both point straight up.
        val h = time.hour % 12 // 12-hour face
        val m = time.minute
        val s = time.second
        // Clockwise from 12 o'clock in degrees: hour hand advances with minutes/seconds,
        // minute hand with seconds.
        val hourAngle = (h + m / 60.0 + s / 3600.0) * 30.0
        // Worked example: 3:30:00 gives hour 105° and minute 180°.
        val minuteAngle = (m + s / 60.0) * 6.0

        val hourTip = point(hourAngle, hourHandLength)
        val minuteTip = point(minuteAngle, minuteHandLength)
        val r = c(clockRadius)
        // The face is two half-arcs starting at the left edge; defaults give 12−9=3 and diameter
        // 18.
        val cl = c(center - clockRadius)
        val diameter = c(clockRadius * 2.0)
        // The viewBox stays 24×24, so size only scales the icon; coordinates are viewBox units.
        return """
            <svg xmlns="http://www.w3.org/2000/svg"
                 width="$size"
                 height="$size"
                 viewBox="0 0 24 24"
                 fill="none"
                 stroke="currentColor"
                 stroke-width="2"
                 stroke-linecap="round"
                 stroke-linejoin="round"
                 class="icon icon-tabler icon-tabler-clock">
                <path stroke="none" d="M0 0h24v24H0z" fill="none" />
                <path d="M${cl} ${center} a${r} ${r} 0 1 0 ${diameter} 0 a${r} ${r} 0 0 0 -${diameter} 0" />
                <path d="M${minuteTip.x} ${minuteTip.y} L${center} ${center} L${hourTip.x} ${hourTip.y}" />
            </svg>
        """.trimIndent()
    }

    /** Endpoint of a hand [length] units from the center, clockwise from 12 o'clock (Y down). */
    private fun point(angleDegrees: Double, length: Double): Point {
        val rad = angleDegrees * PI / 180.0
        // SVG Y grows downward, so y subtracts cos; at 90° the tip is (center+length, center).
        val x = center + length * sin(rad)
        val y = center - length * cos(rad)
        return Point(c(x), c(y))
    }

    /** Rounds to two decimals and drops a trailing ".0". */
    private fun c(v: Double): String {
        val rounded = round(v * 100) / 100.0
        // Also catches -0.0 from tiny negatives, which would otherwise print as "-0".
        if (rounded == 0.0) return "0"
        val text = rounded.toString()
        return if (text.endsWith(".0")) text.dropLast(2) else text
    }

    private data class Point(val x: String, val y: String)
}
