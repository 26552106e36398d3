/*
 * Builds a home menu split into two equal tappable panels, with a settings gear laid over the
 * top-right corner. The upper panel calls onOpenF1, the lower panel calls onOpenTiles and the gear
 * calls onOpenSettings, so navigation belongs to the caller. Each panel shows a bitmap decoded
 * from the app's assets, and when loading yields null it falls back to shapes drawn in code: three
 * bulb pillars, or a three-by-three grid of inset tiles. The remembered bitmaps are the only state
 * the screen keeps.
 */
package com.example.reflexgames.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.reflexgames.ui.theme.Tokens

@Composable
fun MenuScreen(
    onOpenF1: () -> Unit,
    onOpenTiles: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // bg is also passed to InsetTilePreview as the tile base colour, so the fallback tiles appear
    // cut into the background.
    val bg = Color(0xFF3A3A3A)
    val pillarFill = Color(0xFF4A4A4A)
    val pillarStroke = Color(0xFF222222)
    val divider = Color(0xFF1B1B1B)

    val context = LocalContext.current

    // Returns null when the asset is missing or cannot be decoded
    fun loadAsset(path: String): ImageBitmap? {
        return try {
            // use closes the stream even if decoding throws, and decodeStream returns null for
            // unreadable data, so that null is passed on rather than thrown.
            context.assets.open(path).use { input -> BitmapFactory.decodeStream(input)?.asImageBitmap() }
        } catch (_: Exception) { null }
    }

    // remember decodes each asset only on the first composition instead of reopening the file on
    // every recomposition; having no keys, a null result stays null while the screen remains
    // composed.
    val lightsBmp = remember { loadAsset("home/lights.png") }
    val tilesBmp = remember { loadAsset("home/tiles.png") }
    val settingsBmp = remember { loadAsset("home/settings.png") }

    // Children of a Box are drawn in order, so the gear box declared after the Column sits on top
    // of the upper panel.
    Box(modifier = Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.TopStart) {
        // Both panels take weight 1f and share the height left after the 1dp divider, so on an
        // 801dp-tall screen each gets 400dp.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Top lights
            Box(modifier = Modifier.weight(1f).fillMaxWidth().clickable(onClick = onOpenF1), contentAlignment = Alignment.Center) {
                if (lightsBmp != null) {
                    // The image spans 86% of the panel width, which is 344dp on a 400dp-wide
                    // screen, and Fit keeps its aspect ratio within that.
                    Image(bitmap = lightsBmp, contentDescription = "F1 Lights", modifier = Modifier.fillMaxWidth(0.86f), contentScale = ContentScale.Fit)
                } else {
                    // Three 48dp pillars with two 18dp gaps make a 180dp-wide fallback row.
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                        repeat(3) { PillarPreview(pillarFill, pillarStroke) }
                    }
                }
            }

            // Thin strong divider
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(divider)
            )

            // Bottom tiles
            Box(modifier = Modifier.weight(1f).fillMaxWidth().clickable(onClick = onOpenTiles), contentAlignment = Alignment.Center) {
                if (tilesBmp != null) {
                    Image(bitmap = tilesBmp, contentDescription = "Tiles", modifier = Modifier.fillMaxWidth(0.86f), contentScale = ContentScale.Fit)
                } else {
                    // Three rows of three 56dp tiles with 14dp gaps form a 196dp square.
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        repeat(3) {
                            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                repeat(3) { InsetTilePreview(color = bg) }
                            }
                        }
                    }
                }
            }
        }

        // Settings gear overlay top-right
        Box(modifier = Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 10.dp)) {
            if (settingsBmp != null) {
                // The click target is the 28dp image itself, so the padded area around it does not
                // react to taps.
                Image(bitmap = settingsBmp, contentDescription = "Settings", modifier = Modifier.size(28.dp).clickable(onClick = onOpenSettings), contentScale = ContentScale.Fit)
            } else {
                Text("", modifier = Modifier.size(1.dp))
            }
        }
    }
}

@Composable
private fun PillarPreview(fill: Color, stroke: Color) {
    // Modifiers draw in chain order: the clip rounds the fill, then drawBehind paints the outline
    // and shade over the fill but beneath the bulbs.
    Box(
        modifier = Modifier
            .width(48.dp)
            .height(130.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(fill)
            .drawBehind {
                // outline stroke
                drawRoundRect(
                    color = stroke,
                    cornerRadius = CornerRadius(14.dp.toPx(), 14.dp.toPx()),
                    style = Stroke(width = 2f)
                )
                // top shade
                val h = size.height * 0.22f
                // The gradient runs from 60% black to transparent over the top 22% of the pillar,
                // which is about 28.6dp of its 130dp height.
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(Color(0x99000000), Color(0x00000000))
                    ),
                    size = Size(size.width, h)
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // SpaceEvenly spreads the three 22dp bulbs across the 110dp that remain after 10dp of
        // padding at the top and bottom.
        Column(
            modifier = Modifier.fillMaxHeight().padding(vertical = 10.dp),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // top dark bulb
            Box(Modifier.size(22.dp).clip(CircleShape).background(Color(0xFF1F1F1F)))
            // two red bulbs
            Box(Modifier.size(22.dp).clip(CircleShape).background(Tokens.Red))
            Box(Modifier.size(22.dp).clip(CircleShape).background(Tokens.Red))
        }
    }
}

@Composable
private fun InsetTilePreview(color: Color) {
    // One radius is shared by all three layers, so their rounded corners line up exactly.
    val r = 10.dp
    // The box has no content, so its fixed 56dp size is the only thing that sizes the drawing.
    Box(
        modifier = Modifier
            .size(56.dp)
            .drawBehind {
                // inset look
                drawRoundRect(color = color, cornerRadius = CornerRadius(r.toPx(), r.toPx()))
                // The first layer darkens the tile toward its top-left corner; the next one
                // darkens it toward the bottom-right, which leaves the centre nearest the base
                // colour.
                drawRoundRect(
                    brush = Brush.linearGradient(
                        colors = listOf(Color(0x66000000), Color(0x00000000)),
                        start = Offset(0f, 0f),
                        end = Offset(size.width, size.height)
                    ),
                    cornerRadius = CornerRadius(r.toPx(), r.toPx())
                )
                // The 0x99 alpha here is stronger than the 0x66 alpha above, so the bottom-right
                // edge ends up as the darker one.
                drawRoundRect(
                    brush = Brush.linearGradient(
                        colors = listOf(Color(0x00000000), Color(0x99000000)),
                        start = Offset(0f, 0f),
                        end = Offset(size.width, size.height)
                    ),
                    cornerRadius = CornerRadius(r.toPx(), r.toPx())
                )
            }
    )
}
