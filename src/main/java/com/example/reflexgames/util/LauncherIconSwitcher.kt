/*
 * Switches the launcher icon by enabling the activity alias that matches the chosen name and
 * disabling the other two.
 */
package com.example.reflexgames.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object LauncherIconSwitcher {
    private val aliases = listOf("AliasBlack", "AliasWhite", "AliasGradient")

    fun apply(context: Context, selectedName: String) {
        val pm: PackageManager = context.packageManager
        val pkg = context.packageName
        aliases.forEach { alias ->
            val comp = ComponentName(pkg, "$pkg.$alias")
            // Names are matched exactly, so "White" enables only AliasWhite, and an unrecognised
            // name leaves all three disabled.
            val enable = when (alias) {
                "AliasBlack" -> selectedName == "Black"
                "AliasWhite" -> selectedName == "White"
                "AliasGradient" -> selectedName == "Gradient"
                else -> false
            }
            // DONT_KILL_APP applies the change without the system stopping the app process.
            pm.setComponentEnabledSetting(
                comp,
                if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
    }
}
