// Stand-in for the sherpa-onnx keyword spotter: its native engine is served for Android devices
// only and needs model files that can't be had here. Written from CheycKeywordSpotter's calls alone.
// It reports the keyword of the assets' keywords file once the audio accepted since the last reset
// holds a voiced stretch (RMS over a fixed threshold for about 0.3 s) followed by quiet.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

class FeatureConfig(
    val sampleRate: Int,
    val featureDim: Int,
)

class OnlineTransducerModelConfig(
    val encoder: String,
    val decoder: String,
    val joiner: String,
)

class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig,
    val tokens: String,
    val numThreads: Int,
    val debug: Boolean,
    val provider: String,
    val modelType: String,
)

class KeywordSpotterConfig(
    val featConfig: FeatureConfig,
    val modelConfig: OnlineModelConfig,
    val maxActivePaths: Int,
    val keywordsFile: String,
    val keywordsScoreThreshold: Float,
    val keywordsThreshold: Float,
    val numTrailingBlanks: Int,
)

class KeywordSpotterResult(val keyword: String)

class OnlineStream {
    internal val samples = ArrayDeque<Float>()
    internal var frameLength = 160
    internal var voicedFrames = 0
    internal var detected = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        frameLength = sampleRate / 100
        samples.forEach { this.samples.addLast(it) }
    }

    fun release() {
        samples.clear()
    }
}

class KeywordSpotter(assetManager: AssetManager, config: KeywordSpotterConfig) {
    private val keyword: String = assetManager.open(config.keywordsFile).bufferedReader().use { reader ->
        reader.readLines().map { it.substringAfter('@').trim() }.first { it.isNotEmpty() }
    }

    fun createStream() = OnlineStream()

    fun isReady(stream: OnlineStream) = !stream.detected && stream.samples.size >= stream.frameLength

    /** Takes one 10 ms frame: a voiced run of VOICED_FRAMES or more ended by a quiet frame is the keyword. */
    fun decode(stream: OnlineStream) {
        var sum = 0.0
        repeat(stream.frameLength) { val s = stream.samples.removeFirst(); sum += s * s }
        if (sqrt(sum / stream.frameLength) >= VOICE_RMS) {
            stream.voicedFrames += 1
        } else {
            stream.detected = stream.voicedFrames >= VOICED_FRAMES
            stream.voicedFrames = 0
        }
    }

    fun getResult(stream: OnlineStream) = KeywordSpotterResult(if (stream.detected) keyword else "")

    fun reset(stream: OnlineStream) {
        stream.samples.clear()
        stream.voicedFrames = 0
        stream.detected = false
    }

    fun release() {}

    private companion object {
        const val VOICE_RMS = 0.05
        const val VOICED_FRAMES = 30
    }
}
