/*
 * Checks the CHEYC voice command against a microphone fed from a queue. Through the activity, a
 * voiced stretch followed by quiet opens a message, a longer quiet ends it, and listening resumes.
 * Switching the command off ends the microphone thread. Used directly, CheycKeywordSpotter drops
 * audio in the wrong PCM format and ends a message with only a short spike at the 5 s start
 * timeout.
 */
package it.brasario.app

import android.os.Looper
import android.widget.Switch
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToneGenerator

class WakeWordTest : AppTest() {
    /** The microphone: 100 ms chunks of 16 kHz mono 16-bit PCM, handed out as they are queued. */
    private val microphone = LinkedBlockingQueue<ByteArray>()

    /** [loud] ms of a voice-like tone then [quiet] ms of silence, in 100 ms chunks. */
    private fun speech(loud: Int, quiet: Int): List<ByteArray> =
        List(loud / 100) { ByteArray(3200).also { c -> for (i in 0 until 1600) tone(c, i, 8000 * sin(i * 0.2)) } } + List(quiet / 100) { ByteArray(3200) }

    /**
     * Writes one 16-bit sample little-endian, low byte first. The tone stays within ±8000, so the
     * high byte carries the sign.
     */
    private fun tone(chunk: ByteArray, i: Int, value: Double) {
        chunk[2 * i] = value.toInt().toByte()
        chunk[2 * i + 1] = (value.toInt() shr 8).toByte()
    }

    private fun wakeSwitch() = views().filterIsInstance<Switch>().first { it.text == "Comando vocale CHEYC" }

    /**
     * Lets the 150 ms after a beep pass on the main looper before more audio is queued.
     */
    private fun afterBeep() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))

    private fun startListening(): MainActivity {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Waits 20 ms for a chunk and reports 0 bytes read if none is queued, so the
                // reading thread keeps polling instead of blocking.
                val chunk = microphone.poll(20, TimeUnit.MILLISECONDS) ?: return 0
                chunk.copyInto(data, offset)
                return chunk.size
            }
        })
        launch("Anna")
        wakeSwitch().isChecked = true
        allowMicrophone()
        return activity
    }

    @Test fun wakeWordOpensAMessageThatEndsOnSilenceThenListensAgain() {
        startListening()
        // 500 ms of tone then 200 ms of quiet, which must be taken as the wake word.
        microphone += speech(500, 200)
        waitForStatus("CHEYC: in ascolto del messaggio")
        afterBeep()
        // The 1300 ms of quiet after the spoken part is what ends the message.
        microphone += speech(500, 1300)
        waitForStatus("CHEYC: messaggio concluso")
        // By the time the message has ended, exactly two tones have been played.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
        afterBeep()
        microphone += speech(500, 200)
        waitForStatus("CHEYC: in ascolto del messaggio")
    }

    @Test fun switchingOffStopsTheMicrophone() {
        startListening()
        // Found before switching off, because the thread is gone afterwards.
        val thread = Thread.getAllStackTraces().keys.first { it.name == "BrasaRio-microphone" }
        wakeSwitch().isChecked = false
        thread.join(2000)
        assertFalse(thread.isAlive)
        microphone += speech(500, 200)
        Thread.sleep(300)
        // speech(500, 200) makes 5 + 2 = 7 chunks, and all of them must still be queued.
        assertEquals(7, microphone.size) // nothing reads the microphone any more
    }

    private class Events : CheycKeywordSpotter.Listener {
        val seen = CopyOnWriteArrayList<String>()
        override fun onReady() { seen += "ready" }
        override fun onWakeCommandConfirmed() { seen += "confirmed" }
        override fun onMessageFinished() { seen += "finished" }
        override fun onError(message: String, error: Exception) { seen += message }
    }

    /**
     * Builds a spotter outside the activity, reporting to events and enabled at once.
     */
    private fun spotter(events: Events) = CheycKeywordSpotter(context).apply { initialize(events); setEnabled(true) }

    @Test fun wrongPcmFormatIsRefused() {
        val events = Events()
        val spotter = spotter(events)
        // The 500 ms at 8000 Hz is refused. The 200 ms of 16 kHz silence that follows then has no
        // voice before it, so nothing is confirmed.
        speech(500, 0).forEach { spotter.offerPcm(it, 8000, 1, 2) }
        speech(0, 200).forEach { spotter.offerPcm(it, 16000, 1, 2) }
        Thread.sleep(300)
        assertEquals(listOf("ready"), events.seen)
        speech(500, 200).forEach { spotter.offerPcm(it, 16000, 1, 2) }
        waitUntil("wake word") { "confirmed" in events.seen }
        spotter.release()
    }

    @Test fun aSingleSpikeDoesNotStartTheMessageWhichEndsAtTheStartTimeout() {
        val events = Events()
        val spotter = spotter(events)
        spotter.beginMessageCapture()
        // 100 ms of voice then 4800 ms of quiet: 4.9 s since capture began, just under the
        // timeout.
        speech(100, 4800).forEach { spotter.offerPcm(it, 16000, 1, 2) }
        Thread.sleep(300)
        assertFalse("finished" in events.seen)
        // One more 100 ms chunk brings the total to 5 s, so the message must now finish.
        speech(0, 100).forEach { spotter.offerPcm(it, 16000, 1, 2) }
        waitUntil("5 s start timeout") { "finished" in events.seen }
        spotter.release()
    }
}
