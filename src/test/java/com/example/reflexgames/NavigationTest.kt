/*
 * Walks the app through MainActivity by content descriptions and texts. It checks that the menu
 * opens each screen, and that Home and Back return to where each screen was opened from. It also
 * reads the text layout of one label to confirm that the theme's font reaches the F1 screen.
 */
package com.example.reflexgames

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.font.ResourceFont
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1 and J8: the menu opens each screen, and home or Back returns to where it was opened from. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun tap(description: String) = composeRule.onNodeWithContentDescription(description).performClick()
    private fun assertShown(text: String) = composeRule.onNodeWithText(text).assertExists()

    @Test
    fun menuOpensEachScreenAndEachReturns() {
        // The menu: lights on top, tiles below, the gear.
        tap("F1 Lights")
        // ReflexTheme's typography sets Inter for every text.
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult adds the layout of the node's text to the list, which exposes the
        // style actually used to draw it.
        composeRule.onNodeWithText("MY BEST").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        val inter = layouts.single().layoutInput.style.fontFamily as FontListFontFamily
        // The cast throws if any font in the family does not come from a resource.
        assertTrue(inter.fonts.any { (it as ResourceFont).resId == R.font.inter_24pt_bold })
        tap("Settings")
        assertShown("Choose logo")
        composeRule.onNodeWithText("Back").performClick()
        // Back from settings returns to the F1 screen, recognised by its ms label.
        assertShown("ms")
        tap("Home")

        tap("Tiles")
        assertShown("10 taps")
        tap("Settings")
        // Inside settings the Home control is expected to act as Back, so it returns to tiles
        // rather than the menu.
        tap("Home")
        assertShown("10 taps")
        tap("Home")

        tap("Settings")
        assertShown("Choose logo")
        // Settings opened from the menu must return to the menu, with both game entries showing.
        composeRule.onNodeWithText("Back").performClick()
        composeRule.onNodeWithContentDescription("F1 Lights").assertExists()
        composeRule.onNodeWithContentDescription("Tiles").assertExists()
    }
}
