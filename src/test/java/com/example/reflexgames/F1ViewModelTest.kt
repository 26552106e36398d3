/*
 * Tests F1ViewModel directly, with no UI, moving Robolectric's main-looper clock in millisecond
 * steps to see when stages change and when the lights go out. One view model serves each test.
 * Each test starts a sequence, then touches or jump-starts at a chosen moment and checks the state
 * that follows.
 */
package com.example.reflexgames

import android.os.SystemClock
import com.example.reflexgames.viewmodel.F1ViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that J2 and J3 rest on, in F1ViewModel. */
@RunWith(RobolectricTestRunner::class)
class F1ViewModelTest {
    private val model = F1ViewModel()

    @Test
    fun stagesCome700msApartAndTheLightsGoOutBetween2100And4600ms() {
        repeat(20) {
            val start = SystemClock.uptimeMillis()
            model.startSequence()
            for (stage in 0..2) {
                assertEquals(stage, model.uiState.value.stage)
                // 699 ms and then 1 ms pin each change to exactly 700 ms: the same stage at 699,
                // the next one a millisecond later.
                idle(699)
                assertEquals(stage, model.uiState.value.stage)
                idle(1)
            }
            while (!model.uiState.value.started) idle(1)
            val lightsOut = SystemClock.uptimeMillis() - start
            // Three stages take 2100 ms, so lights-out can come no sooner than that, and must come
            // before 4600 ms.
            assertTrue("lights out after $lightsOut ms", lightsOut in 2100..4599)
            assertEquals(3, model.uiState.value.stage)
            assertFalse(model.uiState.value.awaitingStart)
            // The touch ends the round, so the next repeat can start a fresh sequence.
            model.onScreenTouched()
        }
    }

    @Test
    fun aTouchBeforeLightsOutIsAFalseStartAndStopsTheSequence() {
        model.startSequence()
        idle(1_500)
        model.onScreenTouched()
        idle(5_000)
        val state = model.uiState.value
        assertEquals("False start \uD83D\uDEAB", state.resultText)
        assertEquals(null, state.lastMs)
        assertFalse(state.started)
    }

    @Test
    fun aJumpStartCancelsThePendingStages() {
        model.startSequence()
        idle(800)
        model.onJumpstart()
        idle(5_000)
        val state = model.uiState.value
        assertTrue(state.jumpstart)
        assertEquals(-1, state.stage)
        assertFalse(state.started)
    }
}
