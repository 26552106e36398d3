/*
 * Runs a reflex game over tile indices 0 to 8 and keeps all screen state in one StateFlow that the
 * UI collects. In Taps10 mode the first tap on an initial tile builds a random sequence, and each
 * later correct tap records the milliseconds since its tile appeared until totalToDo taps end in a
 * summary. In Time10s mode the first tap starts a countdown coroutine, and correct taps are
 * counted until it reaches zero. Records are loaded by init(context), and saves are skipped until
 * that call has stored a context.
 */
package com.example.reflexgames.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.reflexgames.data.DataStoreManager
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TilesViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(TilesUiState())
    val uiState: StateFlow<TilesUiState> = _uiState.asStateFlow()

    /**
     * Stays null until init runs, and the record-saving coroutines return early while it is null.
     */
    private var appContext: Context? = null
    private var sequence: MutableList<Int> = mutableListOf()
    private var seqPos: Int = 0
    private var showTimeNano: Long = 0L
    /**
     * Neither reset nor setMode clears this, so the first tile after a reset still avoids the last
     * tile shown.
     */
    private var lastShownIndex: Int? = null

    // Таймер 10с
    private var timerJob: Job? = null
    /**
     * The deadline is absolute, so each tick recomputes the time left from it and delay drift does
     * not add up.
     */
    private var endTimeNano: Long = 0L

    init { setInitialTile() }

    fun init(context: Context) {
        // Only the first call loads records, and later calls are ignored.
        if (appContext != null) return
        appContext = context.applicationContext
        viewModelScope.launch {
            val ctx = appContext!!
            // Неположительные значения считаются отсутствующими
            var bestAvg = DataStoreManager.loadBestTilesAvg(ctx)?.takeIf { it > 0.0 }
            var bestTotalS = DataStoreManager.loadBestTilesTotalSeconds(ctx)?.takeIf { it > 0.0 }
            // The two stored records are kept in step on the basis of 10 taps. A total of 4.2 s
            // becomes 4.2 * 1000 / 10 = 420 ms average, and 420 ms converts back to 420 * 10 /
            // 1000 = 4.2 s.
            if (bestAvg == null || bestAvg <= 0.0) {
                if (bestTotalS != null && bestTotalS > 0.0) {
                    val computed = bestTotalS * 1000.0 / 10.0
                    if (computed > 0.0) {
                        bestAvg = computed
                        DataStoreManager.saveBestTilesAvg(ctx, computed)
                    }
                }
            } else if (bestTotalS == null || bestTotalS <= 0.0) {
                val backTotal = bestAvg * 10.0 / 1000.0
                if (backTotal > 0.0) DataStoreManager.saveBestTilesTotalSeconds(ctx, backTotal)
            }
            val best10s = DataStoreManager.loadBestTilesTaps10s(ctx)
            // copy keeps any game progress made while the loads were suspended.
            _uiState.value = _uiState.value.copy(bestAvgMs = bestAvg, bestTaps10s = best10s)
        }
    }

    /**
     * Cancels the timer and rebuilds the state for the current mode, keeping both records.
     * timeLeftMs is 10000 only in Time10s mode.
     */
    fun reset() {
        // Полный сброс
        sequence.clear(); seqPos = 0; showTimeNano = 0L
        timerJob?.cancel(); timerJob = null
        val s = _uiState.value
        _uiState.value = TilesUiState(
            mode = s.mode,
            timeLeftMs = if (s.mode == TilesMode.Time10s) 10000L else 0L,
            bestAvgMs = s.bestAvgMs,
            bestTaps10s = s.bestTaps10s
        )
        setInitialTile()
    }

    /**
     * Rebuilds the state like reset, but leaves the sequence, seqPos and any running timer job
     * untouched.
     */
    fun startSequence() {
        val s = _uiState.value
        _uiState.value = TilesUiState(
            mode = s.mode,
            timeLeftMs = if (s.mode == TilesMode.Time10s) 10000L else 0L,
            bestAvgMs = s.bestAvgMs,
            bestTaps10s = s.bestTaps10s
        )
        setInitialTile()
    }

    /**
     * Rejection sampling builds total indices with no two neighbours equal, and the first index
     * differs from the tile tapped to start.
     */
    private fun prepareSequence(total: Int, firstExclude: Int?) {
        val arr = ArrayList<Int>(total)
        var prev: Int? = null
        for (i in 0 until total) {
            var idx: Int
            do {
                idx = Random.nextInt(0, 9)
            } while (
                (i == 0 && firstExclude != null && idx == firstExclude) ||
                (prev != null && idx == prev)
            )
            arr.add(idx)
            prev = idx
        }
        sequence = arr
        seqPos = 0
    }


    /**
     * Time mode draws any index other than the last one. Taps mode takes the next sequence entry
     * and redraws it if it equals the last tile shown. Once the sequence is used up, nothing is
     * shown.
     */
    private fun showNextImmediate() {
        val isTime = _uiState.value.mode == TilesMode.Time10s
        val next = if (isTime) {
            var v: Int
            do { v = Random.nextInt(0, 9) } while (lastShownIndex != null && v == lastShownIndex)
            v
        } else {
            if (seqPos >= sequence.size) return
            var v = sequence[seqPos]
            if (lastShownIndex != null && v == lastShownIndex) {
                do { v = Random.nextInt(0, 9) } while (lastShownIndex != null && v == lastShownIndex)
            }
            seqPos++
            v
        }
        showTimeNano = System.nanoTime()
        // activation is increased on every show, so the UI sees a new activation even when the
        // index repeats.
        _uiState.value = _uiState.value.copy(activeIndex = next, activation = _uiState.value.activation + 1)
        lastShownIndex = next
    }

    fun ensureInitialTile() {
        val s = _uiState.value
        // Acts only on an untouched round with no summary, no progress, no times and no active
        // tile.
        val shouldInit = !s.showSummary && s.progress == 0 && s.timesMs.isEmpty() && s.activeIndex == null
        if (shouldInit) setInitialTile()
    }

    private fun setInitialTile() {
        // Показать первую плитку сразу
        var first = Random.nextInt(0, 9)
        // Shifts once instead of redrawing. With last 8 and a draw of 8, (8 + 1) % 9 gives 0.
        if (lastShownIndex != null && first == lastShownIndex) first = (first + 1) % 9
        val s0 = _uiState.value
        val isTime = s0.mode == TilesMode.Time10s
        // started, progress and times return to their defaults. In Taps mode timeLeftMs keeps its
        // old value.
        _uiState.value = TilesUiState(
            activeIndex = first,
            started = false,
            mode = s0.mode,
            timeLeftMs = if (isTime) 10000L else s0.timeLeftMs,
            activation = s0.activation + 1,
            bestAvgMs = s0.bestAvgMs,
            bestTaps10s = s0.bestTaps10s
        )
        lastShownIndex = first
    }

    /**
     * Reaction time subtracts this from System.nanoTime(), so the caller must pass a value on that
     * clock.
     */
    fun markShown(frameTimeNanos: Long) {
        // Отмечаем время показа
        showTimeNano = frameTimeNanos
    }

    fun onTileTouched(index: Int) {
        val s = _uiState.value
        // Taps on other tiles, or while no tile is active, are ignored.
        if (s.activeIndex == null || index != s.activeIndex) return
        if (s.mode == TilesMode.Taps10) {
            // The first tap is not timed. It only starts the sequence, which avoids the tapped
            // tile as its first entry.
            if (!s.started) {
                // Запустить последовательность
                val touchedFirst = s.activeIndex
                _uiState.value = s.copy(activeIndex = null, started = true)
                prepareSequence(s.totalToDo, touchedFirst)
                showNextImmediate()
                return
            }
            // Nanoseconds become milliseconds, so 350_000_000 ns gives 350.0.
            val t = (System.nanoTime() - showTimeNano) / 1_000_000.0
            val newTimes = s.timesMs + t
            val done = s.progress + 1
            // With totalToDo 10, the tap that makes progress 10 ends the round.
            if (done >= s.totalToDo) {
                val newState = s.copy(activeIndex = null, timesMs = newTimes, progress = done, showSummary = true)
                _uiState.value = newState
                val avg = newState.averageMs
                if (avg > 0) {
                    // Сохраняем рекорд, если среднее время лучше
                    viewModelScope.launch {
                        val ctx = appContext ?: return@launch
                        val currentBest = DataStoreManager.loadBestTilesAvg(ctx)
                        // The new average is saved when no positive record exists or when it is
                        // lower, and the total seconds are saved with it.
                        if (currentBest == null || currentBest <= 0 || avg < currentBest) {
                            DataStoreManager.saveBestTilesAvg(ctx, avg)
                            val totalSeconds = newState.totalMs / 1000.0
                            DataStoreManager.saveBestTilesTotalSeconds(ctx, totalSeconds)
                            _uiState.value = _uiState.value.copy(bestAvgMs = avg)
                        }
                    }
                }
            } else {
                // activeIndex is cleared first, and showNextImmediate then sets the next tile.
                _uiState.value = s.copy(activeIndex = null, progress = done, timesMs = newTimes)
                showNextImmediate()
            }
        } else { // режим 10с
            if (!s.started) {
                // Старт по первому тапу
                _uiState.value = s.copy(activeIndex = null, started = true, timeLeftMs = 10_000L, tapsCount = 0)
                startTimer(10_000L)
                showNextImmediate()
                return
            } else {
                // Если время уже вышло — по тапу завершаем
                if (_uiState.value.timeLeftMs <= 0L) {
                    finishTimeMode()
                    return
                }
                // считаем тап и показываем следующую плитку
                _uiState.value = _uiState.value.copy(activeIndex = null, tapsCount = _uiState.value.tapsCount + 1)
                showNextImmediate()
            }
        }
    }

    /**
     * Any earlier countdown is cancelled, so only one job writes timeLeftMs.
     */
    private fun startTimer(total: Long) {
        timerJob?.cancel()
        endTimeNano = System.nanoTime() + total * 1_000_000L
        timerJob = viewModelScope.launch {
            while (isActive) {
                // Integer division drops the fraction, so 3.5 ms left gives 3, and a passed
                // deadline is clamped to 0.
                val left = ((endTimeNano - System.nanoTime()) / 1_000_000L).coerceAtLeast(0L)
                _uiState.value = _uiState.value.copy(timeLeftMs = left)
                if (left <= 0L) {
                    finishTimeMode()
                    break
                }
                delay(16)
            }
        }
    }

    /**
     * The timer or a late tap can reach this. A stored record that is missing counts as 0 taps.
     */
    private fun finishTimeMode() {
        timerJob?.cancel(); timerJob = null
        _uiState.value = _uiState.value.copy(showSummary = true, activeIndex = null, started = false, timeLeftMs = 0L)
        // записать рекорд по 10 секундам, если побили
        val taps = _uiState.value.tapsCount
        viewModelScope.launch {
            val ctx = appContext ?: return@launch
            val best = DataStoreManager.loadBestTilesTaps10s(ctx) ?: 0
            if (taps > best) {
                DataStoreManager.saveBestTilesTaps10s(ctx, taps)
                _uiState.value = _uiState.value.copy(bestTaps10s = taps)
            }
        }
    }

    fun toggleMode() {
        // Переключить режим и сбросить
        val newMode = if (_uiState.value.mode == TilesMode.Taps10) TilesMode.Time10s else TilesMode.Taps10
        setMode(newMode)
    }

    /**
     * Resets like reset, but for the given mode, and keeps both records.
     */
    fun setMode(mode: TilesMode) {
        // Сохранить рекорды и сбросить состояние под выбранный режим
        timerJob?.cancel(); timerJob = null
        sequence.clear(); seqPos = 0; showTimeNano = 0L
        val s = _uiState.value
        _uiState.value = TilesUiState(
            mode = mode,
            timeLeftMs = if (mode == TilesMode.Time10s) 10_000L else 0L,
            bestAvgMs = s.bestAvgMs,
            bestTaps10s = s.bestTaps10s
        )
        setInitialTile()
    }
}
