/*
 * Exercises TilesViewModel without UI by feeding it tile touches and moving the main-looper clock.
 * playTenTaps records every lit tile from the start tile to the end of a run, so runs can be
 * checked for repeats. The record test stores bests in DataStore before init, then checks that
 * only a better run replaces each one.
 */
package com.example.reflexgames

import androidx.test.core.app.ApplicationProvider
import com.example.reflexgames.data.DataStoreManager
import com.example.reflexgames.viewmodel.TilesMode
import com.example.reflexgames.viewmodel.TilesViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that J4, J5 and J6 rest on, in TilesViewModel. */
@RunWith(RobolectricTestRunner::class)
class TilesViewModelTest {
    private val model = TilesViewModel()
    private val state get() = model.uiState.value

    /** Starts a 10-tap run and hits every tile, [waitMs] after each shows; gives the tiles lit. */
    private fun playTenTaps(waitMs: Long): List<Int> {
        // The start tile is included, so a full run gives 11 entries: the start and ten hits.
        val lit = mutableListOf(state.activeIndex!!)
        model.onTileTouched(lit[0])
        while (!state.showSummary) {
            // The lit tile is read before the wait and the touch, so the loop always hits the tile
            // that is showing.
            lit += state.activeIndex!!
            idle(waitMs)
            model.onTileTouched(lit.last())
        }
        return lit
    }

    @Test
    fun noTileLightsTwiceInARowAndTheFirstDiffersFromTheStartTile() {
        repeat(50) {
            val lit = playTenTaps(10)
            assertEquals(11, lit.size)
            // zipWithNext compares each tile with the one after it, which covers the start tile
            // against the first hit.
            lit.zipWithNext().forEach { (a, b) -> assertNotEquals(lit.toString(), a, b) }
            model.reset()
        }
    }

    @Test
    fun aTapOnAnUnlitTileChangesNothing() {
        for (mode in TilesMode.entries) {
            model.setMode(mode)
            repeat(2) {
                val before = state
                model.onTileTouched((before.activeIndex!! + 1) % 9)
                // A miss must leave the whole state equal, not only the lit tile.
                assertEquals(before, state)
                model.onTileTouched(before.activeIndex!!)
            }
        }
    }

    @Test
    fun aRecordIsReplacedOnlyByABetterOne() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        runBlocking {
            DataStoreManager.saveBestTilesAvg(context, 150.0)
            DataStoreManager.saveBestTilesTotalSeconds(context, 1.5)
            DataStoreManager.saveBestTilesTaps10s(context, 5)
        }
        model.init(context)
        eventually { state.bestAvgMs == 150.0 }

        // Each pair is a wait and the best expected after it. 150 ties and keeps 150, 200 is
        // worse, and 100 replaces it. The total then is the best divided by 100: 100 ms gives 1.0
        // s.
        for ((waitMs, best) in listOf(150L to 150.0, 200L to 150.0, 100L to 100.0)) {
            model.reset()
            playTenTaps(waitMs)
            eventually {
                state.bestAvgMs == best && runBlocking {
                    DataStoreManager.loadBestTilesAvg(context) == best && DataStoreManager.loadBestTilesTotalSeconds(context) == best / 100
                }
            }
        }

        model.setMode(TilesMode.Time10s)
        for ((hits, best) in listOf(5 to 5, 4 to 5, 6 to 6)) {
            model.reset()
            model.onTileTouched(state.activeIndex!!)
            // The first touch starts the run, and the hits after it are counted with no clock
            // moved between them.
            repeat(hits) { model.onTileTouched(state.activeIndex!!) }
            idle(10_000)
            assertEquals(true, state.showSummary)
            eventually { state.bestTaps10s == best && runBlocking { DataStoreManager.loadBestTilesTaps10s(context) } == best }
        }
    }
}
