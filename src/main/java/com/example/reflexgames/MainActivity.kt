/*
 * Shows one screen at a time from a saveable string key, and each screen gets callbacks that
 * change that key instead of navigating itself. Settings remembers the screen it was opened from,
 * so its Back returns there. Both keys survive activity recreation through rememberSaveable.
 */
package com.example.reflexgames

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.example.reflexgames.ui.screens.F1LightsScreen
import com.example.reflexgames.ui.screens.MenuScreen
import com.example.reflexgames.ui.screens.SettingsScreen
import com.example.reflexgames.ui.screens.TilesScreen
import com.example.reflexgames.ui.theme.ReflexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ReflexTheme {
                // The screen shown, and the one that settings goes back to.
                var screen by rememberSaveable { mutableStateOf("menu") }
                var settingsFrom by rememberSaveable { mutableStateOf("menu") }
                // The order matters: settingsFrom must take screen before screen becomes settings,
                // or Back would return to settings itself.
                val openSettings = { settingsFrom = screen; screen = "settings" }
                val home = { screen = "menu" }
                // Any key that matches no branch, including the starting "menu", shows the menu.
                when (screen) {
                    "f1" -> F1LightsScreen(onBack = home, onOpenSettings = openSettings)
                    "tiles" -> TilesScreen(onBack = home, onOpenSettings = openSettings)
                    "settings" -> SettingsScreen(onBack = { screen = settingsFrom })
                    else -> MenuScreen(onOpenF1 = { screen = "f1" }, onOpenTiles = { screen = "tiles" }, onOpenSettings = openSettings)
                }
            }
        }
    }
}
