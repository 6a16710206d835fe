/*
 * Shadow of Android's MidiOutputPort for the stand-in MIDI device (StandInMidi). The real port
 * reads packets from a file descriptor on a thread of its own, which Robolectric can't feed; this
 * one joins its device's open ports and keeps the receiver connected to it, into which the stand-in
 * plays bytes. Registered for every Robolectric run in robolectric.properties.
 */
package com.nordabex.juhbox.stubs

import android.media.midi.IMidiDeviceServer
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.IBinder
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MidiOutputPort::class)
class ShadowMidiOutputPort {
    var portNumber = 0
    var receiver: MidiReceiver? = null
    private lateinit var device: StandInMidi.Device

    @Implementation
    protected fun __constructor__(server: IMidiDeviceServer, token: IBinder, fd: FileDescriptor, portNumber: Int) {
        this.portNumber = portNumber
        device = StandInMidi.Device.of(server).also { it.ports += this }
    }

    @Implementation
    protected fun onConnect(receiver: MidiReceiver) {
        // Keeps only the latest receiver and replaces any earlier one, whereas Android's port
        // dispatches to every connected receiver.
        this.receiver = receiver
    }

    @Implementation
    protected fun close() {
        device.ports -= this
    }
}
