/*
 * Builds the app's dark Material theme from an Inter font family, a dark palette drawn from Tokens
 * and a small typography set, then hands all three to MaterialTheme to wrap the given content.
 */
package com.example.reflexgames.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.reflexgames.R

@Composable
fun ReflexTheme(content: @Composable () -> Unit) {
    // There is one Font entry per weight, and the ExtraBold entry uses the 18pt file while the
    // rest use 24pt files.
    val inter = FontFamily(
        Font(R.font.inter_24pt_regular, weight = FontWeight.Normal),
        Font(R.font.inter_24pt_medium,   weight = FontWeight.Medium),
        Font(R.font.inter_24pt_semibold, weight = FontWeight.SemiBold),
        Font(R.font.inter_24pt_bold,     weight = FontWeight.Bold),
        Font(R.font.inter_18pt_extrabold,     weight = FontWeight.ExtraBold),
        Font(R.font.inter_24pt_black,    weight = FontWeight.Black)
    )

    // Primary is red and every on-color is white, so content on primary, background and surface
    // draws white.
    val colors = darkColors(
        primary = Tokens.Red,
        background = Tokens.DarkerGray,
        surface = Tokens.LessDarker,
        onPrimary = Tokens.White,
        onBackground = Tokens.White,
        onSurface = Tokens.White
    )
    // Only h2 and subtitle2 are overridden here; every other style keeps the Material defaults but
    // still picks up Inter through defaultFontFamily.
    val typography = Typography(
        defaultFontFamily = inter,
        h2 = TextStyle(fontSize = 48.sp, fontWeight = FontWeight.ExtraBold),
        subtitle2 = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold)
    )
    MaterialTheme(colors = colors, typography = typography, content = content)
}
