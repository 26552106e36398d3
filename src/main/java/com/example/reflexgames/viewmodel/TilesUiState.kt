/*
 * Immutable tiles game state holding progress, mode, countdown, taps, best scores and reaction
 * times, whose average and total are recomputed on each read.
 */
package com.example.reflexgames.viewmodel

data class TilesUiState(
    val activeIndex: Int? = null,
    val progress: Int = 0,
    val totalToDo: Int = 10,
    val timesMs: List<Double> = emptyList(), // czasy reakcji w ms
    val showSummary: Boolean = false,
    val started: Boolean = false,
    val activation: Int = 0,
    val mode: TilesMode = TilesMode.Taps10,
    val timeLeftMs: Long = 10_000L,
    val tapsCount: Int = 0,
    val bestAvgMs: Double? = null,
    val bestTaps10s: Int? = null
) {
    /**
     * An empty list yields 0.0, avoiding the NaN that average() returns when there are no times.
     */
    val averageMs: Double get() = if (timesMs.isEmpty()) 0.0 else timesMs.average()
    val totalMs: Double get() = timesMs.sum()
}
