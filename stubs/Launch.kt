/*
 * The start command (README): under Robolectric, the app's host here, it plugs in stand-in MIDI
 * devices (StandInMidi), launches the Activity that the manifest's launcher intent names as Android
 * does, plays MIDI bytes out of the first device, lets frames pass, writes the window as a PNG and
 * prints the label. Surefire's plain run leaves it out; `-Dtest=Launch` runs it.
 *   -Ddevices  comma-separated device names (none when empty; "Stand-in keys" when not given)
 *   -Dmidi     hex bytes played out of the first device, e.g. "90 3C 64 FA"
 *   -Dms       milliseconds of frames after that (600)
 *   -Dscreen   where the PNG goes (target/screen.png)
 */
package com.nordabex.juhbox.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.nordabex.juhbox.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val midi = StandInMidi().apply { install() }
        val devices = (System.getProperty("devices") ?: "Stand-in keys").split(",").map { it.trim() }.filter { it.isNotEmpty() }.map { midi.plug(it) }
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()

        devices.firstOrNull()?.let { midi.play(it, StandInMidi.bytes(System.getProperty("midi").orEmpty())) }
        ShadowLooper.idleMainLooper(System.getProperty("ms")?.toLong() ?: 600L, TimeUnit.MILLISECONDS)

        val window = activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val screen = File(System.getProperty("screen") ?: "target/screen.png").absoluteFile
        screen.parentFile.mkdirs()
        screen.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("label: " + (activity as MainActivity).label.text)
        println("screen: $screen")
    }
}
