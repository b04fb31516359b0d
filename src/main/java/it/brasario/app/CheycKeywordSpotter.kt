/*
 * Detects a wake keyword in 16 kHz mono 16-bit PCM with a sherpa-onnx KeywordSpotter, then times
 * the spoken message that follows by loudness and reports both events to a Listener. Callers push
 * audio through offerPcm, which copies it and queues processPcm on a single worker thread.
 * setEnabled, beginMessageCapture and resumeWakeListening queue their state changes on that same
 * thread, so the state machine and timing fields are written there, apart from release. A detected
 * keyword moves LISTENING to WAITING_FOR_OPEN_BEEP, and a finished message moves MESSAGE to
 * WAITING_FOR_CLOSE_BEEP. In both waiting states audio is dropped until the caller calls
 * beginMessageCapture or resumeWakeListening.
 */
package it.brasario.app

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.sqrt

class CheycKeywordSpotter(
    context: Context,
) {
    /**
     * onWakeCommandConfirmed and onMessageFinished are called from the worker thread; onReady is
     * called on the thread that calls initialize.
     */
    interface Listener {
        fun onReady()
        fun onWakeCommandConfirmed()
        fun onMessageFinished()
        fun onError(message: String, error: Exception)
    }

    private enum class State {
        DISABLED,
        LISTENING,
        WAITING_FOR_OPEN_BEEP,
        MESSAGE,
        WAITING_FOR_CLOSE_BEEP,
        RELEASED,
    }

    /**
     * One thread keeps every queued audio chunk and state change in submission order, so state
     * needs no lock of its own.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Guards every native stream and spotter call so that release cannot free them while a decode
     * or reset is running.
     */
    private val nativeLock = Any()

    @Volatile private var released = false
    @Volatile private var ready = false
    @Volatile private var enabledRequested = false
    @Volatile private var formatErrorLogged = false

    private var listener: Listener? = null
    private var state = State.DISABLED
    /**
     * Milliseconds of audio processed so far, not wall time; message timeouts only advance while
     * chunks keep arriving.
     */
    private var audioClockMs = 0L
    private var lastMessageVoiceAtMs = 0L
    private var messageStartedAtMs = 0L
    private var messageSpeechStarted = false
    private var consecutiveMessageVoiceFrames = 0
    /**
     * Raw 16-bit amplitude units, the same scale calculateRms returns; only adapted while
     * LISTENING.
     */
    private var noiseFloorRms = 250.0

    private val keywordSpotter: KeywordSpotter
    private val stream: OnlineStream

    init {
        Log.i(TAG, "Inizio inizializzazione CHEYC")

        // Model files are relative paths under MODEL_DIR and are loaded through context.assets
        // below.
        val transducerConfig = OnlineTransducerModelConfig(
            encoder = "$MODEL_DIR/encoder-epoch-13-avg-2-chunk-8-left-64.int8.onnx",
            decoder = "$MODEL_DIR/decoder-epoch-13-avg-2-chunk-8-left-64.onnx",
            joiner = "$MODEL_DIR/joiner-epoch-13-avg-2-chunk-8-left-64.int8.onnx",
        )

        val modelConfig = OnlineModelConfig(
            transducer = transducerConfig,
            tokens = "$MODEL_DIR/tokens.txt",
            numThreads = 2,
            debug = false,
            provider = "cpu",
            modelType = "",
        )

        val config = KeywordSpotterConfig(
            featConfig = FeatureConfig(
                sampleRate = SAMPLE_RATE,
                featureDim = 80,
            ),
            modelConfig = modelConfig,
            maxActivePaths = 4,
            keywordsFile = "$MODEL_DIR/keywords.txt",
            keywordsScoreThreshold = 1.5f,
            keywordsThreshold = 0.15f,
            numTrailingBlanks = 1,
        )

        // Everything is built synchronously here, so a failure throws from the constructor and
        // ready is never set.
        keywordSpotter = KeywordSpotter(context.assets, config)
        stream = keywordSpotter.createStream()
        ready = true
        Log.i(TAG, "CHEYC inizializzato correttamente")
    }

    /**
     * Because initialization already finished in the constructor, onReady fires immediately unless
     * release was called.
     */
    fun initialize(listener: Listener) {
        this.listener = listener
        if (ready && !released) {
            listener.onReady()
        }
    }

    /**
     * Same gate offerPcm applies before its format check.
     */
    val isAcceptingAudio: Boolean
        get() = ready && enabledRequested && !released

    fun setEnabled(enabled: Boolean) {
        // enabledRequested changes at once on the caller's thread, so offerPcm starts or stops
        // accepting audio before the queued state change runs.
        if (released || enabledRequested == enabled) {
            return
        }
        enabledRequested = enabled
        worker.execute {
            if (released || !ready) return@execute

            if (enabled) {
                // Clears partial keyword hypotheses from earlier audio so a stale prefix cannot
                // complete a detection.
                resetKeywordStream()
                state = State.LISTENING
                Log.i(TAG, "Ascolto CHEYC attivato")
            } else {
                state = State.DISABLED
                Log.i(TAG, "Ascolto CHEYC disattivato")
            }
        }
    }

    fun beginMessageCapture() {
        if (released) return
        worker.execute {
            // Ignored while disabled, so a message cannot start after setEnabled(false) has been
            // called.
            if (released || !ready || !enabledRequested) return@execute

            resetKeywordStream()
            state = State.MESSAGE
            // Both timestamps start at the current audio clock, which makes the start timeout and
            // the maximum duration count from this point.
            messageStartedAtMs = audioClockMs
            lastMessageVoiceAtMs = messageStartedAtMs
            messageSpeechStarted = false
            consecutiveMessageVoiceFrames = 0
        }
    }

    fun resumeWakeListening() {
        if (released) return
        worker.execute {
            if (released || !ready) return@execute
            resetKeywordStream()
            // If listening was disabled meanwhile, this goes to DISABLED instead of resuming.
            state = if (enabledRequested) State.LISTENING else State.DISABLED
        }
    }

    /**
     * Riceve audio PCM: mono, 16 bit, 16 kHz.
     * Crea una copia dei dati, poi li processa in background.
     */
    fun offerPcm(
        pcmData: ByteArray,
        samplesPerSec: Int,
        channels: Int,
        bytesPerSample: Int,
    ) {
        if (released || !ready || !enabledRequested || pcmData.isEmpty()) return

        if (samplesPerSec != SAMPLE_RATE ||
            channels != CHANNELS ||
            bytesPerSample != BYTES_PER_SAMPLE
        ) {
            if (!formatErrorLogged) {
                formatErrorLogged = true
                Log.e(
                    TAG,
                    "Formato PCM non valido: " +
                        "$samplesPerSec Hz, " +
                        "$channels canale/i, " +
                        "$bytesPerSample byte/campione",
                )
            }
            return
        }

        // Copies the buffer because the caller may reuse pcmData before the worker reads it.
        val copy = pcmData.copyOf()
        worker.execute { processPcm(copy) }
    }

    private fun processPcm(data: ByteArray) {
        // Re-checked on the worker because flags may have changed while the chunk was queued.
        if (released || !ready || !enabledRequested) return
        if (data.size < BYTES_PER_SAMPLE) return
        if (state == State.DISABLED || state == State.RELEASED) return

        // Bytes become milliseconds at 32,000 bytes per second: 3,200 bytes add 100 ms, and a
        // 10-byte chunk rounds to 0 but still adds 1.
        audioClockMs += max(1L, data.size * 1_000L / (SAMPLE_RATE * BYTES_PER_SAMPLE * CHANNELS).toLong())

        val chunkRms = calculateRms(data)

        when (state) {
            State.LISTENING -> {
                updateNoiseFloor(chunkRms)
                processWakeCommand(data)
            }

            State.MESSAGE -> processMessageAudio(chunkRms)

            State.WAITING_FOR_OPEN_BEEP,
            State.WAITING_FOR_CLOSE_BEEP,
            State.DISABLED,
            State.RELEASED,
            -> Unit
        }
    }

    private fun processWakeCommand(mixedPcm: ByteArray) {
        // Decodes little-endian signed 16-bit samples to floats in [-1, 1); with an odd byte count
        // the last byte is ignored.
        val monoSamples = FloatArray(mixedPcm.size / 2)
        var offset = 0
        for (index in monoSamples.indices) {
            val sample = (
                (mixedPcm[offset].toInt() and 0xFF) or
                    (mixedPcm[offset + 1].toInt() shl 8)
                ).toShort()
            monoSamples[index] = sample.toFloat() / 32768.0f
            offset += 2
        }

        try {
            synchronized(nativeLock) {
                // Re-checked under the lock so a released stream is never fed and a state changed
                // by another task is respected.
                if (released || state != State.LISTENING) return
                stream.acceptWaveform(monoSamples, SAMPLE_RATE)
                while (keywordSpotter.isReady(stream)) {
                    keywordSpotter.decode(stream)
                    val result = keywordSpotter.getResult(stream)
                    if (result.keyword.isNotBlank()) {
                        Log.i(TAG, "CHEYC_DETECTED keyword=${result.keyword}")
                        // Resets before notifying so the same keyword is not reported again from
                        // the remaining frames.
                        keywordSpotter.reset(stream)
                        confirmWakeCommand()
                        // Returning leaves any undecoded frames in the stream; the next
                        // resetKeywordStream discards them.
                        return
                    }
                }
            }
        } catch (error: Exception) {
            notifyError("Errore durante il riconoscimento CHEYC.", error)
        }
    }

    private fun confirmWakeCommand() {
        // Guard against a second detection; after this, processPcm drops audio until the caller
        // moves the state on.
        if (state != State.LISTENING) return
        state = State.WAITING_FOR_OPEN_BEEP
        listener?.onWakeCommandConfirmed()
    }

    private fun processMessageAudio(rms: Double) {
        val elapsed = audioClockMs - messageStartedAtMs
        // Threshold is 1.65 times the noise floor plus 180, never below 650: a floor of 250 gives
        // 592.5, so 650 is used; a floor of 400 gives 840.
        val speechThreshold = max(650.0, noiseFloorRms * 1.65 + 180.0)
        val hasVoice = rms >= speechThreshold

        if (hasVoice) {
            consecutiveMessageVoiceFrames += 1
            // Needs 3 loud chunks in a row, so a single click does not count as the start of
            // speech.
            if (!messageSpeechStarted && consecutiveMessageVoiceFrames >= MESSAGE_VOICE_FRAMES_REQUIRED) {
                messageSpeechStarted = true
            }
            if (messageSpeechStarted) {
                // Only confirmed speech refreshes the silence timer, so isolated loud chunks
                // before the start do not extend the start timeout.
                lastMessageVoiceAtMs = audioClockMs
            }
        } else {
            consecutiveMessageVoiceFrames = 0
        }

        // Ends after 1,200 ms of quiet following speech, after 5,000 ms with no speech, or after
        // 30,000 ms in any case.
        val ended =
            (messageSpeechStarted && audioClockMs - lastMessageVoiceAtMs >= MESSAGE_END_SILENCE_MS) ||
                (!messageSpeechStarted && elapsed >= MESSAGE_START_TIMEOUT_MS) ||
                elapsed >= MESSAGE_MAX_DURATION_MS

        if (ended) {
            state = State.WAITING_FOR_CLOSE_BEEP
            listener?.onMessageFinished()
        }
    }

    private fun updateNoiseFloor(rms: Double) {
        // Loud chunks above max(900, 2.2 × floor) are skipped so a spoken keyword does not raise
        // the floor.
        if (rms <= max(900.0, noiseFloorRms * 2.2)) {
            // Moves 1.5 % toward the new value: a floor of 250 and an rms of 400 give 252.25, kept
            // within 80 to 6,000.
            noiseFloorRms = (noiseFloorRms * 0.985 + rms * 0.015).coerceIn(80.0, 6_000.0)
        }
    }

    private fun resetKeywordStream() {
        synchronized(nativeLock) {
            if (!released) {
                keywordSpotter.reset(stream)
            }
        }
        // Clears the message voice tracking as well, so a later message capture starts without
        // previous voice counts.
        messageSpeechStarted = false
        consecutiveMessageVoiceFrames = 0
    }

    /**
     * Returns the root mean square of the raw signed samples, not normalized, to match the
     * constants in processMessageAudio and updateNoiseFloor.
     */
    private fun calculateRms(data: ByteArray): Double {
        if (data.size < 2) return 0.0
        var offset = 0
        var sum = 0.0
        var count = 0
        while (offset + 1 < data.size) {
            val sample = (
                (data[offset].toInt() and 0xFF) or
                    (data[offset + 1].toInt() shl 8)
                ).toShort().toDouble()
            sum += sample * sample
            count += 1
            offset += 2
        }
        return if (count == 0) 0.0 else sqrt(sum / count)
    }

    private fun notifyError(message: String, error: Exception) {
        Log.e(TAG, message, error)
        listener?.onError(message, error)
    }

    fun release() {
        if (released) return
        released = true
        enabledRequested = false
        ready = false
        state = State.RELEASED

        // Drops queued tasks; a task already running is not awaited, and the lock below makes the
        // native release wait for it to leave its locked section.
        worker.shutdownNow()
        synchronized(nativeLock) {
            stream.release()
            keywordSpotter.release()
        }
        // Clearing the listener after release means no callbacks are delivered from then on.
        listener = null
        Log.i(TAG, "CHEYC rilasciato")
    }

    companion object {
        private const val TAG = "CHEYC_SHERPA"
        private const val MODEL_DIR = "sherpa-kws-cheyc"
        private const val SAMPLE_RATE = 16_000
        private const val BYTES_PER_SAMPLE = 2
        private const val CHANNELS = 1

        private const val MESSAGE_VOICE_FRAMES_REQUIRED = 3
        private const val MESSAGE_END_SILENCE_MS = 1_200L
        private const val MESSAGE_START_TIMEOUT_MS = 5_000L
        private const val MESSAGE_MAX_DURATION_MS = 30_000L
    }
}
