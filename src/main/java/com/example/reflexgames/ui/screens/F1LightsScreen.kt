/*
 * Runs a start-lights reaction game screen that draws its state from F1ViewModel and sends touches
 * back to it. The view model's uiState drives everything drawn here: stage picks which light
 * columns are lit and which tone plays, started and stage decide what a touch on the lights means,
 * and lastMs is both shown and checked against the stored best. The best time is read and written
 * through DataStoreManager and kept in local state for display. One ToneGenerator and the decoded
 * asset bitmaps are remembered for the life of the composable, and the tone generator is released
 * when it leaves composition.
 */
package com.example.reflexgames.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.ToneGenerator
import android.view.MotionEvent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.reflexgames.data.DataStoreManager
import com.example.reflexgames.ui.theme.Tokens
import com.example.reflexgames.viewmodel.F1ViewModel
import java.util.Locale

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun F1LightsScreen(
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    model: F1ViewModel = viewModel()
) {
    // Collecting the flow as state makes every field read below recompose the screen when the view
    // model emits a new state.
    val state by model.uiState.collectAsState()
    val context = LocalContext.current
    // Stays null until a stored best is read, and stays null if none was ever saved; null shows as
    // a dash.
    var bestMs by remember { mutableStateOf<Double?>(null) }
    // A single generator on the music stream at volume 80 is shared by every stage change, so it
    // is created once and freed only in the DisposableEffect on the next line.
    val tone = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }
    DisposableEffect(Unit) { onDispose { tone.release() } }

    // Keyed on Unit, this loads the stored best once, when the screen enters composition.
    LaunchedEffect(Unit) { bestMs = DataStoreManager.loadBestF1(context) }
    // Restarts each time lastMs changes. A null lastMs does nothing, so clearing the result never
    // touches the stored best.
    LaunchedEffect(state.lastMs) {
        state.lastMs?.let { ms ->
            val prev = DataStoreManager.loadBestF1(context)
            // The stored best is read again rather than taken from bestMs, so the comparison uses
            // whatever is saved. Only a strictly lower time replaces it: with 250 stored, 240 is
            // saved, and 250 or 260 leave 250 shown.
            if (prev == null || ms < prev) {
                DataStoreManager.saveBestF1(context, ms)
                bestMs = ms
            } else {
                bestMs = prev
            }
        }
    }

    // Keyed on stage, so one tone plays per stage change. Stages 0, 1 and 2 get a short beep,
    // stage 3 gets a longer acknowledge tone, and any other value is silent.
    LaunchedEffect(state.stage) {
        when {
            state.stage in 0..2 -> tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80)
            state.stage == 3 -> tone.startTone(ToneGenerator.TONE_PROP_ACK, 120)
            else -> {}
        }
    }

    // Each bitmap is decoded once and kept across recompositions. A missing or undecodable file
    // gives null, and each Image below is skipped on null.
    val homeImg = remember { loadAsset(context, "home/home.png") }
    val settingsImg = remember { loadAsset(context, "home/settings.png") }
    val jumpstartImg = remember { loadAsset(context, "home/jumpstart.png") }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1B1B1B)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 16.dp)
        ) {
            // ====== Header
            Spacer(Modifier.height(80.dp))

            // A touch on the light panel means two things. While started is true it reports a
            // reaction through onScreenTouched. While the lights are still coming on (stage 0 to
            // 2) it reports a jump start. Only ACTION_DOWN is acted on.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInteropFilter { me ->
                        if (me.action == MotionEvent.ACTION_DOWN) {
                            if (state.started) {
                                model.onScreenTouched()
                                return@pointerInteropFilter true
                            } else if (state.stage in 0..2) {
                                model.onJumpstart()
                                return@pointerInteropFilter true
                            }
                        }
                        // Returning false for every other event or state leaves the touch
                        // unconsumed.
                        false
                    },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Semáforo: 3 colunas, 3 círculos cada
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    // Three equal columns. Column col is lit when col < stage + 1, so stage 0
                    // lights column 0, stage 1 lights columns 0 and 1, and stage 2 lights all
                    // three. Any other stage, including 3, shows them all dark.
                    repeat(3) { col ->
                        val litInCol = when {
                            state.stage in 0..2 -> {
                                // acende as colunas até o stage atual
                                val activeCols = state.stage + 1
                                col < activeCols
                            }
                            else -> false
                        }
                        // weight(1f) gives each column a third of the row. The housing then takes
                        // 78% of that width.
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            // aspectRatio(0.33f) makes the housing about three times taller than
                            // wide. The corner radius, circle size and vertical padding come from
                            // its measured width: at 90dp wide they are 14.4dp, 64.8dp and about
                            // 7.65dp.
                            BoxWithConstraints(
                                modifier = Modifier
                                    .fillMaxWidth(0.78f)
                                    .aspectRatio(0.33f)
                            ) {
                                val cornerR = maxWidth * 0.16f
                                val innerCircle = maxWidth * 0.72f
                                val vPad = maxWidth * 0.085f

                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(cornerR))
                                        .background(Color(0xFF404040))
                                        .border(4.dp, Brush.verticalGradient(listOf(Color(0xFF666666), Color(0xFF000000))), RoundedCornerShape(cornerR))
                                        .padding(horizontal = 0.dp, vertical = vPad),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Column(
                                        modifier = Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.SpaceEvenly,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // The jump-start image is drawn inside every housing,
                                        // ahead of the circles in the same column, whenever the
                                        // view model flags a jump start and the asset loaded.
                                        if (state.jumpstart && jumpstartImg != null) {
                                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                                Image(
                                                    bitmap = jumpstartImg,
                                                    contentDescription = "Jumpstart",
                                                    modifier = Modifier.fillMaxWidth(0.78f),
                                                    contentScale = ContentScale.Fit
                                                )
                                            }
                                        }
                                        // Each housing has three circles. Only rows 1 and 2 turn
                                        // red in a lit column, while row 0 keeps the dark gradient
                                        // in every state.
                                        repeat(3) { row ->
                                            // a primeira linha nunca acende
                                            val fill = when {
                                                litInCol && row > 0 -> SolidColor(Tokens.Red)
                                                else -> Brush.verticalGradient(listOf(Color(0xFF2A2A2A), Color(0xFF000000)))
                                            }
                                            Box(
                                                modifier = Modifier
                                                    .size(innerCircle)
                                                    .clip(CircleShape)
                                                    .background(fill, CircleShape)
                                                    .border(5.dp, Brush.verticalGradient(listOf(Color(0xFF000000), Color(0xFF666666))), CircleShape)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(48.dp))

            // Reaction time display
            val ms = state.lastMs
            // Rounds to whole milliseconds with the default locale, so 234.6 shows as 235. Before
            // any result, 0 is shown.
            val display = if (ms != null) String.format("%.0f", ms) else "0"
            Row(verticalAlignment = Alignment.Bottom) {
                Text(display, color = Tokens.White, fontSize = 56.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(4.dp))
                Text("ms", color = Tokens.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(12.dp))
            val best = bestMs
            // Formatted with Locale.US and the unit attached, so 198.4 becomes "198ms". The dash
            // stands for no saved best.
            val bestStr = if (best != null) String.format(Locale.US, "%.0fms", best) else "—"
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(bestStr, color = Tokens.Red, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text("MY BEST", color = Tokens.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(36.dp))

            // ====== Botão central
            Box(
                modifier = Modifier
                    .size(200.dp)
                    .clip(CircleShape)
                    .border(5.dp, Brush.verticalGradient(listOf(Color(0xFF666666), Color(0xFF000000))), CircleShape)
                    .background(Color(0xFF1B1B1B))
                    .pointerInteropFilter { me ->
                        if (me.action == MotionEvent.ACTION_DOWN) {
                            // The start button only begins a sequence from the idle state, stage
                            // -1 with started false. Taps during a run or after a result are
                            // ignored here.
                            if (state.stage == -1 && !state.started) model.startSequence()
                        }
                        // Every event on the button is consumed, whatever the state, so touches
                        // there never reach other handlers.
                        true
                    },
                contentAlignment = Alignment.Center
            ) {
                // círculo interno
                Box(
                    modifier = Modifier
                        .size(160.dp)
                        .clip(CircleShape)
                        .background(Brush.verticalGradient(listOf(Color(0xFF2A2A2A), Color(0xFF1A1A1A))))
                )
                // triangle play
                Box(
                    modifier = Modifier
                        .size(116.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF191919)),
                    contentAlignment = Alignment.Center
                ) {
                    // Remembered inside the button so the triangle asset is decoded once. When it
                    // fails to load, the button shows only its circles.
                    val play = remember { loadAsset(context, "triangle/triangle.png") }
                    if (play != null) {
                        Image(
                            bitmap = play,
                            contentDescription = "Play",
                            modifier = Modifier.size(72.dp),
                            contentScale =  ContentScale.Fit
                        )
                    }
                }
            }
        }

        // ====== Toolbar
        if (homeImg != null) {
            // The toolbar icons come after the main Column in the same Box, so they are drawn on
            // top of it at the two top corners. Each click only calls the navigation callback
            // passed in.
            Image(
                bitmap = homeImg,
                contentDescription = "Home",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 10.dp, top = 10.dp)
                    .size(28.dp)
                    .clickable { onBack() },
                contentScale =  ContentScale.Fit
            )
        }
        // The settings icon is drawn only when its asset loaded, so a missing file leaves no tap
        // target for onOpenSettings.
        if (settingsImg != null) {
            Image(
                bitmap = settingsImg,
                contentDescription = "Settings",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 10.dp, end = 10.dp)
                    .size(28.dp)
                    .clickable { onOpenSettings() },
                contentScale =  ContentScale.Fit
            )
        }
    }
}

/**
 * Opens an asset by path and decodes it. The stream is closed by use. A null from the decoder, or
 * any exception while opening or decoding, gives null instead of a crash.
 */
private fun loadAsset(ctx: Context, name: String): ImageBitmap? {
    return try {
        ctx.assets.open(name).use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
    } catch (e: Exception) { null }
}
