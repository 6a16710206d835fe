/*
 * Drives MainActivity end to end. A StandInMidi service with one device is installed, the activity
 * is launched through the package's launcher intent, and MIDI bytes played from that device reach
 * it through its router. The field order matters: the service is installed and the device plugged
 * before the controller runs setup(), whose onStart opens the device.
 */
package com.nordabex.juhbox

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.nordabex.juhbox.stubs.StandInMidi
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val midi = StandInMidi().apply { install() }
    private val keys = midi.plug("Stand-in keys")
    private val controller = run {
        val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.nordabex.juhbox")!!
        // Checks that the manifest's launcher intent names MainActivity.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
    private val activity = controller.get()

    private fun play(hex: String, thenMs: Long) {
        midi.play(keys, StandInMidi.bytes(hex))
        // Moves the clock on after the bytes so that gestures can advance.
        ShadowLooper.idleMainLooper(thenMs, TimeUnit.MILLISECONDS)
    }

    private fun View.picture() = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    @Test
    fun startOpensTheDeviceNamedOnTheLabelAndStopClosesIt() {
        assertEquals("Stand-in keys", activity.label.text.toString())
        assertTrue(midi.isOpen(keys))
        controller.stop()
        assertFalse(midi.isOpen(keys))
    }

    @Test
    fun heldNoteReachesUntilNoteOffOrUnplugging() {
        play("90 3C 64", 300)
        assertTrue(activity.creature.hasActiveGesture())
        // 90 3C 64 is note-on for note 60 on channel 1 at velocity 100, and 80 3C 00 releases it;
        // 501 ms after the release the arm must be gone.
        play("80 3C 00", 501)
        activity.creature.picture()
        assertFalse(activity.creature.hasActiveGesture())

        play("90 3C 64", 300)
        // Unplugging while the note is still held must end the gesture through the disconnect
        // callback and reset the label.
        midi.unplug(keys)
        ShadowLooper.idleMainLooper(501, TimeUnit.MILLISECONDS)
        activity.creature.picture()
        assertFalse(activity.creature.hasActiveGesture())
        assertEquals("NO MIDI", activity.label.text.toString())
    }

    @Test
    fun triggerEventShowsItsLabelAndTheCreatureTouchesIt() {
        // FA is MIDI Start, a real-time message that the router reports as a trigger, so the
        // creature reaches for the label.
        play("FA", 600)
        val label = activity.label
        assertEquals("MIDI START", label.text.toString())
        val over = activity.gestureOverlay.picture()
        var ink = 0
        // Counts the nearly opaque overlay pixels inside the label's bounds.
        for (y in label.top until label.bottom) for (x in label.left until label.right) if (Color.alpha(over.getPixel(x, y)) > 200) ink++
        assertTrue(ink > 0)
    }
}
