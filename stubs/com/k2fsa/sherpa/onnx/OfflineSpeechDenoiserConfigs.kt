// Stand-in for the sherpa-onnx denoiser model settings that OfflineSpeechDenoiserModelConfig
// names; the native engine can't be had here and nothing reads their fields.
package com.k2fsa.sherpa.onnx

class OfflineSpeechDenoiserGtcrnModelConfig

class OfflineSpeechDenoiserDpdfNetModelConfig
