/*
 * Immutable value record for one event, whose sourceType field pairs with the companion's
 * constants.
 */
package com.nordabex.juhbox

data class MidiLearnEvent(
    val key: String,
    val sourceType: Int,
    val normalized: Float,
    val active: Boolean,
    val description: String
) {
    /**
     * The constructor accepts any Int for sourceType and never checks it against these values.
     */
    companion object {
        const val SOURCE_CONTINUOUS = 0
        const val SOURCE_NOTE = 1
        const val SOURCE_TRIGGER = 2
    }
}
