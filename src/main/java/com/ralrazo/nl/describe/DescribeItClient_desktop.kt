/*
 * Reports Describe It as unsupported here, and every fetch fails with NotImplementedError whatever
 * its arguments.
 */
package com.ralrazo.nl.describe

import kotlinx.datetime.LocalDate

val isDescribeItSupported: Boolean = false

suspend fun fetchCalendarItemJson(
    text: String,
    today: LocalDate,
    zone: String,
): Result<DescribeItResponse> =
    Result.failure(NotImplementedError("Describe It is not available on Mac or Windows yet"))
