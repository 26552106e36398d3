/*
 * Runs a start-light reaction test. startSequence lights the columns in a coroutine and stamps the
 * lights-out time, onScreenTouched turns a touch into either a reaction time or a false start, and
 * onJumpstart aborts the run. All three methods share one StateFlow of F1UiState and the single
 * sequenceJob.
 */
package com.example.reflexgames.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random

class F1ViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(F1UiState())
    val uiState: StateFlow<F1UiState> = _uiState.asStateFlow()

    private var sequenceJob: Job? = null
    private val columns = 3

    fun startSequence() {
        // Reset state, then light the columns
        _uiState.value = F1UiState(stage = -1, awaitingStart = true)
        sequenceJob?.cancel()
        // Cancelling the previous job first keeps two sequences from writing stage at once; a run
        // takes 2100 ms of lighting plus the random wait.
        sequenceJob = viewModelScope.launch {
            // light columns one by one
            for (i in 0 until columns) {
                _uiState.value = _uiState.value.copy(stage = i)
                delay(700)
            }
            // random lights-out delay (0..2500 ms)
            val lightsOutDelay = Random.nextLong(0, 2500)
            delay(lightsOutDelay)
            val goTime = System.nanoTime()
            _uiState.value = _uiState.value.copy(
                stage = columns, // all lit until off state
                awaitingStart = false,
                started = true,
                goNano = goTime
            )
        }
    }

    fun onScreenTouched() {
        val s = _uiState.value
        if (s.started) {
            // Converts nanoseconds to milliseconds as a Double: a 250,000,000 ns gap gives 250.0
            // and the text "Reaction: 250 ms".
            val dtMs = (System.nanoTime() - s.goNano) / 1e6
            _uiState.value = s.copy(
                stage = -1,
                awaitingStart = true,
                started = false,
                resultText = "Reaction: ${"%.0f".format(dtMs)} ms",
                lastMs = dtMs
            )
        } else {
            // touched before lights-out: stop the sequence and warn about false start
            sequenceJob?.cancel()
            // started stays false, so any further touch lands here again until startSequence
            // resets the state.
            _uiState.value = s.copy(awaitingStart = false, resultText = "False start \uD83D\uDEAB")
        }
    }
    // jumpstart trigger case
    fun onJumpstart() {
        val s = _uiState.value
        sequenceJob?.cancel()
        _uiState.value = s.copy(
            stage = -1,
            awaitingStart = true,
            started = false,
            jumpstart = true
        )
    }
}
