/*
 * Hosts a full-screen creature view, a label along the bottom and a transparent overlay above
 * both, and feeds them MIDI from a router that onStart starts and onStop closes. Note-on begins a
 * fader gesture keyed by channel and note, note-off ends it, and a disconnect ends every gesture
 * still held. Trigger events aim a gesture at the label. While any gesture is active, the overlay
 * redraws that arm on top of the label each animation frame.
 */
package com.nordabex.juhbox

import android.app.Activity
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView

/** Shows the creature view with a MIDI label; held notes and trigger events make the creature reach. */
class MainActivity : Activity() {
    internal lateinit var creature: JuhCreatureView
    internal lateinit var label: TextView
    internal lateinit var gestureOverlay: View
    private lateinit var midi: MidiInputRouter
    /**
     * Keys of fader gestures that have begun and not yet ended; disconnect ends them all, because
     * no note-off will come for them.
     */
    private val heldNotes = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        creature = JuhCreatureView(this)
        label = TextView(this).apply {
            textSize = 18f
            setPadding(24, 12, 24, 24)
        }
        // Above the label, it draws the part of an arm that has passed over the label.
        gestureOverlay = object : View(this) {
            override fun onDraw(canvas: Canvas) {
                creature.drawGestureOverlay(canvas)
                if (creature.hasActiveGesture()) postInvalidateOnAnimation()
            }
        }
        setContentView(FrameLayout(this).apply {
            addView(creature, MATCH_PARENT, MATCH_PARENT)
            addView(label, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
            addView(gestureOverlay, MATCH_PARENT, MATCH_PARENT)
        })
        // The status text goes to the label, and a null status shows as NO MIDI.
        midi = MidiInputRouter(this, ::noteOn, ::noteOff, ::control, ::disconnect) { label.text = it ?: "NO MIDI" }
    }

    override fun onStart() {
        super.onStart()
        midi.start()
    }

    override fun onStop() {
        midi.close()
        super.onStop()
    }

    private fun noteOn(channel: Int, note: Int, velocity: Int) {
        val key = "note:$channel:$note"
        // Across the view by note; the louder, the higher.
        creature.beginFaderGesture(key, creature.width * note / 127f, creature.height * (1f - velocity / 127f))
        heldNotes += key
    }

    private fun noteOff(channel: Int, note: Int) {
        val key = "note:$channel:$note"
        creature.endFaderGesture(key)
        heldNotes -= key
    }

    private fun control(event: MidiLearnEvent) {
        label.text = event.description
        if (event.sourceType != MidiLearnEvent.SOURCE_TRIGGER) return
        // The label's frame in the layout's coordinates, which the creature shares because it
        // fills the layout from its origin. Passed last, it makes the creature's own arm stop at
        // the label's edge while the overlay draws the rest.
        val bounds = RectF(label.left.toFloat(), label.top.toFloat(), label.right.toFloat(), label.bottom.toFloat())
        creature.prepareGesture(JuhCreatureView.GestureKind.TRIGGER, bounds.centerX(), bounds.centerY(), SystemClock.uptimeMillis(), bounds)
        // Restarts the overlay's frame loop, which its onDraw keeps going only while a gesture is
        // active.
        gestureOverlay.invalidate()
    }

    private fun disconnect() {
        heldNotes.forEach(creature::endFaderGesture)
        heldNotes.clear()
    }
}
