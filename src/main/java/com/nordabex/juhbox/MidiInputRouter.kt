/*
 * Connects to Android MIDI devices that have output ports and attaches a byte parser to each port.
 * The parser turns the incoming bytes into note callbacks and MIDI-Learn events, which it posts to
 * the main looper. start() registers a device callback on the same main-looper handler and opens
 * the devices already present. Asynchronous openDevice results and add/remove events then update
 * the shared connections and opening sets. Each connected port gets its own ChannelReceiver with
 * its own running-status state. Status reports list the connected device names joined by " + ", or
 * null when none are connected, and close() undoes start().
 */
package com.nordabex.juhbox

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.Looper
import java.util.Locale

/** Forwards MIDI notes and also exposes incoming commands as MIDI-Learn control targets. */
class MidiInputRouter(
    context: Context,
    private val onNoteOn: (channel: Int, midi: Int, velocity: Int) -> Unit,
    private val onNoteOff: (channel: Int, midi: Int) -> Unit,
    private val onControl: (MidiLearnEvent) -> Unit,
    private val onDisconnect: () -> Unit,
    private val onStatus: (String?) -> Unit,
) {
    /**
     * Null when the MIDI service is unavailable; start() then reports a null status and opens
     * nothing.
     */
    private val manager = context.getSystemService(Context.MIDI_SERVICE) as? MidiManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by MidiDeviceInfo.id, while opening holds the ids whose openDevice is still pending,
     * so the same device is not opened twice at once.
     */
    private val connections = mutableMapOf<Int, Connection>()
    private val opening = mutableSetOf<Int>()
    /**
     * Makes start() and close() no-ops when repeated, and tells late openDevice results to discard
     * the device.
     */
    private var running = false

    fun start() {
        if (running) return
        running = true
        val current = manager
        if (current == null) {
            onStatus(null)
            return
        }
        current.registerDeviceCallback(callback, handler)
        // Devices attached later arrive through onDeviceAdded, and the guards in open() absorb any
        // device that is reported both ways.
        current.devices.forEach(::open)
        reportStatus()
    }

    fun close() {
        if (!running) return
        running = false
        manager?.unregisterDeviceCallback(callback)
        connections.values.forEach(::close)
        connections.clear()
        // Clearing opening lets a later start() open devices again even if earlier opens are still
        // pending.
        opening.clear()
        onStatus(null)
    }

    private val callback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(device: MidiDeviceInfo) = open(device)

        override fun onDeviceRemoved(device: MidiDeviceInfo) {
            opening.remove(device.id)
            connections.remove(device.id)?.let(::close)
            // Fires for every removed device, including ones that were never opened or had no
            // output ports.
            onDisconnect()
            reportStatus()
        }
    }

    private fun open(info: MidiDeviceInfo) {
        val current = manager ?: return
        // Skips devices with no output ports, devices already connected, and devices with an open
        // in flight; opening.add returns false for the last case.
        if (!running || info.outputPortCount <= 0 || connections.containsKey(info.id) || !opening.add(info.id)) return
        current.openDevice(info, { device ->
            opening.remove(info.id)
            // close() may have run while the open was pending, so a device that arrives late, or
            // opens twice across close() and start(), is closed instead of being stored.
            if (!running || device == null || connections.containsKey(info.id)) {
                device?.close()
                reportStatus()
                return@openDevice
            }
            // Each port gets its own receiver, so parser state never mixes bytes from different
            // ports; ports that return null or throw on connect are skipped.
            val ports = buildList<PortConnection> {
                for (index in 0 until info.outputPortCount) {
                    val port = device.openOutputPort(index) ?: continue
                    val receiver = ChannelReceiver()
                    try {
                        port.connect(receiver)
                        add(PortConnection(port, receiver))
                    } catch (_: Exception) {
                        port.close()
                    }
                }
            }
            // A device with no usable port is closed instead of being kept.
            if (ports.isEmpty()) device.close()
            else connections[info.id] = Connection(deviceName(info), device, ports)
            reportStatus()
        }, handler)
    }

    /**
     * Takes the first non-blank of product, name and manufacturer, or "MIDI" if all are blank or
     * missing.
     */
    private fun deviceName(info: MidiDeviceInfo): String = info.properties.let { props ->
        listOf(
            props.getString(MidiDeviceInfo.PROPERTY_PRODUCT),
            props.getString(MidiDeviceInfo.PROPERTY_NAME),
            props.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER),
        ).firstOrNull { !it.isNullOrBlank() } ?: "MIDI"
    }

    private fun reportStatus() {
        // distinct shows two identical devices once, for example "Keys + Pads"; an empty result
        // becomes null.
        val names = connections.values.map { it.name }.distinct().joinToString(" + ")
        onStatus(names.ifBlank { null })
    }

    /**
     * Each close is wrapped separately, so one failing port does not stop the rest or the device
     * from closing.
     */
    private fun close(connection: Connection) {
        connection.ports.forEach { port ->
            try { port.port.close() } catch (_: Exception) {}
        }
        try { connection.device.close() } catch (_: Exception) {}
    }

    /**
     * Events are posted rather than called, so onControl runs on the main looper instead of the
     * thread that calls onSend.
     */
    private fun postControl(event: MidiLearnEvent) = handler.post { onControl(event) }

    private inner class ChannelReceiver : MidiReceiver() {
        /**
         * Holds up to two data bytes of the current message; status, expected and count carry
         * running status between calls.
         */
        private val data = IntArray(2)
        private val sysEx = ArrayList<Int>(32)
        private var status = 0
        private var expected = 0
        private var count = 0
        private var inSysEx = false

        override fun onSend(bytes: ByteArray, offset: Int, length: Int, timestamp: Long) {
            // Clamps the range to the array, and a negative offset starts at 0.
            val end = (offset + length).coerceAtMost(bytes.size)
            for (index in offset.coerceAtLeast(0) until end) consume(bytes[index].toInt() and 0xFF)
        }

        private fun consume(value: Int) {
            // Real-time bytes may appear anywhere, even inside SysEx, and they leave running
            // status and the SysEx buffer untouched.
            if (value >= 0xF8) {
                consumeRealtime(value)
                return
            }
            // Any status byte other than F7 ends an unterminated SysEx, which is dropped, and is
            // then read as usual.
            if (inSysEx && value and 0x80 != 0 && value != 0xF7) {
                inSysEx = false
                sysEx.clear()
            }
            if (inSysEx) {
                sysEx.add(value)
                if (value == 0xF7) finishSysEx()
                return
            }
            if (value and 0x80 != 0) {
                // A new status byte always restarts data collection.
                count = 0
                when {
                    value == 0xF0 -> {
                        inSysEx = true
                        sysEx.clear()
                        sysEx.add(value)
                        status = 0
                        expected = 0
                    }
                    value in 0xF1..0xF7 -> {
                        status = value
                        expected = when (value) {
                            0xF1, 0xF3 -> 1
                            0xF2 -> 2
                            else -> 0
                        }
                        // F4, F5, F6 and a stray F7 carry no data, so status is cleared and the
                        // data bytes that follow are ignored.
                        if (expected == 0) status = 0
                    }
                    else -> {
                        status = value
                        expected = channelDataLength(value)
                    }
                }
                return
            }
            // Data bytes with no active status are dropped.
            if (status == 0 || expected <= 0) return
            if (count < data.size) data[count] = value.coerceIn(0, 0x7F)
            count++
            if (count < expected) return
            val d1 = data[0]
            val d2 = if (expected > 1) data[1] else 0
            count = 0
            // Channel status stays set for running status, so 90 3C 64 3C 00 yields a note-on for
            // 60 at velocity 100 and then a note-off for 60. System-common status is cleared after
            // one message.
            if (status < 0xF0) dispatchChannel(status, d1, d2)
            else {
                dispatchSystemCommon(status, d1, d2)
                status = 0
                expected = 0
            }
        }

        private fun channelDataLength(value: Int): Int = when (value and 0xF0) {
            0x80, 0x90, 0xA0, 0xB0, 0xE0 -> 2
            0xC0, 0xD0 -> 1
            else -> 0
        }

        private fun dispatchChannel(value: Int, d1: Int, d2: Int) {
            val command = value and 0xF0
            val channel0 = value and 0x0F
            // The 1-based channel is used only in labels; callbacks and ids use channel0.
            val channel = channel0 + 1
            when (command) {
                0x80 -> {
                    val note = d1.coerceIn(0, 127)
                    handler.post { onNoteOff(channel0, note) }
                    postControl(MidiLearnEvent("note:$channel0:$note", MidiLearnEvent.SOURCE_NOTE, 0f, false, "NOTE $note · CH $channel"))
                }
                0x90 -> {
                    val note = d1.coerceIn(0, 127)
                    val velocity = d2.coerceIn(0, 127)
                    // Velocity 0 counts as note-off and reuses the 0x80 id, so a learned mapping
                    // sees both forms as the same control.
                    if (velocity == 0) {
                        handler.post { onNoteOff(channel0, note) }
                        postControl(MidiLearnEvent("note:$channel0:$note", MidiLearnEvent.SOURCE_NOTE, 0f, false, "NOTE $note · CH $channel"))
                    } else {
                        handler.post { onNoteOn(channel0, note, velocity) }
                        // Value is velocity scaled to 0..1; for example, velocity 64 gives about
                        // 0.504.
                        postControl(MidiLearnEvent("note:$channel0:$note", MidiLearnEvent.SOURCE_NOTE, velocity / 127f, true, "NOTE $note · CH $channel · VEL $velocity"))
                    }
                }
                0xA0 -> {
                    val note = d1.coerceIn(0, 127)
                    val pressure = d2.coerceIn(0, 127)
                    postControl(MidiLearnEvent("poly:$channel0:$note", MidiLearnEvent.SOURCE_CONTINUOUS, pressure / 127f, pressure > 0, "POLY PRESSURE $note · CH $channel"))
                }
                0xB0 -> {
                    val controller = d1.coerceIn(0, 127)
                    val value127 = d2.coerceIn(0, 127)
                    postControl(MidiLearnEvent("cc:$channel0:$controller", MidiLearnEvent.SOURCE_CONTINUOUS, value127 / 127f, value127 > 0, "CC $controller · CH $channel"))
                }
                0xC0 -> {
                    val program = d1.coerceIn(0, 127)
                    postControl(MidiLearnEvent("program:$channel0:$program", MidiLearnEvent.SOURCE_TRIGGER, 1f, true, "PROGRAM $program · CH $channel"))
                }
                0xD0 -> {
                    val pressure = d1.coerceIn(0, 127)
                    postControl(MidiLearnEvent("pressure:$channel0", MidiLearnEvent.SOURCE_CONTINUOUS, pressure / 127f, pressure > 0, "CHANNEL PRESSURE · CH $channel"))
                }
                0xE0 -> {
                    // 14-bit value with LSB first: 00 40 gives 8192, which maps to about 0.5 and
                    // counts as inactive, while 7F 7F gives 16383, which maps to 1.0.
                    val bend = d1.coerceIn(0, 127) or (d2.coerceIn(0, 127) shl 7)
                    postControl(MidiLearnEvent("bend:$channel0", MidiLearnEvent.SOURCE_CONTINUOUS, bend / 16_383f, bend != 8_192, "PITCH BEND · CH $channel"))
                }
            }
        }

        private fun dispatchSystemCommon(value: Int, d1: Int, d2: Int) {
            when (value) {
                0xF1 -> postControl(MidiLearnEvent("mtc", MidiLearnEvent.SOURCE_CONTINUOUS, d1 / 127f, true, "MTC QUARTER FRAME"))
                0xF2 -> {
                    // Same 14-bit LSB-first layout as pitch bend, scaled by 16383.
                    val position = d1 or (d2 shl 7)
                    postControl(MidiLearnEvent("song-position", MidiLearnEvent.SOURCE_CONTINUOUS, position / 16_383f, true, "SONG POSITION"))
                }
                0xF3 -> postControl(MidiLearnEvent("song-select:$d1", MidiLearnEvent.SOURCE_TRIGGER, 1f, true, "SONG SELECT $d1"))
            }
        }

        /**
         * Only START, CONTINUE, STOP and RESET produce events, with ids such as "rt:fa"; clock and
         * the other real-time bytes are ignored.
         */
        private fun consumeRealtime(value: Int) {
            val label = when (value) {
                0xFA -> "START"
                0xFB -> "CONTINUE"
                0xFC -> "STOP"
                0xFF -> "RESET"
                else -> return
            }
            postControl(MidiLearnEvent("rt:${value.toString(16)}", MidiLearnEvent.SOURCE_TRIGGER, 1f, true, "MIDI $label"))
        }

        private fun finishSysEx() {
            // Parser state is reset, so data bytes after F7 are ignored until a new status
            // arrives.
            inSysEx = false
            status = 0
            expected = 0
            count = 0
            // Buffers shorter than two bytes are discarded without an event.
            if (sysEx.size < 2) {
                sysEx.clear()
                return
            }
            // For example, F0 7F 7F 06 02 F7 gives offset 4 and command 02, which becomes id
            // "mmc:02" with label "MMC PLAY".
            val mmcStart = sysEx.mmcCommandOffset()
            if (mmcStart >= 0 && mmcStart < sysEx.size) {
                val command = sysEx[mmcStart] and 0x7F
                postControl(
                    MidiLearnEvent(
                        "mmc:${command.hex()}",
                        MidiLearnEvent.SOURCE_TRIGGER,
                        1f,
                        true,
                        "MMC ${mmcName(command)}",
                    )
                )
            } else {
                // The id uses at most the first 96 bytes, so messages that differ only after byte
                // 96 share an id; the label shows the first 8 bytes and an ellipsis beyond that.
                val id = "sysex:" + sysEx.take(96).joinToString("") { it.hex() }
                postControl(
                    MidiLearnEvent(
                        id,
                        MidiLearnEvent.SOURCE_TRIGGER,
                        1f,
                        true,
                        "SYSEX " + sysEx.take(8).joinToString(" ") { it.hex() } +
                            if (sysEx.size > 8) " …" else "",
                    )
                )
            }
            sysEx.clear()
        }

        // Universal real-time SysEx (F0 7F <device> 06 <command>) carries an MMC command.
        private fun List<Int>.mmcCommandOffset(): Int {
            // The device byte at index + 2 may be any value; buffers shorter than five bytes give
            // an empty range and return -1.
            for (index in 0..(size - 5)) {
                if (this[index] == 0xF0 && this[index + 1] == 0x7F && this[index + 3] == 6) {
                    return index + 4
                }
            }
            return -1
        }

        private fun mmcName(command: Int): String = when (command) {
            0x01 -> "STOP"
            0x02 -> "PLAY"
            0x03 -> "DEFERRED PLAY"
            0x04 -> "FAST FORWARD"
            0x05 -> "REWIND"
            0x06 -> "RECORD"
            0x07 -> "RECORD EXIT"
            0x09 -> "PAUSE"
            else -> "CMD ${command.hex()}"
        }

        /**
         * Masks to the low byte and prints two uppercase hex digits; Locale.US keeps the digits
         * ASCII.
         */
        private fun Int.hex(): String = String.format(Locale.US, "%02X", this and 0xFF)
    }

    /**
     * Keeps the device and its open ports together so close(connection) can release both.
     */
    private data class Connection(val name: String, val device: MidiDevice, val ports: List<PortConnection>)
    private data class PortConnection(val port: MidiOutputPort, val receiver: ChannelReceiver)
}
