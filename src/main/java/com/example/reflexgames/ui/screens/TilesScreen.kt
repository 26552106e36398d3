/*
 * Runs a 3×3 reaction-tile game on top of TilesViewModel. The screen collects the view model's UI
 * state and draws four things from it: a header panel chosen by mode and summary flag, the tile
 * grid, the result buttons, and a row with the best score and a mode switch. Only the tile whose
 * index equals activeIndex is lit, and its color comes from the activation counter. After a lit
 * tile is drawn, the next frame timestamp is passed to markShown, and every touch on any tile goes
 * to onTileTouched. A SoundPool plays a pop on touches of the lit tile and is released when the
 * screen leaves composition.
 */
package com.example.reflexgames.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.SoundPool
import android.view.MotionEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.reflexgames.R
import com.example.reflexgames.ui.theme.Tokens
import com.example.reflexgames.viewmodel.TilesMode
import com.example.reflexgames.viewmodel.TilesViewModel
import java.util.Locale
import kotlinx.coroutines.android.awaitFrame
import kotlin.math.max

// --- Загрузка картинки из assets ---
private fun loadAsset(context: Context, path: String): ImageBitmap? = try {
    // The stream is opened, decoded and closed through use. A missing asset throws and is caught
    // as null, and data that cannot be decoded gives a null bitmap, so callers only need a null
    // check.
    context.assets.open(path).use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
} catch (_: Exception) { null }

