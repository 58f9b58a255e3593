package cyrivia.plugin.app.stt

/**
 * stt listeners or observer will listen to [STTData].
 *
 */
data class STTData(val state: STTState, val recognitionText: String = "")
