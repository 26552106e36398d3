package com.example.reflexgames.viewmodel

/**
 * A fresh F1UiState from startSequence also resets jumpstart, resultText and lastMs.
 */
data class F1UiState(
    val stage: Int = -1,              // -1 = all off, 0..3 lit progressively
    val awaitingStart: Boolean = true,// true when ready for press
    val started: Boolean = false,     // true only after lights-out
    val goNano: Long = 0L,            // System.nanoTime() at lights-out
    val resultText: String? = null,
    val lastMs: Double? = null,
    val jumpstart: Boolean = false
)
