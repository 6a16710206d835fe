/*
 * Renders JuhCreatureView into 400×1200 bitmaps under Robolectric's native graphics and counts
 * near-black pixels to check where it draws. Each test lays the view out with show, moves time on
 * with later, then draws a frame or the overlay. After a wait, the tests draw a frame before
 * asking hasActiveGesture, expecting a finished gesture to be gone once it is drawn.
 */
package com.nordabex.juhbox

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.SystemClock
import android.view.ViewGroup
import com.nordabex.juhbox.JuhCreatureView.GestureKind
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JuhCreatureViewTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh, fully set-up activity
     * and view.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = JuhCreatureView(activity)

    // Tall, so that the clumps (at fractions of the size, sized by the width) leave the corners clear.
    private fun show(width: Int = W, height: Int = H) {
        activity.setContentView(view, ViewGroup.LayoutParams(width, height))
        // Runs the pending main-looper work so that layout has happened before the test looks at
        // the view.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Advances Robolectric's clock, which SystemClock.uptimeMillis follows, by ms and runs the
     * tasks that come due.
     */
    private fun later(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Always W×H, whatever size show gave, so a view of size zero yields a fully transparent
     * bitmap of this size.
     */
    private fun frame() = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    private fun overlay() = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).also { view.drawGestureOverlay(Canvas(it)) }

    /** Near-black pixels from (left, top) to (right, bottom), both inclusive. */
    private fun Bitmap.ink(left: Int, top: Int, right: Int, bottom: Int): Int {
        var count = 0
        for (y in top.coerceAtLeast(0)..bottom.coerceAtMost(height - 1)) {
            for (x in left.coerceAtLeast(0)..right.coerceAtMost(width - 1)) {
                val c = getPixel(x, y)
                // A pixel counts when it is nearly opaque (alpha over 200) and every colour
                // channel is under 60.
                if (Color.alpha(c) > 200 && maxOf(Color.red(c), Color.green(c), Color.blue(c)) < 60) count++
            }
        }
        return count
    }

    /**
     * Counts a square of side 2r+1 around (x, y); the default r = 6 gives 13×13 = 169 pixels.
     */
    private fun Bitmap.inkNear(x: Int, y: Int, r: Int = 6) = ink(x - r, y - r, x + r, y + r)

    private fun Bitmap.transparentCount(): Int {
        val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        return pixels.count { Color.alpha(it) == 0 }
    }

    @Test
    fun drawsInkCreaturesOnTransparentGroundAndKeepsAnimating() {
        show()
        val first = frame()
        // The clumps stand at (0.29, 0.38) and (0.49, 0.62) of the view.
        assertTrue(first.inkNear(116, 456, 20) > 400)
        assertTrue(first.inkNear(196, 744, 20) > 400)
        for ((x, y) in listOf(0 to 0, W - 1 to 0, 0 to H - 1, W - 1 to H - 1)) assertEquals(0, Color.alpha(first.getPixel(x, y)))
        // More than half of the 480 000 pixels must stay transparent.
        assertTrue(first.transparentCount() > W * H / 2)
        later(500)
        // Half a second later the frame must differ, so the creatures move with time even without
        // a gesture.
        assertFalse(first.sameAs(frame()))
    }

    @Test
    fun viewOfSizeZeroDrawsNothing() {
        show(0, 0)
        assertEquals(W * H, frame().transparentCount())
    }

    @Test
    fun semanticGestureReachesHoldsAndIsRemovedAfterRetract() {
        show()
        view.prepareGesture(GestureKind.TRIGGER, 360f, 60f, SystemClock.uptimeMillis())
        assertTrue(view.hasActiveGesture())
        later(500)
        assertTrue(frame().inkNear(360, 60) > 0)
        // At 1100 ms the gesture is still active, and it is gone 21 ms later, so reach, hold and
        // retract end between 1100 and 1121 ms after preparing.
        later(600)
        frame()
        assertTrue(view.hasActiveGesture())
        later(21)
        assertEquals(0, frame().inkNear(360, 60))
        assertFalse(view.hasActiveGesture())
    }

    @Test
    fun endFaderGestureEndsWithin280MsAndNeverLengthens() {
        show()
        view.beginFaderGesture("a", 360f, 60f)
        view.endFaderGesture("a")
        later(501)
        frame()
        assertFalse(view.hasActiveGesture())

        view.beginFaderGesture("b", 360f, 60f)
        later(1000)
        view.endFaderGesture("b")
        // Even after a one-second hold, 321 ms after release must be enough; how long the note was
        // held must not lengthen the release.
        later(321)
        frame()
        assertFalse(view.hasActiveGesture())
    }

    @Test
    fun updateFaderTargetMovesOnlyFaders() {
        show()
        view.beginFaderGesture("fader", 360f, 60f)
        view.prepareGesture(GestureKind.TRIGGER, 40f, 1160f, SystemClock.uptimeMillis())
        later(300)
        view.updateFaderTarget("fader", 360f, 1140f)
        // A key of the form semantic:N and a key never begun must both be ignored: the trigger arm
        // stays at (40, 1160), and nothing reaches (200, 1180).
        view.updateFaderTarget("semantic:1", 40f, 60f)
        view.updateFaderTarget("unknown", 200f, 1180f)
        val picture = frame()
        assertTrue(picture.inkNear(360, 1140) > 0)
        assertEquals(0, picture.inkNear(360, 60))
        assertTrue(picture.inkNear(40, 1160) > 0)
        assertEquals(0, picture.inkNear(40, 60))
        assertEquals(0, picture.inkNear(200, 1180))
    }

    @Test
    fun armUnderAnOccluderStopsAtItsEdgeAndTheOverlayDrawsTheRest() {
        show()
        // A 100×100 occluder centred on the arm's target.
        val occluder = RectF(300f, 1100f, 400f, 1200f)
        view.prepareGesture(GestureKind.TRIGGER, 350f, 1150f, SystemClock.uptimeMillis(), occluder)
        later(10)
        // At 10 ms the arm has not yet reached the occluder, so the overlay is still empty.
        assertEquals(W * H, overlay().transparentCount())

        later(490)
        val below = frame()
        val above = overlay()
        // The arm enters through the top edge, near x = 332, from either clump.
        assertTrue(below.inkNear(332, 1096, 8) > 0)
        // Inside the occluder, 16 pixels in from each edge, the underlying frame has no ink.
        assertEquals(0, below.ink(316, 1116, 384, 1184))
        assertTrue(above.inkNear(350, 1150) > 0)
        // All of the overlay's ink lies within the occluder widened by 16 pixels to the left and
        // top (284 = 300 − 16, 1084 = 1100 − 16).
        assertEquals(above.ink(0, 0, W, H), above.ink(284, 1084, 400, 1200))
    }

    private companion object {
        const val W = 400
        const val H = 1200
    }
}
