/*
 * Plays the tiles game through MainActivity in both modes. It taps tiles by pixel position and
 * reads the activity's TilesViewModel to know which tile is lit. The clock is moved by hand, so
 * reaction times are set by the waits between hits. Records are cleared before each test. The
 * tests then check the summary, the best values kept in DataStore, and that a best stored in one
 * form, as an average or as a total, yields the other.
 */
package com.example.reflexgames

import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.example.reflexgames.data.DataStoreManager
import com.example.reflexgames.data.dataStore
import com.example.reflexgames.viewmodel.TilesMode
import com.example.reflexgames.viewmodel.TilesViewModel
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J4, J5 and J6 through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class TilesTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val context get() = composeRule.activity
    /**
     * A getter, so each read takes the latest state rather than a snapshot.
     */
    private val state get() = ViewModelProvider(context)[TilesViewModel::class.java].uiState.value

    @Before
    fun clearRecords() {
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    /**
     * Taps tile [index] (0..8, row by row). The tiles carry no semantics: their place is found from
     * the 100dp panel above them, whose text is centred in it, and the layout of TilesScreen.
     */
    private fun tapTile(index: Int) {
        val view = context.window.decorView
        val dp = view.resources.displayMetrics.density
        // The 10-tap mode shows progress such as 3/10 and the 10-second mode shows the hit count;
        // that text is what locates the panel.
        val panelText = if (state.mode == TilesMode.Taps10) "${state.progress}/${state.totalToDo}" else "${state.tapsCount}"
        // The same text can appear more than once, such as a count and an equal best, so the
        // topmost node is taken as the panel.
        val panel = composeRule.onAllNodes(hasText(panelText)).fetchSemanticsNodes().minBy { it.boundsInWindow.top }.boundsInWindow
        // Three tiles share the width left after 56dp of 16dp margins and two 12dp gaps. At 1080
        // px and density 2.625, 56dp is 147 px, so each tile is 311 px.
        val tile = (view.width - 56 * dp) / 3
        val x = 16 * dp + index % 3 * (tile + 12 * dp) + tile / 2
        // The panel's centre is 50dp above its bottom, so 66dp places the first row 16dp below the
        // panel. Index 4 falls in row 1, column 1.
        val y = panel.center.y + 66 * dp + index / 3 * (tile + 12 * dp) + tile / 2
        context.touch(x, y)
        composeRule.waitForIdle()
    }

    /** Taps the lit tile [hits] times, [waitMs] after each one shows. */
    private fun hitLitTiles(hits: Int, waitMs: Long) = repeat(hits) {
        idle(waitMs)
        // The !! throws if no tile is lit, as after a run has ended.
        tapTile(state.activeIndex!!)
    }

    private fun textOf(matcher: SemanticsMatcher) =
        composeRule.onNode(matcher).fetchSemanticsNode().config[SemanticsProperties.Text].first().text

    /** The number in the one text that starts with [prefix], read with a decimal comma. */
    private fun number(prefix: String) =
        textOf(hasText(prefix, substring = true)).removePrefix(prefix).trimEnd('s', 'm').replace(',', '.').toDouble()

    @Test
    fun tenTapsShowTheSummaryAndKeepTheBestAverage() {
        composeRule.onNodeWithContentDescription("Tiles").performClick()
        val start = state.activeIndex!!
        // (start + 4) % 9 is never start, so this tap is a miss: it must neither count nor move
        // the lit tile.
        tapTile((start + 4) % 9)
        composeRule.onNodeWithText("0/10").assertExists()
        assertEquals(start, state.activeIndex)
        // The hit on the start tile begins the run but is not counted, so ten more hits follow.
        tapTile(start)
        for (hit in 1..9) {
            hitLitTiles(1, 200)
            composeRule.onNodeWithText("$hit/10").assertExists()
        }
        hitLitTiles(1, 200)

        // Each time counts from the frame that shows the tile, a frame or three before the wait.
        val average = number("Average reaction time : ")
        val total = number("Total time : ")
        // Waits of 200 ms give at least 200; the upper bound of 260 leaves room for the frames
        // before each wait.
        assertTrue("average $average ms", average in 200.0..260.0)
        // The total is ten times the average, in seconds: an average of 215 ms gives 2.15 s.
        assertEquals(average * 10 / 1000, total, 0.001)
        composeRule.onNodeWithText("TOTAL").assertExists()
        // The best average is shown in seconds to three places with a dot, so 215 ms shows as
        // 0.215s.
        composeRule.waitForNode(hasText(String.format(Locale.US, "%.3fs", average / 1000)))
        assertEquals(total, runBlocking { DataStoreManager.loadBestTilesTotalSeconds(context) }!!, 0.001)

        // Leaving, reopening and pressing the button labelled Еще must start a fresh run with no
        // summary.
        composeRule.onNodeWithText("Назад").performClick()
        composeRule.onNodeWithContentDescription("Tiles").performClick()
        composeRule.onNodeWithText("Еще").performClick()
        composeRule.onNodeWithText("0/10").assertExists()
        composeRule.onNodeWithText("TOTAL").assertDoesNotExist()
    }

    @Test
    fun tenSecondsCountTheHitsAndKeepTheMostTaps() {
        composeRule.onNodeWithContentDescription("Tiles").performClick()
        // Switches to the 10-second mode, whose countdown starts at 10.0s.
        composeRule.onNodeWithText("10s").performClick()
        composeRule.onNodeWithText("10.0s").assertExists()
        tapTile(state.activeIndex!!)
        val started = SystemClock.uptimeMillis()
        hitLitTiles(7, 300)
        composeRule.onNodeWithText("7").assertExists()
        val countdown = SemanticsMatcher("countdown") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d+\\.\\ds").matches(it.text) }
        }
        val shownLeft = textOf(countdown)
        // The time shown must be 10 s minus the clock moved since the start hit, within 0.1 s:
        // 2,100 ms used shows 7.9s.
        assertEquals((10_000 - (SystemClock.uptimeMillis() - started)) / 1000.0, shownLeft.removeSuffix("s").toDouble(), 0.1)

        idle(10_000)
        composeRule.onNodeWithText("TAPS IN 10s").assertExists()
        // Once time runs out, 7 is expected twice, as the result and as the new best. The wait is
        // needed because the best goes through DataStore.
        eventually(composeRule::waitForIdle) { composeRule.onAllNodesWithText("7").fetchSemanticsNodes().size == 2 }

        composeRule.onNodeWithText("Еще").performClick()
        tapTile(state.activeIndex!!)
        hitLitTiles(3, 300)
        idle(10_000)
        composeRule.onNodeWithText("3").assertExists()
        composeRule.onNodeWithText("TAPS IN 10s").assertExists()
        // A worse run of 3 leaves the best at 7, so 7 now shows only once.
        composeRule.onAllNodesWithText("7").assertCountEquals(1)
        assertEquals(7, runBlocking { DataStoreManager.loadBestTilesTaps10s(context) })
    }

    @Test
    fun anAverageStoredAloneShowsAndGivesItsTotal() {
        runBlocking {
            // Only the average and the taps are stored; the screen must show the average, work out
            // the total (250 ms × 10 = 2.5 s) and store it.
            DataStoreManager.saveBestTilesAvg(context, 250.0)
            DataStoreManager.saveBestTilesTaps10s(context, 12)
        }
        composeRule.onNodeWithContentDescription("Tiles").performClick()
        composeRule.waitForNode(hasText("0.250s"))
        eventually(composeRule::waitForIdle) { runBlocking { DataStoreManager.loadBestTilesTotalSeconds(context) } == 2.5 }
        composeRule.onNodeWithText("10s").performClick()
        composeRule.onNodeWithText("12").assertExists()
    }

    @Test
    fun aTotalStoredAloneGivesTheAverage() {
        // A total of 3.0 s alone must give an average of 300 ms, shown as 0.300s and then stored.
        runBlocking { DataStoreManager.saveBestTilesTotalSeconds(context, 3.0) }
        composeRule.onNodeWithContentDescription("Tiles").performClick()
        composeRule.waitForNode(hasText("0.300s"))
        eventually(composeRule::waitForIdle) { runBlocking { DataStoreManager.loadBestTilesAvg(context) } == 300.0 }
    }
}
