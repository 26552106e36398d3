/*
 * Shared color values and one float constant, referenced by name from the theme.
 */
package com.example.reflexgames.ui.theme

import androidx.compose.ui.graphics.Color

object Tokens {
    val DarkerGray = Color(0xFF0F0F0F)
    val LessDarker = Color(0xFF161616)
    val Red = Color(0xFFFF0000)
    val White = Color(0xFFFFFFFF)
    val PlayTriangle = Color(0xFF373737)
    const val F1LightCornerRadius = 68f
}
