/*
 * Checks logo choice in settings end to end. The choice is saved in DataStore, marked Selected
 * when settings is reopened, and matched by which launcher alias PackageManager reports as
 * enabled. The expected alias states come from onlyEnabled, built from the same alias names. The
 * waits use eventually because DataStore reads and writes run on threads of their own.
 */
package com.example.reflexgames

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.reflexgames.data.DataStoreManager
import com.example.reflexgames.util.LauncherIconSwitcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J7 through MainActivity, and the rule of LauncherIconSwitcher that it rests on. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = composeRule.activity

    /** The enabled state of each launcher alias, as PackageManager reports it. */
    private fun aliasStates() = listOf("AliasBlack", "AliasWhite", "AliasGradient").associateWith {
        context.packageManager.getComponentEnabledSetting(ComponentName(context, "com.example.reflexgames.$it"))
    }

    /**
     * Maps every alias to DISABLED except the named one. Null gives all of them disabled, which is
     * what an unknown logo name is expected to produce.
     */
    private fun onlyEnabled(alias: String?) = aliasStates().mapValues { (name, _) ->
        if (name == alias) COMPONENT_ENABLED_STATE_ENABLED else COMPONENT_ENABLED_STATE_DISABLED
    }

    private fun pick(logo: String, alias: String) {
        composeRule.onNodeWithText(logo).performClick()
        // One node must hold both texts, so the Selected mark belongs to the chosen logo and not
        // to another.
        composeRule.onNode(hasText(logo) and hasText("Selected")).assertExists()
        eventually(composeRule::waitForIdle) { aliasStates() == onlyEnabled(alias) }
    }

    @Test
    fun theChosenLogoIsSavedShownAgainAndItsAliasAloneEnabled() {
        composeRule.onNodeWithContentDescription("Settings").performClick()
        pick("White", "AliasWhite")
        assertEquals("White", runBlocking { DataStoreManager.loadSelectedLogo(context) })
        composeRule.onNodeWithText("Back").performClick()

        composeRule.onNodeWithContentDescription("Settings").performClick()
        composeRule.waitForNode(hasText("White") and hasText("Selected"))
        pick("Gradient", "AliasGradient")
        // Home in settings goes back to where settings was opened, here the menu, whose Tiles
        // entry must show.
        composeRule.onNodeWithContentDescription("Home").performClick()
        composeRule.onNodeWithContentDescription("Tiles").assertExists()
    }

    @Test
    fun theSwitcherEnablesTheNamedAliasAloneAndNoneForAnUnknownName() {
        LauncherIconSwitcher.apply(context, "Black")
        assertEquals(onlyEnabled("AliasBlack"), aliasStates())
        // An unknown name must also turn off the alias that was enabled before.
        LauncherIconSwitcher.apply(context, "Purple")
        assertEquals(onlyEnabled(null), aliasStates())
    }
}
