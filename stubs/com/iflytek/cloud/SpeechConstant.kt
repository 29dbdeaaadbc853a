// Stand-in for iFlytek's SpeechConstant (not served; vendor SDK): the parameter keys and values
// the app sets on the recognizer and the synthesizer.
package com.iflytek.cloud

object SpeechConstant {
  const val PARAMS = "params"
  const val ENGINE_TYPE = "engine_type"
  const val TYPE_CLOUD = "cloud"
  const val VOICE_NAME = "voice_name"
  const val SPEED = "speed"
  const val PITCH = "pitch"
  const val VOLUME = "volume"
  const val STREAM_TYPE = "stream_type"
  const val AUDIO_SOURCE = "audio_source"
  const val TEXT_ENCODING = "text_encoding"
  const val RESULT_TYPE = "result_type"
  const val LANGUAGE = "language"
  const val SAMPLE_RATE = "sample_rate"
  const val SPEECH_TIMEOUT = "speech_timeout"
  const val VAD_BOS = "vad_bos"
  const val VAD_EOS = "vad_eos"
}
