package com.nordabex.juhbox

import com.nordabex.juhbox.stubs.StandInMidi
import com.nordabex.juhbox.stubs.StandInMidi.Companion.bytes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MidiInputRouterTest {
    private val midi = StandInMidi()
    private val calls = mutableListOf<String>()
    private val events = mutableListOf<MidiLearnEvent>()
    private val statuses = mutableListOf<String?>()

    private fun router(withService: Boolean = true): MidiInputRouter {
        if (withService) midi.install()
        return MidiInputRouter(
            RuntimeEnvironment.getApplication(),
            onNoteOn = { channel, note, velocity -> calls += "on $channel $note $velocity" },
            onNoteOff = { channel, note -> calls += "off $channel $note" },
            onControl = { events += it },
            onDisconnect = { calls += "disconnect" },
            onStatus = { statuses += it },
        )
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    /** Starts a router with one device plugged in, and plays [hex] out of it. */
    private fun played(vararg hex: String): List<MidiLearnEvent> {
        // The device is plugged before start, so the router opens it at start; the events returned
        // is the shared field.
        val keys = midi.plug("Keys")
        router().start()
        idle()
        hex.forEach { midi.play(keys, bytes(it)) }
        idle()
        return events
    }

    private fun List<MidiLearnEvent>.labels() = map { it.description }

    @Test
    fun opensDevicesAtStartAndLaterNamesThemAndFollowsUnplugging() {
        val first = midi.plug("Keys")
        val twin = midi.plug("Keys")
        val silent = midi.plug("Pads", outputPorts = 0)
        val router = router()
        router.start()
        idle()
        // The two devices named Keys are reported once, and Pads, which has no output port, not at
        // all.
        assertEquals("Keys", statuses.last())
        assertFalse(midi.isOpen(silent))

        val later = midi.plug("Drums")
        idle()
        assertTrue(midi.isOpen(later))
        assertEquals("Keys + Drums", statuses.last())
        val reported = statuses.size
        // A second start must not report a new status.
        router.start()
        idle()
        assertEquals(reported, statuses.size)

        midi.unplug(later)
        idle()
        // Unplugging an open device calls onDisconnect once.
        assertEquals(listOf("disconnect"), calls)
        assertEquals("Keys", statuses.last())
        midi.unplug(first)
        midi.unplug(twin)
        idle()
        assertEquals(null, statuses.last())
        // Each of the three open devices that were unplugged fired one disconnect, and with none
        // left the status is null.
        assertEquals(3, calls.size)
    }

    @Test
    fun closeStopsEverythingAndClosesADeviceThatOpensLate() {
        val keys = midi.plug("Keys")
        val router = router()
        router.start()
        idle()
        assertTrue(midi.isOpen(keys))
        router.close()
        assertEquals(null, statuses.last())
        // close reports null and closes the device, and a device plugged afterwards is neither
        // opened nor reported.
        assertFalse(midi.isOpen(keys))
        midi.plug("Drums")
        idle()
        assertEquals(null, statuses.last())

        val late = router()
        late.start()
        // Closing straight after start, before the looper runs, must still leave the devices
        // closed once their opening completes.
        late.close()
        idle()
        assertFalse(midi.isOpen(keys))
        assertEquals(null, statuses.last())
    }

    @Test
    fun withoutMidiServiceStartReportsNone() {
        router(withService = false).start()
        // Without a midi service, start reports null at once, without the looper having to run.
        assertEquals(listOf(null), statuses)
    }

    @Test
    fun notesReachTheAppWithTheirLearnEvents() {
        val events = played("90 3C 64", "9F 3C 64", "80 3C 00", "9F 3C 00")
        // 9F is note-on on channel 16 (index 15); a note-on with velocity 0 counts as note-off, as
        // MIDI defines.
        assertEquals(listOf("on 0 60 100", "on 15 60 100", "off 0 60", "off 15 60"), calls)
        assertEquals(listOf("note:0:60", "note:15:60", "note:0:60", "note:15:60"), events.map { it.key })
        assertEquals(listOf(true, true, false, false), events.map { it.active })
        assertTrue(events.all { it.sourceType == MidiLearnEvent.SOURCE_NOTE })
        // Channels are counted from zero in keys and calls but from one in descriptions.
        assertEquals("NOTE 60 · CH 16 · VEL 100", events[1].description)
    }

    @Test
    fun channelMessagesBecomeLearnEvents() {
        // B0 01 10 02 00 uses running status: the second pair reuses the CC status and gives CC 2.
        val events = played("B0 07 7F", "C1 05", "A2 3C 40", "D3 00", "E0 00 40", "E0 7F 7F", "B0 01 10 02 00")
        assertEquals(
            listOf(
                "CC 7 · CH 1", "PROGRAM 5 · CH 2", "POLY PRESSURE 60 · CH 3", "CHANNEL PRESSURE · CH 4",
                "PITCH BEND · CH 1", "PITCH BEND · CH 1", "CC 1 · CH 1", "CC 2 · CH 1",
            ),
            events.labels(),
        )
        assertEquals(listOf("cc:0:7", "program:1:5", "poly:2:60", "pressure:3", "bend:0", "bend:0", "cc:0:1", "cc:0:2"), events.map { it.key })
        // active follows the value. A zero value and pitch bend at its centre (E0 00 40 = 8192)
        // are inactive, and full bend (7F 7F) gives normalized 1.
        assertEquals(listOf(true, true, true, false, false, true, true, false), events.map { it.active })
        // Program change is reported as a trigger.
        assertEquals(MidiLearnEvent.SOURCE_TRIGGER, events[1].sourceType)
        assertEquals(1f, events[5].normalized)
    }

    @Test
    fun systemMessagesAndParserState() {
        val events = played(
            "B0 07 90 3C", // a status byte drops the half-received CC
            "F1 10 20", "F2 00 40 30", "C0 01 F3 02 03", // system common cancels running status
            "F0 7D FA 01 F7", // real-time inside a SysEx
            "F0 7D 01 02 03 04 05 06 07 F7",
            "F0 7D 01 C0 05", // a status byte ends an unterminated SysEx
            "F0 7F 7F 06 02 F7", "F0 7F 00 06 0C F7",
        )
        assertEquals(
            listOf(
                "MTC QUARTER FRAME", "SONG POSITION", "PROGRAM 1 · CH 1", "SONG SELECT 2", "MIDI START", "SYSEX F0 7D 01 F7",
                "SYSEX F0 7D 01 02 03 04 05 06 …", "PROGRAM 5 · CH 1", "MMC PLAY", "MMC CMD 0C",
            ),
            events.labels(),
        )
        // 90 3C lacks its velocity byte and is cut off, so no note reaches the note callbacks.
        assertTrue(calls.isEmpty())
        // The FA inside the SysEx is reported at once, ahead of the SysEx. Descriptions show at
        // most eight SysEx bytes and then an ellipsis, while keys keep every byte. The SysEx that
        // C0 cuts short gives no event, and the 03 after F3 02 is dropped.
        assertEquals(
            listOf("mtc", "song-position", "program:0:1", "song-select:2", "rt:fa", "sysex:F07D01F7", "sysex:F07D01020304050607F7", "program:0:5", "mmc:02", "mmc:0C"),
            events.map { it.key },
        )
        // F2 00 40 is song position 0x40 × 128 = 8192, normalized over the 14-bit maximum of 16
        // 383.
        assertEquals(8192 / 16_383f, events[1].normalized)
    }

    @Test
    fun offsetAndLengthPastTheArrayAreClamped() {
        val keys = midi.plug("Keys")
        router().start()
        idle()
        // A length of 10 runs past the 3-byte array, and offset −2 lies before it; both plays must
        // still read just the three bytes.
        midi.play(keys, bytes("B0 07 7F"), offset = 0, length = 10)
        midi.play(keys, bytes("B0 07 40"), offset = -2, length = 5)
        idle()
        assertEquals(listOf("CC 7 · CH 1", "CC 7 · CH 1"), events.labels())
        // 0x40 = 64, so normalized is 64 / 127.
        assertEquals(64 / 127f, events[1].normalized)
    }
}
