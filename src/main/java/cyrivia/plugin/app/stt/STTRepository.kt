/*
 * Declares the speech engine contract: start and stop each return a Flow of STTData, and engine
 * state is observable.
 */
package cyrivia.plugin.app.stt

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * STT repository
 *
 */
interface STTRepository {
  fun engineStateListener(): StateFlow<STTState>
  fun start(): Flow<STTData>
  fun stop(): Flow<STTData>
  fun destroy()
}
