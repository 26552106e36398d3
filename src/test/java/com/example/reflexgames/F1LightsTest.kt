/*
 * Drives the F1 lights screen through the real activity under Robolectric, moving the main-looper
 * clock by hand so the 700 ms stages and the lights-out moment can be hit exactly. Each test
 * starts with cleared DataStore preferences on the F1 screen. It reads the activity's F1ViewModel
 * to learn the stage and the lights-out time. Taps go to computed pixel positions, since the
 * lights are found by their place on screen.
 */
package com.example.reflexgames

import android.media.ToneGenerator
import android.os.SystemClock
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.example.reflexgames.data.dataStore
import com.example.reflexgames.viewmodel.F1ViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

/** J2 and J3 through MainActivity: a round with its best time, and a jump start. */
@RunWith(RobolectricTestRunner::class)
class F1LightsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read goes through the provider of the current activity instead of holding
     * one instance.
     */
    private val model get() = ViewModelProvider(composeRule.activity)[F1ViewModel::class.java]

    @Before
    fun openTheF1Screen() {
        // Clearing stored records first keeps a best time from an earlier test from showing as MY
        // BEST.
        runBlocking { composeRule.activity.dataStore.edit { it.clear() } }
        composeRule.onNodeWithContentDescription("F1 Lights").performClick()
    }

    /** A finger on the lights, which start 96dp down the screen. */
    private fun tapLights() {
        val view = composeRule.activity.window.decorView
        // 136dp is 40dp below the lights' 96dp top, turned into pixels with the density; at
        // density 2 the tap lands at y = 272 px, centred across the width.
        composeRule.activity.touch(view.width / 2f, 136 * view.resources.displayMetrics.density)
        composeRule.waitForIdle()
    }

    private fun beeps() = ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_PROP_BEEP }

    /** Starts a round, checks that the columns light 700 ms apart with a beep each, and taps [reactionMs] after lights-out. */
    private fun playRound(reactionMs: Long) {
        ShadowToneGenerator.reset()
        composeRule.onNodeWithContentDescription("Play").performClick()
        for (stage in 0..2) {
            composeRule.waitForIdle()
            assertEquals(stage, model.uiState.value.stage)
            // Played tones add up from the reset, so one beep is expected after stage 0 and three
            // after stage 2.
            assertEquals(stage + 1, beeps())
            idle(700)
        }
        while (!model.uiState.value.started) idle(1)
        // goNano is taken as nanoseconds on the uptime clock, so dividing by 1,000,000 gives ms.
        // The idle then puts the tap exactly reactionMs after lights-out: lights out at 5,300 ms,
        // now 5,301, reaction 250 gives an idle of 249.
        val lightsOutMs = model.uiState.value.goNano / 1_000_000
        idle(lightsOutMs + reactionMs - SystemClock.uptimeMillis())
        tapLights()
        composeRule.onNodeWithText("$reactionMs").assertExists()
    }

    @Test
    fun aRoundShowsTheReactionTimeAndKeepsTheBest() {
        playRound(250)
        composeRule.waitForNode(hasText("250ms"))
        playRound(180)
        composeRule.waitForNode(hasText("180ms"))
        // A slower 300 ms round must not replace the 180 ms best.
        playRound(300)
        composeRule.waitForIdle()
        composeRule.onNodeWithText("180ms").assertExists()

        // After recreation the best time must show again, not only within the first activity.
        composeRule.activityRule.scenario.recreate()
        composeRule.waitForNode(hasText("180ms"))
        composeRule.onNodeWithText("MY BEST").assertExists()
    }

    @Test
    fun aJumpStartStopsTheLightsUntilTheNextRound() {
        composeRule.onNodeWithContentDescription("Play").performClick()
        idle(700)
        composeRule.waitForIdle()
        assertEquals(1, model.uiState.value.stage)
        tapLights()
        // A jump start during stage 1 is expected to mark three lights with the Jumpstart
        // description.
        composeRule.onAllNodesWithContentDescription("Jumpstart").assertCountEquals(3)
        idle(5_000)
        composeRule.waitForIdle()
        // Even after 5 s of clock no later stage or lights-out has run: the stage is back to -1.
        assertEquals(-1, model.uiState.value.stage)
        assertFalse(model.uiState.value.started)

        composeRule.onNodeWithContentDescription("Play").performClick()
        composeRule.waitForIdle()
        // A new round clears the jump-start marks and begins again at stage 0.
        composeRule.onNodeWithContentDescription("Jumpstart").assertDoesNotExist()
        assertEquals(0, model.uiState.value.stage)
    }
}
