package com.ralrazo.colour.neural

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class NeuralColourModel(
    private val k: Int,
    private val index: WordIndex,
) {
    /** One picked option: colour index [i], its [kind], and the shade name for shade options. */
    private class O(val i: Int, val kind: Option.Kind, val shade: String? = null)

    /** Simple ΔE between colours i and j of the flat Oklab array [c]. */
    private fun optionsDist(c: FloatArray, i: Int, j: Int): Double {
        var s = 0.0
        for (d in 0 until 3) {
            val x = (c[3 * i + d] - c[3 * j + d]).toDouble()
            s += x * x
        }
        return sqrt(s)
    }

    /** True when colour [i] is at least [de] away from every option picked so far. */
    private fun optionsFar(out: List<O>, c: FloatArray, i: Int, de: Double): Boolean =
        out.all { optionsDist(c, i, it.i) >= de }

    /** Indices ordered by descending probability. */
    private fun optionsByP(p: FloatArray, idx: List<Int>): List<Int> = idx.sortedByDescending { p[it] }

    /** Adds the best far-enough colour of each family not yet represented, while there is room. */
    private fun optionsRegions(
        famOrder: List<Int>, out: MutableList<O>, n: Int, fam: IntArray, top: Int, mass: DoubleArray,
        p: FloatArray, c: FloatArray, floor: Double, de: Double,
    ) {
        for (f in famOrder) {
            // The size check runs before an option is added, so out can end up holding n + 1
            // entries.
            if (out.size > n) return
            if (f == fam[top] || mass[f] < floor) continue
            // The first entry is not counted when checking whether family f is already
            // represented.
            if (out.drop(1).any { fam[it.i] == f }) continue
            val idx = (0 until k).filter { fam[it] == f }
            // Only the 20 most probable members are tried, and a family adds nothing if none of
            // them is at least de from every option already picked.
            optionsByP(p, idx).take(20).firstOrNull { optionsFar(out, c, it, de) }
                ?.let { out += O(it, Option.Kind.Region) }
        }
    }

    private fun optionsLOf(c: FloatArray, j: Int): Double = c[3 * j].toDouble()

    private fun optionsCOf(c: FloatArray, j: Int): Double = hypot(c[3 * j + 1].toDouble(), c[3 * j + 2].toDouble())

    private fun optionsHOf(c: FloatArray, j: Int): Double = atan2(c[3 * j + 2].toDouble(), c[3 * j + 1].toDouble())

    /** Same colour family: close hue and enough chroma for chromatic colours, low chroma for greys. */
    private fun optionsSame(c0: Double, greyC: Double, h0: Double, a: Map<String, Double>, c: FloatArray, j: Int): Boolean =
        if (c0 >= greyC) {
            // The hue difference is wrapped so hues either side of the ±π seam count as close: 3.1
            // and -3.1 differ by about 0.08, not 6.2. getValue throws if "HUE_KEEP" is absent.
            abs(wrap(optionsHOf(c, j) - h0)) <= a.getValue("HUE_KEEP") &&
                optionsCOf(c, j) >= max(greyC * 0.75, 0.5 * c0)
        } else {
            // The grey band reaches 1.25 × greyC, overlapping the 0.75 × greyC chroma floor used
            // for chromatic anchors.
            optionsCOf(c, j) < greyC * 1.25
        }

    /** Adds one far-enough option per shade direction not yet represented, while there is room. */
    private fun optionsShades(
        out: MutableList<O>, l0: Double, shadeDl: Double, c: FloatArray, c0: Double, shadeDc: Double,
        greyC: Double, h0: Double, a: Map<String, Double>, p: FloatArray, de: Double, maxDl: Double, until: Int,
    ) {
        val kinds = listOf<Pair<String, (Int) -> Boolean>>(
            "lighter" to { j -> optionsLOf(c, j) - l0 >= shadeDl && optionsLOf(c, j) - l0 <= maxDl },
            "darker" to { j -> l0 - optionsLOf(c, j) >= shadeDl && l0 - optionsLOf(c, j) <= maxDl },
            "softer" to { j -> c0 - optionsCOf(c, j) >= shadeDc && abs(optionsLOf(c, j) - l0) <= shadeDl },
            "more vivid" to { j -> optionsCOf(c, j) - c0 >= shadeDc && abs(optionsLOf(c, j) - l0) <= shadeDl },
        )
        for ((name, ok) in kinds) {
            // As in optionsRegions, out may reach until + 1 entries.
            if (out.size > until) return
            // Each shade name is represented at most once.
            if (out.any { it.shade == name }) continue
            val idx = (0 until k).filter { optionsSame(c0, greyC, h0, a, c, it) && ok(it) }
            optionsByP(p, idx).take(40).firstOrNull { optionsFar(out, c, it, de) }
                ?.let { out += O(it, Option.Kind.Shade, name) }
        }
    }

    companion object {
        private fun halfToFloat(h: Int): Float {
            val s = (h.ushr(15)) and 0x1
            val e = (h.ushr(10)) and 0x1F
            val m = h and 0x3FF
            val v = when {
                // Subnormal halves have no implicit leading 1. A zero exponent and zero mantissa
                // give 0, which turns into -0.0f when the sign bit is set.
                e == 0 -> m / 1024f * 6.1035156e-05f
                e == 31 -> if (m != 0) Float.NaN else Float.POSITIVE_INFINITY
                else -> Float.fromBits(((e - 15 + 127).shl(23)) or (m.shl(13)))
            }
            return if (s == 1) -v else v
        }

        /** Reflected CRC-32 lookup table. */
        private val CRC_TABLE: IntArray = IntArray(256) { n ->
            var c = n
            repeat(8) {
                c = if ((c and 1) != 0) (c.ushr(1)) xor -0x12477ce0 else (c.ushr(1))
            }; c
        }

        private fun crc32(b: ByteArray): Long {
            var c = -1
            // ushr keeps the shift logical, so the sign bit does not smear into the high bits.
            for (x in b) c = CRC_TABLE[(c xor (x.toInt() and 0xFF)) and 0xFF] xor (c.ushr(8))
            // Masking returns the checksum as an unsigned 32-bit value.
            return ((c.inv()).toLong()) and 0xFFFFFFFFL
        }

        /**
         * The result takes the sign of m: pyRemainder(-1.0, 3.0) is 2.0, whereas -1.0 % 3.0 is
         * -1.0.
         */
        private fun pyRemainder(x: Double, m: Double): Double = ((x % m) + m) % m

        /** Wrap an angle into [-π, π). */
        private fun wrap(d: Double): Double =
            ((d + Math.PI) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI) - Math.PI

        /** Error function, rational approximation. */
        private fun erf(x: Double): Double {
            val ax = abs(x)
            val t = 1 / (1 + 0.3275911 * ax)
            val erf = (1 - ((((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t - 0.284496736) * t) + 0.254829592) * t * exp(-ax * ax))
            return if (x >= 0) erf else -erf
        }

        /**
         * Halves always round up: jsRound(-2.5) is -2.0.
         */
        private fun jsRound(x: Double): Double = floor(x + 0.5)

        fun hexToOklab(hex: String): DoubleArray {
            // Expects "#rrggbb". A shorter string throws StringIndexOutOfBoundsException and
            // non-hex digits throw NumberFormatException.
            val r = DoubleArray(3) { Integer.parseInt(hex.substring(1 + 2 * it, 3 + 2 * it), 16) / 255.0 }.map {
                if (it <= 0.04045) it / 12.92 else Math.pow((it + 0.055) / 1.055, 2.4)
            }
            val l = Math.cbrt(0.4122214708 * r[0] + 0.5363325363 * r[1] + 0.0514459929 * r[2])
            val m = Math.cbrt(0.2119034982 * r[0] + 0.6806995451 * r[1] + 0.1073969566 * r[2])
            val s = Math.cbrt(0.0883024619 * r[0] + 0.2817188376 * r[1] + 0.6299787005 * r[2])
            return doubleArrayOf(
                0.2104542553 * l + 0.793617785 * m - 0.0040720468 * s,
                1.9779984951 * l - 2.428592205 * m + 0.4505937099 * s,
                0.0259040371 * l + 0.7827717662 * m - 0.808675766 * s,
            )
        }

        fun oklabToRgb(lab: FloatArray): IntArray {
            val (L, a, b) = doubleArrayOf(lab[0].toDouble(), lab[1].toDouble(), lab[2].toDouble())
            // pow with exponent 3.0 keeps the sign of a negative base, so out-of-gamut inputs do
            // not become NaN here.
            val l = (L + 0.3963377774 * a + 0.2158037573 * b).pow(3.0)
            val m = (L - 0.1055613458 * a - 0.0638541728 * b).pow(3.0)
            val s = (L - 0.0894841775 * a - 1.291485548 * b).pow(3.0)
            val rgb = doubleArrayOf(
                4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s,
                -1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s,
                -0.0041960863 * l - 0.7034186147 * m + 1.707614701 * s,
            )
            return IntArray(3) { i ->
                val c = min(1.0, max(0.0, rgb[i]))
                jsRound((if (c <= 0.0031308) 12.92 * c else 1.055 * c.pow(1.0 / 2.4) - 0.055) * 255).toInt()
            }
        }
    }

    class Learned(
        val node: Int, val word: String, val y: FloatArray, val colour: FloatArray,
        val weight: Double, val sources: List<String>,
    ) {
        /**
         * Counts every source, including duplicates.
         */
        val titles: Int
            get() = sources.size
    }

    class PoleState(
        val index: Int,
        val name: String,
        val colours: List<FloatArray>?,
        val recoloured: Boolean,
    )

    class ConceptState(
        val name: String,
        val on: Boolean,
        val strength: Double,
        val poles: List<PoleState>,
    )

    data class Option(val anchor: Int, val kind: Kind, val oklab: FloatArray) {
        enum class Kind { Main, Region, Shade }
    }

    private class Entry(val node: Int, val from: Int, val until: Int)

    private class Nb(val ids: IntArray, val w: DoubleArray)

    private class Split(val base: String?, val colours: List<FloatArray>, val mods: List<String>)
}
