/*
 * Shows a settings screen where the user picks one of three launcher logos and keeps that choice.
 * The choice is held in Compose state that starts as "Black" and is replaced once by the value
 * stored in DataStoreManager. Each tap updates that state, then saves it and passes it to
 * LauncherIconSwitcher in a coroutine tied to this screen. Each logo row shows a PNG from the
 * assets logos folder if one exists, and otherwise an SVG that Coil decodes. Both the Back text
 * and a home icon laid over the top-left corner call onBack.
 */
package com.example.reflexgames.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.example.reflexgames.data.DataStoreManager
import com.example.reflexgames.ui.theme.Tokens
import com.example.reflexgames.util.LauncherIconSwitcher
import java.io.IOException
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val logos = listOf("Black","White","Gradient")
    var selected by remember { mutableStateOf("Black") }
    val coroutine = rememberCoroutineScope()

    // load saved selection
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition, not on every
        // recomposition. Until it finishes, the rows show the "Black" default as selected, and a
        // null result (nothing saved) keeps that default.
        val saved = DataStoreManager.loadSelectedLogo(ctx)
        if (saved != null) selected = saved
    }

    // Load top-left home image
    val logoBitmap = remember { loadBitmap(ctx, "home/home.png") }

    // The Box lets the home image, which is remembered once and is null if home/home.png can't be
    // loaded, sit on top of the column's top-left corner.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            // header: title left, back right (top)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Settings", color = Tokens.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Back", color = Tokens.Red, modifier = Modifier.clickable { onBack() })
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text("Choose logo", color = Tokens.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(12.dp))

            Column(verticalArrangement = Arrangement.spacedBy(12.dp),  horizontalAlignment = Alignment.Start) {
                logos.forEach { name ->
                    val isSelected = selected == name
                    // background and clickable come before padding, so the whole padded tile is
                    // tinted and tappable. The selected row gets the lighter grey. The launched
                    // save and icon switch read selected, which this click has just set to name.
                    Row(modifier = Modifier.fillMaxWidth().background(if (isSelected) Color(0xFF1E1E1E) else Color(0xFF151515), shape = RoundedCornerShape(10.dp)).clickable { selected = name; coroutine.launch { DataStoreManager.saveSelectedLogo(ctx, selected); LauncherIconSwitcher.apply(ctx, selected) } }.padding(14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the icon and name all the spare width, which pushes the
                        // "Selected" label to the row's end.
                        Row(modifier = Modifier.weight(1f),  horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            // try PNG, then SVG via Coil SVG decoder
                            val hasPng = assetExists(ctx, "${name}.png")
                            // The bitmap is remembered per name, so each row decodes its PNG only
                            // once. A failed decode also gives null, and the row then falls back
                            // to the SVG.
                            val bmp = remember(name) {
                                if (hasPng) loadBitmap(ctx, "logos/${name}.png") else null
                            }
                            if (bmp != null) {
                                Image(bitmap = bmp, contentDescription = name, modifier = Modifier.size(48.dp))
                            } else {
                                // The android_asset file URI makes Coil read, for example,
                                // logos/Gradient.svg from the APK assets. SvgDecoder.Factory is
                                // set because Coil's default decoders don't handle SVG.
                                val request = ImageRequest.Builder(ctx).data("file:///android_asset/logos/${name}.svg").decoderFactory(SvgDecoder.Factory()).build()
                                val asyncPainter = rememberAsyncImagePainter(request)
                                Image(painter = asyncPainter, contentDescription = name, modifier = Modifier.size(48.dp))
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Text(name, color = Tokens.White)
                        }
                        if (isSelected) Text("Selected", color = Tokens.Red, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // top-left home image
        logoBitmap?.let {
            // This icon is a second way back, next to the Back text. ContentScale.Fit keeps the
            // whole image inside the 28dp box.
            Image(bitmap = it, contentDescription = "Home", modifier = Modifier.align(Alignment.TopStart)
                .padding(start = 10.dp, top = 10.dp).size(28.dp).clickable { onBack() }, contentScale = ContentScale.Fit)
        }
    }
}

/**
 * Only the logos folder is listed, so filename must be a bare name such as "Black.png". A null
 * listing or an IOException counts as the file being absent.
 */
private fun assetExists(ctx: Context, filename: String): Boolean {
    return try {
        val list = ctx.assets.list("logos") ?: emptyArray()
        list.contains(filename)
    } catch (_: IOException) {
        false
    }
}

/**
 * Returns null if the asset can't be opened or decodeStream can't decode it. use closes the stream
 * in both the success and the failure case.
 */
private fun loadBitmap(ctx: Context, path: String): ImageBitmap? {
    return try {
        ctx.assets.open(path).use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
    } catch (e: Exception) {
        null
    }
}