/**
 * The opt-in is required because pointerInteropFilter, used for the tile touches, is an
 * experimental Compose UI API.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TilesScreen(
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    vm: TilesViewModel = viewModel()
) {
    // The same context feeds vm.init, the SoundPool loader and both asset decodes.
    val context = LocalContext.current
    // Every ui field read below comes from this snapshot, and each new uiState emission recomposes
    // the screen with the new values.
    val ui by vm.uiState.collectAsState()

    // Keyed on Unit, so init runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.init(context) }

    // SoundPool для звука тапа
    var tapSoundId by remember { mutableStateOf(0) }
    // The pool is remembered, so one instance survives recompositions. With setMaxStreams(2), at
    // most two pops sound at the same time during fast tapping.
    val soundPool = remember {
        SoundPool.Builder().setMaxStreams(2)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            ).build()
    }
    // Loading and release sit in one DisposableEffect, so the sound is loaded on entry and the
    // pool is released exactly when the screen leaves composition. The tap handler plays nothing
    // while tapSoundId is still 0.
    DisposableEffect(Unit) {
        // tapSoundId is state, so its new value reaches the tap lambdas on the next recomposition.
        tapSoundId = soundPool.load(context, R.raw.tile_pop, 1)
        onDispose { soundPool.release() }
    }

    // --- Иконки home.png / settings.png из assets ---
    val homeIcon = remember { loadAsset(context, "home/home.png") }
    // Each icon is decoded only on first composition. A null result hides the matching corner
    // button at the bottom of the Box.
    val settingsIcon = remember { loadAsset(context, "home/settings.png") }

    // The root is a Box so the home and settings icons can overlay the corners above the centered
    // game column.
    Box(Modifier.fillMaxSize().background(Tokens.DarkerGray)) {

        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .offset(y = 24.dp)
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // The view model is asked for a starting tile once, when this column first composes.
            // Recompositions do not call it again.
            LaunchedEffect(Unit) { vm.ensureInitialTile() }

            val panelShape = RoundedCornerShape(14.dp)
            // This border gradient is shared by all four header panels.
            val outlineBrush = Brush.verticalGradient(listOf(Color(0xFF737373), Color(0xFF1B1B1B)))

            // ── Верхние карточки
            if (ui.showSummary && ui.mode == TilesMode.Taps10) {
                // With visible fixed to true, the panel exists only while this branch is composed.
                // The enter fade and scale therefore play each time the Taps10 summary first
                // appears.
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f),
                    exit  = fadeOut(tween(150)) + scaleOut(tween(150), targetScale = 0.98f)
                ) {
                    // totalMs is divided by 1000 to give seconds with three decimals, and
                    // Locale.FRANCE makes the separator a comma, so 2345 ms shows as "2,345".
                    // averageMs is printed unscaled with an "ms" suffix.
                    val totalText = String.format(Locale.FRANCE, "%.3f", ui.totalMs / 1000.0)
                    val avgText = String.format(Locale.FRANCE, "%.3f", ui.averageMs)
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(112.dp)
                            .clip(panelShape)
                            .border(1.dp, outlineBrush, panelShape)
                            .background(Brush.verticalGradient(listOf(Color(0xFFDBFF52), Color(0xFF4A5700))))
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.SpaceBetween,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // SpaceBetween pushes the large total to the left edge and the TOTAL
                            // label to the right.
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                Text("${totalText}s", color = Tokens.White, fontSize = 48.sp, fontWeight = FontWeight.ExtraBold)
                                Text("TOTAL",         color = Tokens.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            }
                            Column {
                                Text("Average reaction time : ${avgText}ms", color = Tokens.White, fontWeight = FontWeight.Bold)
                                Text("Total time : ${totalText}s",            color = Tokens.White, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            } else if (ui.showSummary && ui.mode == TilesMode.Time10s) {
                // This is the Time10s summary. It animates in the same way but shows only the
                // final tap count.
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f),
                    exit  = fadeOut(tween(150)) + scaleOut(tween(150), targetScale = 0.98f)
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(112.dp)
                            .clip(panelShape)
                            .border(1.dp, outlineBrush, panelShape)
                            .background(Brush.verticalGradient(listOf(Color(0xFFFFA040), Color(0xFF5A2A00))))
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    ) {
                        Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(ui.tapsCount.toString(), color = Tokens.White, fontSize = 75.sp, fontWeight = FontWeight.ExtraBold)
                            Text("TAPS IN 10s", color = Tokens.White, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            } else if (!ui.showSummary && ui.mode == TilesMode.Time10s) {
                // This is the live counter while a 10-second run is going. It updates whenever
                // tapsCount changes in the state.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                        .clip(panelShape)
                        .border(1.dp, outlineBrush, panelShape)
                        .background(Brush.verticalGradient(listOf(Color(0xFFFFA040), Color(0xFF5A2A00)))),
                    contentAlignment = Alignment.Center
                ) {
                    Text(ui.tapsCount.toString(), color = Tokens.White, fontSize = 58.sp, fontWeight = FontWeight.ExtraBold)
                }
            } else if (!ui.showSummary && ui.mode == TilesMode.Taps10) {
                // Shows progress against the target; for example, progress 3 and totalToDo 10
                // render "3/10".
                val text = "${ui.progress}/${ui.totalToDo}"
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                        .clip(panelShape)
                        .border(1.dp, outlineBrush, panelShape)
                        .background(Brush.verticalGradient(listOf(Color(0xFF7B3BFF), Color(0xFF2A005A)))),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text, color = Tokens.White, fontSize = 75.sp, fontWeight = FontWeight.ExtraBold)
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── Плитки 3×3
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Rows and columns are numbered row-major, idx = row * 3 + col, which gives
                    // indices 0 to 8. For example, row 2, col 1 is tile 7, the value compared with
                    // activeIndex and sent to onTileTouched.
                    repeat(3) { row ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            repeat(3) { col ->
                                val idx = row * 3 + col
                                val isActive = ui.activeIndex == idx
                                // The palette has eight glow colors, indexed cyclically by the
                                // activation counter.
                                val palette = listOf(
                                    Color(0xFFFF3B30),
                                    Color(0xFFFF9500),
                                    Color(0xFFFFCC00),
                                    Color(0xFF34C759),
                                    Color(0xFF00C7BE),
                                    Color(0xFF007AFF),
                                    Color(0xFF5856D6),
                                    Color(0xFFAF52DE)
                                )
                                // activation modulo 8 picks the color, so activation 10 gives
                                // index 2, the yellow. Unlit tiles get Unspecified, which is never
                                // drawn because the glow and shadow blocks both check isActive.
                                val glow = if (isActive) palette[ui.activation % palette.size] else Color.Unspecified

                                Box(
                                    Modifier
                                        .weight(1f)
                                        .aspectRatio(1f)
                                        // свечение
                                        .drawBehind {
                                            if (isActive) {
                                                // The halo radius is 0.85 of the tile's larger side.
                                                // On a 100 px tile that is 85 px, well past the 50
                                                // px half-width, so the glow spills onto neighboring
                                                // gaps.
                                                val r = max(size.width, size.height) * 0.85f
                                                drawCircle(
                                                    brush = Brush.radialGradient(
                                                        colors = listOf(
                                                            glow.copy(alpha = 0.55f),
                                                            glow.copy(alpha = 0.18f),
                                                            Color.Transparent
                                                        ),
                                                        center = center,
                                                        radius = r
                                                    ),
                                                    radius = r,
                                                    center = center
                                                )
                                            }
                                        }
                                        // тень
                                        .graphicsLayer {
                                            // Shadow settings are applied only to the lit tile,
                                            // and inactive tiles keep the layer defaults. clip =
                                            // false lets the colored shadow and halo extend beyond
                                            // the tile bounds.
                                            if (isActive) {
                                                shadowElevation = 120f
                                                shape = RoundedCornerShape(16.dp)
                                                clip = false
                                                ambientShadowColor = glow
                                                spotShadowColor = glow
                                            }
                                        }
                                        // тап
                                        .pointerInteropFilter { evt ->
                                            if (evt.action == MotionEvent.ACTION_DOWN) {
                                                // The pop plays only for the lit tile, and only once
                                                // a sound id has been assigned.
                                                if (isActive && tapSoundId != 0) {
                                                    soundPool.play(tapSoundId, 1f, 1f, 1, 0, 1f)
                                                }
                                                // Touches on dark tiles are forwarded too, so the
                                                // view model sees every press together with its
                                                // index and decides what it means.
                                                vm.onTileTouched(idx)
                                            }
                                            // Returning true consumes every pointer event on the
                                            // tile, not only ACTION_DOWN. Only the down event
                                            // triggers any action.
                                            true
                                        }
                                ) {
                                    // === фиксируем момент появления активной плитки ===
                                    if (isActive) {
                                        // The effect is keyed on both idx and activation, so a new
                                        // effect starts each time a tile lights, even when the
                                        // same index lights twice in a row, and any pending
                                        // previous effect is cancelled. awaitFrame suspends until
                                        // the next frame and returns its time in nanoseconds,
                                        // which is passed to markShown.
                                        LaunchedEffect(idx, ui.activation) {
                                            // ждём следующий кадр → фиксируем время
                                            val frameNs = awaitFrame()
                                            vm.markShown(frameNs)
                                        }
                                    }

                                    // фигура
                                    val shape = RoundedCornerShape(16.dp)
                                    // Two identical gradient stops give a flat fill in the glow
                                    // color while keeping the fill a Brush like the dark variant.
                                    val fill = if (isActive) {
                                        Brush.verticalGradient(listOf(glow, glow))
                                    } else {
                                        Brush.verticalGradient(listOf(Color(0xFF000000), Color(0xFF272727)))
                                    }
                                    Box(
                                        Modifier
                                            .fillMaxSize()
                                            .background(fill, shape)
                                            // обводка
                                            .drawBehind {
                                                // The corner radius is converted from the same 16.dp
                                                // as the shape. The stroke width of 7.5 is in raw
                                                // pixels, so its visual thickness depends on screen
                                                // density.
                                                val r = 16.dp.toPx()
                                                drawRoundRect(
                                                    brush = Brush.verticalGradient(listOf(Color(0xFF8C8C8C), Color(0xFF1B1B1B))),
                                                    cornerRadius = CornerRadius(r, r),
                                                    style = Stroke(width = 7.5f)
                                                )
                                            }
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // ── Назад / Еще
            if (ui.showSummary) {
                // Back and again appear only once a summary is showing.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Button(onClick = onBack) { Text("Назад") }
                    // "Еще" asks the view model to reset for a new run in the current mode.
                    Button(onClick = { vm.reset() }) { Text("Еще") }
                }
            }

            Spacer(Modifier.height(12.dp))

            // ── Лучшие значения + режимы
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column {
                    // In Taps10 the stored best average is divided by 1000 and shown in seconds
                    // with a dot separator, so 245 renders "0.245s". In Time10s the best tap count
                    // is shown. A null or non-positive value shows a dash in either mode.
                    val best = if (ui.mode == TilesMode.Taps10)
                        ui.bestAvgMs?.takeIf { it > 0 }?.let { String.format(Locale.US, "%.3fs", it / 1000.0) } ?: "—"
                    else
                        ui.bestTaps10s?.takeIf { it > 0 }?.toString() ?: "—"
                    Text(best, color = Tokens.Red)
                    Text("MY BEST", color = Tokens.White)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (ui.mode == TilesMode.Time10s) {
                        // The remaining time appears only in Time10s mode, with one decimal, so
                        // 3200 ms shows "3.2s".
                        val timeText = String.format(Locale.US, "%.1fs", ui.timeLeftMs / 1000.0)
                        Text(timeText, color = Tokens.White)
                    }

                    Row(
                        Modifier
                            .height(36.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .border(1.dp, Color(0xFF3A3A3A), RoundedCornerShape(18.dp))
                            .background(Color(0xFF1E1E1E))
                    ) {
                        // Each segment calls setMode with its own mode, and the segment matching
                        // ui.mode gets the Tokens.Red background.
                        Box(
                            Modifier
                                .widthIn(min = 72.dp)
                                .background(if (ui.mode == TilesMode.Taps10) Tokens.Red else Color(0x1E1E1E))
                                .padding(horizontal = 12.dp)
                                .fillMaxHeight()
                                .clickable { vm.setMode(TilesMode.Taps10) },
                            contentAlignment = Alignment.Center
                        )   { Text("10 taps", color = Tokens.White, fontWeight = FontWeight.Bold) }
                        Box(
                            Modifier
                                .widthIn(min = 72.dp)
                                .background(if (ui.mode == TilesMode.Time10s) Tokens.Red else Color(0x1E1E1E))
                                .padding(horizontal = 12.dp)
                                .fillMaxHeight()
                                .clickable { vm.setMode(TilesMode.Time10s) },
                            contentAlignment = Alignment.Center
                        ) { Text("10s", color = Tokens.White, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }

        // Кнопки навигации: домой и настройки
        if (homeIcon != null) {
            // The home icon calls onBack, the same callback as the "Назад" button.
            Image(
                bitmap = homeIcon,
                contentDescription = "Home",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 10.dp, top = 10.dp)
                    .size(28.dp)
                    .clickable { onBack() },
                contentScale = ContentScale.Fit
            )
        }
        // The settings icon is drawn only if its asset decoded, and a tap on it calls
        // onOpenSettings.
        if (settingsIcon != null) {
            Image(
                bitmap = settingsIcon,
                contentDescription = "Settings",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 10.dp, end = 10.dp)
                    .size(28.dp)
                    .clickable { onOpenSettings() },
                contentScale = ContentScale.Fit
            )
        }
    }
}
