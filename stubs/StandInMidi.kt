/*
 * Stand-in for MIDI keyboards and for Android's `midi` system service, which Robolectric (the
 * app's host here) does not publish. It is no driver and no MIDI service: it answers the calls that
 * Android's own MidiManager and MidiDevice make of the service, plugs and unplugs devices, and plays
 * bytes out of a device's output ports into the receivers connected to them (ShadowMidiOutputPort
 * hands it those ports). Tests and the start command only.
 */
package com.nordabex.juhbox.stubs

import android.content.Context
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.os.Binder
import android.os.Bundle
import java.io.FileDescriptor
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager

class StandInMidi : InvocationHandler {
    private val devices = mutableListOf<Device>()
    private val listeners = mutableListOf<IMidiDeviceListener>()
    private val openDevices = mutableMapOf<Any, Device>()
    private var nextId = 1
    private val binder = Binder()

    /** Publishes this stand-in as the `midi` service: call it before anything asks for that service. */
    fun install() = ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, proxy<IMidiManager>(this))

    /** The calls that MidiManager and MidiDevice make of the service. */
    override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? = when (method.name) {
        "asBinder" -> binder
        "getDevices" -> devices.map { it.info }.toTypedArray()
        "registerListener" -> listeners.add(args!![1] as IMidiDeviceListener)
        "unregisterListener" -> listeners.remove(args!![1])
        "openDevice" -> {
            // A device that is not plugged in yields a null server and token through the callback,
            // where Android's MIDI service throws IllegalArgumentException.
            val device = devices.firstOrNull { it.info == args!![1] }
            val deviceToken = device?.let { Binder().also { token -> openDevices[token] = it } }
            (args!![2] as IMidiDeviceOpenCallback).onDeviceOpened(device?.server, deviceToken)
        }
        "closeDevice" -> openDevices.remove(args!![1])
        else -> throw UnsupportedOperationException("stand-in MIDI service: ${method.name}")
    }

    fun plug(name: String, outputPorts: Int = 1): MidiDeviceInfo {
        val properties = Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, name) }
        val info = MidiDeviceInfo(
            MidiDeviceInfo.TYPE_VIRTUAL, nextId++, 0, outputPorts, arrayOf(), Array(outputPorts) { "out $it" },
            properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN,
        )
        devices += Device(info)
        listeners.toList().forEach { it.onDeviceAdded(info) }
        return info
    }

    fun unplug(info: MidiDeviceInfo) {
        devices.removeAll { it.info == info }
        listeners.toList().forEach { it.onDeviceRemoved(info) }
    }

    fun isOpen(info: MidiDeviceInfo): Boolean = openDevices.values.any { it.info == info }

    /** Plays bytes out of output port [port] of the device into every receiver connected to that port. */
    fun play(info: MidiDeviceInfo, bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset, port: Int = 0) {
        devices.first { it.info == info }.ports.filter { it.portNumber == port }.forEach { it.receiver?.send(bytes, offset, length) }
    }

    /** One device's server: it opens the device's output ports, and keeps those that are open. */
    class Device(val info: MidiDeviceInfo) : InvocationHandler {
        val ports = mutableListOf<ShadowMidiOutputPort>()
        val server: IMidiDeviceServer = proxy(this)
        private val binder = Binder()

        /**
         * Only asBinder and openOutputPort are answered, and any other call throws. The port's
         * descriptor is a fresh, unconnected FileDescriptor that carries no data, unlike the
         * socket a real device server returns.
         */
        override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? = when (method.name) {
            "asBinder" -> binder
            "openOutputPort" -> if (args!![1] as Int in 0 until info.outputPortCount) FileDescriptor() else null
            else -> throw UnsupportedOperationException("stand-in MIDI device: ${method.name}")
        }

        companion object {
            fun of(server: IMidiDeviceServer) = Proxy.getInvocationHandler(server) as Device
        }
    }

    companion object {
        /** The bytes that hex pairs separated by white space stand for, e.g. "90 3C 64". */
        fun bytes(hex: String): ByteArray = hex.split(" ").filter { it.isNotBlank() }.map { it.toInt(16).toByte() }.toByteArray()

        private inline fun <reified T> proxy(handler: InvocationHandler): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java), handler) as T
    }
}
