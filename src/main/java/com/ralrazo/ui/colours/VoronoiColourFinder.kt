/*
 * Picks a new colour that stays as distinguishable as possible from a list of existing colours and
 * a fixed background. All colours become 3D OKLab points, where x is lightness. Candidates come
 * from two sources: the circumcentres of a Delaunay tetrahedralisation of the points to avoid,
 * built by Bowyer–Watson insertion, and a regular RGB grid. Each candidate is converted back to
 * RGB, dropped if out of gamut, filtered by background distance and lightness, then scored by its
 * distance to the nearest avoided point. Every call builds its own lists; only the background and
 * the constants persist between calls.
 */
package com.ralrazo.ui.colours

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The background colour is added to every set of points to avoid. It is also the reference for the
 * minimum background distance check.
 */
class VoronoiColourFinder(
    private val backgroundColour: Colour,
) {
    /**
     * Fixed RGB colour returned when no candidate survives. It is also the default fallback for an
     * empty list in defaultColour.
     */
    private val defaultFallback = Colour(100, 149, 237)

    /**
     * Returns the fallback for an empty list, so callers never reach the require in
     * findFurthestColour. For a non-empty list the fallback argument is ignored.
     */
    fun defaultColour(
        existingColours: List<Colour>,
        fallback: Colour = defaultFallback,
    ): Colour =
        if (existingColours.isEmpty()) fallback
        else findFurthestColour(existingColours)

    fun findFurthestColour(existingColours: List<Colour>): Colour {
        // An empty list throws IllegalArgumentException here; defaultColour is the entry point
        // that accepts empty input.
        require(existingColours.isNotEmpty()) { "At least one colour is required" }

        // Because the background is appended, it counts toward the Voronoi vertices and toward
        // every candidate's nearest-distance score, as well as toward the hard background check.
        val coloursToAvoid = existingColours + backgroundColour
        val pointsToAvoid = coloursToAvoid.map { it.toOkLabVector() }
        val backgroundPoint = backgroundColour.toOkLabVector()
        // Each point is round-tripped to a rounded RGB colour, and its OKLab point is recomputed
        // from that colour. Scoring therefore measures the colour actually returned. Out-of-gamut
        // points disappear via mapNotNull, and grid and Voronoi points that round to the same
        // colour collapse to one.
        val candidates =
            (generateVoronoiCandidates(pointsToAvoid) + generateSampledGamutCandidates())
                .mapNotNull { point -> point.toColourFromOkLabOrNull()?.let { ColourCandidate(it, it.toOkLabVector()) } }
                .distinctBy { it.colour }
        // Preferred candidates must pass both the background distance check and the lightness
        // band.
        val preferredCandidates =
            candidates.filter {
                it.isFarEnoughFromBackground(backgroundPoint) &&
                    it.hasComfortableLightness()
            }
        val backgroundSafeCandidates =
            candidates.filter { it.isFarEnoughFromBackground(backgroundPoint) }

        // The filters relax in order: both filters, then background distance only, then
        // everything. maxByOrNull keeps the first of equal scores, and it only yields null when no
        // candidate is in gamut at all.
        return preferredCandidates
            .ifEmpty { backgroundSafeCandidates }
            .ifEmpty { candidates }
            .maxByOrNull { scoreCandidate(it, pointsToAvoid) }
            ?.colour
            ?: defaultFallback
    }

    /**
     * Pairs a colour with its OKLab point so the conversion is done once per candidate.
     */
    private data class ColourCandidate(
        val colour: Colour,
        val point: Vector3,
    )

    private fun ColourCandidate.isFarEnoughFromBackground(backgroundPoint: Vector3) =
        point.distance(backgroundPoint) >= MinimumBackgroundDistance

    /**
     * Checks only x, the OKLab lightness; the other two coordinates play no part.
     */
    private fun ColourCandidate.hasComfortableLightness() =
        point.x in MinimumPreferredLightness..MaximumPreferredLightness

    private fun scoreCandidate(
        candidate: ColourCandidate,
        pointsToAvoid: List<Vector3>,
    ): Double {
        // Distinctness is the Euclidean OKLab distance to the closest avoided point, background
        // included. The two multipliers, each at most 1.0, only shrink it.
        val distinctness = pointsToAvoid.minOf { candidate.point.distance(it) }
        val rgbEdgePenalty = rgbEdgeScoreMultiplier(candidate.colour)
        val lightnessPenalty = lightnessScoreMultiplier(candidate.point)
        return distinctness * rgbEdgePenalty * lightnessPenalty
    }

    /**
     * Example: red 15/255 ≈ 0.059 is the nearest edge. Closeness is 1 − 0.059/0.12 ≈ 0.51, and the
     * penalty is 0.18 × 0.26 ≈ 0.047, giving ≈ 0.953. A channel at exactly 0 or 1 gives the floor
     * of 0.82.
     */
    private fun rgbEdgeScoreMultiplier(colour: Colour): Double {
        val nearestEdgeDistance =
            minOf(
                colour.normalizedRed,
                1.0 - colour.normalizedRed,
                colour.normalizedGreen,
                1.0 - colour.normalizedGreen,
                colour.normalizedBlue,
                1.0 - colour.normalizedBlue,
            )
        if (nearestEdgeDistance >= RgbEdgePenaltyRange) return 1.0

        val edgeCloseness = 1.0 - (nearestEdgeDistance / RgbEdgePenaltyRange)
        return 1.0 - (MaximumRgbEdgePenalty * edgeCloseness * edgeCloseness)
    }

    /**
     * Example: lightness 0.09 gives closeness 1 − 0.09/0.18 = 0.5, and the penalty is 0.35 × 0.25
     * = 0.0875, giving 0.9125. Lightness 0 or 1 gives the floor of 0.65.
     */
    private fun lightnessScoreMultiplier(point: Vector3): Double {
        val distanceFromExtreme = minOf(point.x, 1.0 - point.x)
        if (distanceFromExtreme >= LightnessPenaltyRange) return 1.0

        val extremeCloseness = 1.0 - (distanceFromExtreme / LightnessPenaltyRange)
        return 1.0 - (MaximumLightnessPenalty * extremeCloseness * extremeCloseness)
    }

    // Voronoi vertices are the circumcentres of the Delaunay tetrahedra, built here by incremental insertion.
    private fun generateVoronoiCandidates(existingPoints: List<Vector3>): List<Vector3> {
        // A tetrahedron needs four points, and the background is one of them. So with fewer than
        // three existing colours only grid candidates are used.
        if (existingPoints.size < 4) return emptyList()

        val points = existingPoints.toMutableList()
        val originalPointCount = points.size
        val superTetrahedronStartIndex = points.size
        // The four enclosing vertices take indices originalPointCount to originalPointCount + 3.
        // The initial tetrahedron and isWithinOriginalPoints rely on that numbering.
        addSuperTetrahedronVertices(points)

        val tetrahedra =
            mutableListOf(
                Tetrahedron(
                    superTetrahedronStartIndex,
                    superTetrahedronStartIndex + 1,
                    superTetrahedronStartIndex + 2,
                    superTetrahedronStartIndex + 3,
                ),
            )

        // Each insertion keeps the set of tetrahedra Delaunay for the points inserted so far. Only
        // the original points are inserted, never the enclosing vertices.
        for (pointIndex in 0 until originalPointCount) {
            insertPoint(points, tetrahedra, pointIndex)
        }

        return circumcentresWithinOriginalPoints(points, tetrahedra, originalPointCount)
    }

    // Vertices of a tetrahedron large enough to enclose every OKLab point.
    private fun addSuperTetrahedronVertices(points: MutableList<Vector3>) {
        points.add(Vector3(-10.0, -10.0, -10.0))
        points.add(Vector3(10.0, -10.0, 10.0))
        points.add(Vector3(-10.0, 10.0, 10.0))
        points.add(Vector3(10.0, 10.0, -10.0))
    }

    private fun insertPoint(
        points: MutableList<Vector3>,
        tetrahedra: MutableList<Tetrahedron>,
        pointIndex: Int,
    ) {
        // The cavity and its boundary must be computed before anything is removed. The boundary
        // faces come from the invalid tetrahedra themselves.
        val invalidTetrahedra = findInvalidTetrahedra(points, tetrahedra, points[pointIndex])
        val boundaryFaces = findBoundaryFaces(invalidTetrahedra)

        // Each boundary face is joined to the new point, which fills the cavity left by the
        // removed tetrahedra.
        tetrahedra.removeAll(invalidTetrahedra.toSet())
        boundaryFaces.forEach { face ->
            tetrahedra.add(Tetrahedron(face.pointA, face.pointB, face.pointC, pointIndex))
        }
    }

    // Tetrahedra whose circumsphere contains the inserted point.
    private fun findInvalidTetrahedra(
        points: List<Vector3>,
        tetrahedra: List<Tetrahedron>,
        insertedPoint: Vector3,
    ): List<Tetrahedron> =
        tetrahedra.filter { tetrahedron ->
            calculateCircumcentre(
                points[tetrahedron.pointA],
                points[tetrahedron.pointB],
                points[tetrahedron.pointC],
                points[tetrahedron.pointD],
            )?.let { centre ->
                centre.distanceSquared(insertedPoint) <=
                    centre.distanceSquared(points[tetrahedron.pointA]) + Epsilon
            } == true
        }

    // Faces shared by two invalid tetrahedra are interior; those seen once bound the cavity.
    private fun findBoundaryFaces(invalidTetrahedra: List<Tetrahedron>): Collection<TriangleFace> {
        // A linked map keeps first-seen order, so the new tetrahedra are added in a stable order.
        // Example: two invalid tetrahedra sharing one face give 8 face entries; the shared face
        // counts 2, leaving 6 boundary faces.
        val faceCounts = linkedMapOf<TriangleFace, Int>()
        invalidTetrahedra
            .flatMap { it.facesOf() }
            .forEach { face ->
                val canonicalFace = face.toCanonicalOrdering()
                faceCounts[canonicalFace] = (faceCounts[canonicalFace] ?: 0) + 1
            }
        return faceCounts.filterValues { it == 1 }.keys
    }

    /**
     * Drops tetrahedra that touch an enclosing vertex, since their circumcentres come from
     * artificial points. It then drops centres that fall outside the RGB gamut.
     */
    private fun circumcentresWithinOriginalPoints(
        points: List<Vector3>,
        tetrahedra: List<Tetrahedron>,
        originalPointCount: Int,
    ): List<Vector3> =
        tetrahedra
            .filter { it.isWithinOriginalPoints(originalPointCount) }
            .mapNotNull { tetrahedron ->
                calculateCircumcentre(
                    points[tetrahedron.pointA],
                    points[tetrahedron.pointB],
                    points[tetrahedron.pointC],
                    points[tetrahedron.pointD],
                )
            }.filter { it.toColourFromOkLabOrNull() != null }

    private fun Tetrahedron.isWithinOriginalPoints(originalPointCount: Int): Boolean =
        pointA < originalPointCount &&
            pointB < originalPointCount &&
            pointC < originalPointCount &&
            pointD < originalPointCount

    private fun generateSampledGamutCandidates(): List<Vector3> =
        buildList {
            // Each channel takes 13 values, for 2197 points in total. Integer division truncates:
            // step 1 gives 21, step 6 gives 127 (1530/12), and step 12 gives 255.
            for (redStep in 0..GamutSampleSteps) {
                for (greenStep in 0..GamutSampleSteps) {
                    for (blueStep in 0..GamutSampleSteps) {
                        add(
                            Colour(
                                redStep * 255 / GamutSampleSteps,
                                greenStep * 255 / GamutSampleSteps,
                                blueStep * 255 / GamutSampleSteps,
                            ).toOkLabVector(),
                        )
                    }
                }
            }
        }

    /**
     * In this class x holds OKLab lightness; y and z hold the two colour axes.
     */
    private data class Vector3(
        val x: Double,
        val y: Double,
        val z: Double,
    ) {
        operator fun plus(other: Vector3) = Vector3(x + other.x, y + other.y, z + other.z)

        operator fun minus(other: Vector3) = Vector3(x - other.x, y - other.y, z - other.z)

        fun dot(other: Vector3) = x * other.x + y * other.y + z * other.z

        fun lengthSquared() = dot(this)

        fun distanceSquared(other: Vector3) = (this - other).lengthSquared()

        fun distance(other: Vector3) = sqrt(distanceSquared(other))
    }

    private data class Tetrahedron(
        val pointA: Int,
        val pointB: Int,
        val pointC: Int,
        val pointD: Int,
    )

    private data class TriangleFace(
        val pointA: Int,
        val pointB: Int,
        val pointC: Int,
    ) {
        /**
         * Sorting the indices makes the same face from two tetrahedra equal under data-class
         * equality, which the face counting depends on.
         */
        fun toCanonicalOrdering(): TriangleFace {
            val sorted = listOf(pointA, pointB, pointC).sorted()
            return TriangleFace(sorted[0], sorted[1], sorted[2])
        }
    }

    private fun Tetrahedron.facesOf(): List<TriangleFace> =
        listOf(
            TriangleFace(pointA, pointB, pointC),
            TriangleFace(pointA, pointB, pointD),
            TriangleFace(pointA, pointC, pointD),
            TriangleFace(pointB, pointC, pointD),
        )

    /**
     * Channels are linearised, mixed by a matrix into three cone-like responses, cube-rooted, then
     * mixed by a second matrix into lightness and two colour axes.
     */
    private fun Colour.toOkLabVector(): Vector3 {
        val red = normalizedRed.srgbToLinear()
        val green = normalizedGreen.srgbToLinear()
        val blue = normalizedBlue.srgbToLinear()

        val longCone = kotlin.math.cbrt(0.4122214708 * red + 0.5363325363 * green + 0.0514459929 * blue)
        val mediumCone = kotlin.math.cbrt(0.2119034982 * red + 0.6806995451 * green + 0.1073969566 * blue)
        val shortCone = kotlin.math.cbrt(0.0883024619 * red + 0.2817188376 * green + 0.6299787005 * blue)

        return Vector3(
            0.2104542553 * longCone + 0.7936177850 * mediumCone - 0.0040720468 * shortCone,
            1.9779984951 * longCone - 2.4285922050 * mediumCone + 0.4505937099 * shortCone,
            0.0259040371 * longCone + 0.7827717662 * mediumCone - 0.8086757660 * shortCone,
        )
    }

    private fun Vector3.toColourFromOkLabOrNull(): Colour? {
        // Inverts toOkLabVector: it undoes the second matrix, cubes the results, then applies the
        // inverse of the first matrix to get linear RGB.
        val longCone = x + 0.3963377774 * y + 0.2158037573 * z
        val mediumCone = x - 0.1055613458 * y - 0.0638541728 * z
        val shortCone = x - 0.0894841775 * y - 1.2914855480 * z

        val cubedLongCone = longCone * longCone * longCone
        val cubedMediumCone = mediumCone * mediumCone * mediumCone
        val cubedShortCone = shortCone * shortCone * shortCone

        val red = 4.0767416621 * cubedLongCone - 3.3077115913 * cubedMediumCone + 0.2309699292 * cubedShortCone
        val green = -1.2684380046 * cubedLongCone + 2.6097574011 * cubedMediumCone - 0.3413193965 * cubedShortCone
        val blue = -0.0041960863 * cubedLongCone - 0.7034186147 * cubedMediumCone + 1.7076147010 * cubedShortCone

        // The tolerance absorbs round-trip error from floating point and the rounded matrix
        // coefficients so in-gamut points near an edge aren't rejected. Values that pass are
        // clamped below.
        val isInRgbGamut =
            red in -1e-6..1.000001 &&
                green in -1e-6..1.000001 &&
                blue in -1e-6..1.000001
        if (!isInRgbGamut) return null

        // Clamping first keeps the pow in linearToSrgb on non-negative input, and keeps the
        // rounded channels within 0..255.
        return Colour(
            (red.coerceIn(0.0, 1.0).linearToSrgb() * 255.0).roundToInt(),
            (green.coerceIn(0.0, 1.0).linearToSrgb() * 255.0).roundToInt(),
            (blue.coerceIn(0.0, 1.0).linearToSrgb() * 255.0).roundToInt(),
        )
    }

    /**
     * Piecewise sRGB transfer function. Example: 0.5 gives ((0.555)/1.055)^2.4 ≈ 0.214.
     */
    private fun Double.srgbToLinear(): Double = if (this <= 0.04045) this / 12.92 else ((this + 0.055) / 1.055).pow(2.4)

    private fun Double.linearToSrgb(): Double = if (this <= 0.0031308) this * 12.92 else 1.055 * this.pow(1.0 / 2.4) - 0.055

    /**
     * The centre c = point1 + offset must be equidistant from all four points, which gives edge ·
     * offset = |edge|²/2 for each edge. This system is solved by Cramer's rule. Example: (0,0,0),
     * (1,0,0), (0,1,0), (0,0,1) give a determinant of 1, every offset 0.5, and a centre of (0.5,
     * 0.5, 0.5).
     */
    private fun calculateCircumcentre(
        point1: Vector3,
        point2: Vector3,
        point3: Vector3,
        point4: Vector3,
    ): Vector3? {
        val edgeA = point2 - point1
        val edgeB = point3 - point1
        val edgeC = point4 - point1
        val rhsA = edgeA.lengthSquared() / 2.0
        val rhsB = edgeB.lengthSquared() / 2.0
        val rhsC = edgeC.lengthSquared() / 2.0

        val determinant =
            determinant3x3(
                edgeA.x,
                edgeA.y,
                edgeA.z,
                edgeB.x,
                edgeB.y,
                edgeB.z,
                edgeC.x,
                edgeC.y,
                edgeC.z,
            )
        // Degenerate (flat) tetrahedra have no circumcentre.
        if (abs(determinant) < Epsilon) return null

        val offsetX =
            determinant3x3(
                rhsA,
                edgeA.y,
                edgeA.z,
                rhsB,
                edgeB.y,
                edgeB.z,
                rhsC,
                edgeC.y,
                edgeC.z,
            ) / determinant
        val offsetY =
            determinant3x3(
                edgeA.x,
                rhsA,
                edgeA.z,
                edgeB.x,
                rhsB,
                edgeB.z,
                edgeC.x,
                rhsC,
                edgeC.z,
            ) / determinant
        val offsetZ =
            determinant3x3(
                edgeA.x,
                edgeA.y,
                rhsA,
                edgeB.x,
                edgeB.y,
                rhsB,
                edgeC.x,
                edgeC.y,
                rhsC,
            ) / determinant

        return point1 + Vector3(offsetX, offsetY, offsetZ)
    }

    /**
     * Cofactor expansion along the first row, where a, b and c are the rows.
     */
    private fun determinant3x3(
        a1: Double,
        a2: Double,
        a3: Double,
        b1: Double,
        b2: Double,
        b3: Double,
        c1: Double,
        c2: Double,
        c3: Double,
    ) = a1 * (b2 * c3 - b3 * c2) - a2 * (b1 * c3 - b3 * c1) + a3 * (b1 * c2 - b2 * c1)

    /**
     * Distances are in OKLab units, lightness bounds apply to x, and the RGB edge range applies to
     * normalized channels.
     */
    private companion object {
        const val GamutSampleSteps = 12
        const val MinimumBackgroundDistance = 0.14
        const val MinimumPreferredLightness = 0.30
        const val MaximumPreferredLightness = 0.86
        const val RgbEdgePenaltyRange = 0.12
        const val MaximumRgbEdgePenalty = 0.18
        const val LightnessPenaltyRange = 0.18
        const val MaximumLightnessPenalty = 0.35
        // Serves both as the near-zero determinant cutoff and as the tolerance that counts points
        // on a circumsphere as inside it.
        const val Epsilon = 1e-12
    }
}
