/*
 * Turns a LocalTime into the markup of an SVG clock icon. render works out an angle for each hand,
 * pointAt turns an angle and a hand length into an end point measured from center, and toSvgNumber
 * formats each derived coordinate before it is put into the template. The preview composable shows
 * the string produced for 9:00 as plain text.
 */
package com.ralrazo.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.ui.tooling.preview.Preview
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin

/**
 * Renders an analog clock face in the Tabler clock outline style as an SVG
 * string, with the hour and minute hands positioned for a given time.
 */
class ClockSvgRenderer(
    private val size: Int = 24,
    private val center: Double = 12.0,
    private val clockRadius: Double = 9.0,
    private val hourHandLength: Double = 4.5,
    private val minuteHandLength: Double = 6.0,
) {

    fun render(time: LocalTime): String {
        // Taking the hour modulo 12 maps hours 12 to 23 onto 0 to 11, so 15:00 and 3:00 place the
        // hour hand at the same angle.
        val hour = time.hour % 12
        val minute = time.minute
        val second = time.second

        // Each hour is 30 degrees, and minutes and seconds move the hand between hour marks; for
        // example, 9:30:00 gives (9 + 0.5) * 30 = 285 degrees.
        val hourAngle = (hour + minute / 60.0 + second / 3600.0) * 30.0
        // Each minute is 6 degrees, and seconds move the hand between marks; for example, 15
        // minutes 30 seconds gives 15.5 * 6 = 93 degrees.
        val minuteAngle = (minute + second / 60.0) * 6.0

        val hourEnd = pointAt(hourAngle, hourHandLength)
        val minuteEnd = pointAt(minuteAngle, minuteHandLength)

        val radius = clockRadius
        // The circle is drawn as two semicircular arcs. They start at the leftmost point (x 3 with
        // the defaults), go 2r (18) to the right, and then come back.
        val left = toSvgNumber(center - radius)
        val r = toSvgNumber(radius)
        val twoR = toSvgNumber(radius * 2)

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
                <path d="M$left $center a$r $r 0 1 0 $twoR 0 a$r $r 0 0 0 -$twoR 0" />
                <path d="M${minuteEnd.x} ${minuteEnd.y} L$center $center L${hourEnd.x} ${hourEnd.y}" />
            </svg>
        """.trimIndent()
    }

    private fun pointAt(angleDegrees: Double, length: Double): Point {
        val radians = angleDegrees * PI / 180.0
        // Zero degrees points up and angles grow clockwise. Sine drives x, and cosine is
        // subtracted from y because SVG y grows downward; for example, 90 degrees with length 6
        // gives (18, 12).
        val x = center + length * sin(radians)
        val y = center - length * cos(radians)
        return Point(toSvgNumber(x), toSvgNumber(y))
    }

    // Rounds to two decimals and drops a trailing ".0".
    private fun toSvgNumber(value: Double): String {
        // For example, 17.19615 becomes 1719.615, which rounds to 1720 and then divides back to
        // 17.2, while 18.0 is printed as "18".
        val rounded = round(value * 100) / 100
        // A result of -0.0 compares equal to 0.0, so it is printed as "0" rather than "-0".
        return if (rounded == 0.0) "0" else rounded.toString().removeSuffix(".0")
    }

    data class Point(val x: String, val y: String)
}

/** Preview showing the SVG produced for 9:00 as text. */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun ClockSvgRenderer_Preview() {
    val renderer = ClockSvgRenderer()
    // At 9:00 the hour hand sits at 270 degrees and ends at (7.5, 12), and the minute hand sits at
    // 0 degrees and ends at (12, 6).
    val svg = renderer.render(LocalTime(9, 0))
    Text(svg)
}
