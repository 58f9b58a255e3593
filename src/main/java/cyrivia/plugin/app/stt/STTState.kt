/*
 * Closed set of engine states, where only Error carries a message.
 */
package cyrivia.plugin.app.stt

sealed class STTState {
  object Idle : STTState()
  object Waiting : STTState()
  object Running : STTState()
  object Finishing : STTState()
  data class Error(val errMsg: String) : STTState()
}
