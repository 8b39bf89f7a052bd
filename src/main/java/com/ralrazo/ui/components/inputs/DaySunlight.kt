package com.ralrazo.ui.components.inputs

class DaySunlight(
    /** Light samples every [StepMinutes] minutes starting at [firstMinute]. */
    private val samples: FloatArray,
    val sunrise: Float? = null,
    val sunset: Float? = null,
    private val firstMinute: Int = 0,
) {
    /** Linearly interpolated light at minute-of-day; samples clamp at the edges. */
    fun at(minuteOfDay: Float): Float {
        val position = ((minuteOfDay - firstMinute) / StepMinutes).coerceIn(0f, (samples.size - 1).toFloat())
        // Capping the index at size-2 keeps index+1 in bounds at the last sample. This needs at
        // least two samples.
        val index = position.toInt().coerceAtMost(samples.size - 2)
        // For example, minute 12 from 0 gives position 2.4, which blends samples 2 and 3 at 0.6
        // and 0.4.
        val fraction = position - index
        return samples[index] * (1 - fraction) + samples[index + 1] * fraction
    }

    companion object {
        const val StepMinutes = 5
    }
}
