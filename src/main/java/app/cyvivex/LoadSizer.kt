/*
 * Builds the LED step lists of the chaos transition effects and turns each step into a bit frame.
 * load runs in a coroutine because the batch send suspends, and it reads the connection state
 * once, so the returned PresetSettings matches what was actually sent. measure needs only that
 * object: SplitLeft's 126 steps fill 63 packets, which gives 1260 bytes.
 */
package app.cyvivex

import app.cyvivex.TransitionEffect.*
import app.drabevia.protocol.LedFrame
import app.light.DrabeVia
import kotlin.math.abs
import kotlin.random.Random

/**
 * Step sequences of the chaos transition effects. A step is an 8-byte frame with one bit per LED
 * of the tube (LED 0 is bit 0 of the first byte). load sends an effect's steps to a flex tube as
 * animation packets under the effect's id; measure gives the bytes they took, which sets how long
 * the effect plays.
 */
object LoadSizer {
    private const val LEDS = 42
    private const val PACKET_BYTES = 20

    suspend fun load(effect: TransitionEffect): PresetSettings {
        val steps = steps(effect).map { frame(it) }
        val loaded = DrabeVia.isFlexConnected
        @Suppress("UNCHECKED_CAST")
        if (loaded) DrabeVia.sendBatch(LedFrame.commands.buildAnimationPackets(effect.id, steps) as List<ByteArray>)
        // An effect the tube never got is disabled.
        return PresetSettings(effect, loaded, steps.size)
    }

    // Two steps go in one packet.
    fun measure(sequence: PresetSettings): Int =
        if (sequence.enabled) (sequence.stepCount + 1) / 2 * PACKET_BYTES else 0

    private fun frame(leds: List<Int>): ByteArray {
        val frame = ByteArray(8)
        // LED n sets bit n % 8 of byte n / 8, so LED 41 sets bit 1 of byte 5 (0x02). With 42 LEDs
        // only bytes 0 to 5 are used, and an LED listed twice sets the same bit again.
        for (led in leds) frame[led / 8] = (frame[led / 8].toInt() or (1 shl (led % 8))).toByte()
        return frame
    }

    private fun steps(effect: TransitionEffect): List<List<Int>> {
        val all = (0 until LEDS).toList()
        val centre = LEDS / 2
        // Patterns that move along the tube repeat every LEDS steps (k is the step within a round).
        return when (effect) {
            SuperFlash -> List(48) { if (it % 2 == 0) all else emptyList() }
            // Even LEDs light on even steps and odd LEDs on odd ones, so the two halves alternate
            // 32 times each.
            SuperBlink -> List(64) { step -> all.filter { it % 2 == step % 2 } }
            // A new random LED is drawn for each step, so the sequence differs on every load.
            RandomBlink -> List(2 * LEDS) { listOf(Random.nextInt(LEDS)) }
            // 5 and 42 share no factor, so the dot lands on every LED once a round.
            Teleport -> List(2 * LEDS) { listOf(it % LEDS * 5 % LEDS) }
            TeleportReverse -> List(2 * LEDS) { listOf(LEDS - 1 - it % LEDS * 5 % LEDS) }
            // The dot moves from LED 21 (k 0) down to LED 0 (k 21) and back up to LED 20 (k 41).
            BounceLeft -> List(2 * LEDS) { listOf(abs(centre - it % LEDS)) }
            BounceRight -> List(2 * LEDS) { listOf(LEDS - 1 - abs(centre - it % LEDS)) }
            // A dot runs to the centre, from the right end or the left one, and splits to both ends.
            SplitLeft -> List(3 * LEDS) { val k = it % LEDS; if (k < centre) listOf(LEDS - 1 - k) else listOf(LEDS - 1 - k, k) }
            // For k below 21 one dot climbs from LED 0 to 20. From k 21 a pair runs apart,
            // starting at 20 and 21 and ending at 0 and 41.
            SplitRight -> List(3 * LEDS) { val k = it % LEDS; if (k < centre) listOf(k) else listOf(LEDS - 1 - k, k) }
        }
    }
}
