package com.example.reflexgames

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.robolectric.shadows.ShadowLooper

/** Moves Robolectric's clock on by [ms], running what the main Looper has due. */
fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, MILLISECONDS)

/**
 * Waits up to 5 s of real time for [condition], running [pump] meanwhile (the main Looper, or
 * Compose's waitForIdle): DataStore reads and writes on threads of its own.
 */
fun eventually(pump: () -> Unit = { ShadowLooper.idleMainLooper() }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "not so after 5 s" }
        pump()
        Thread.sleep(5)
    }
}

/** A finger down and up at ([x], [y]) px in the window, delivered at once, so the clock stays. */
fun Activity.touch(x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }
}

/** Waits for a node that [matcher] finds, letting Compose go on meanwhile. */
fun ComposeTestRule.waitForNode(matcher: SemanticsMatcher) =
    eventually(::waitForIdle) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
