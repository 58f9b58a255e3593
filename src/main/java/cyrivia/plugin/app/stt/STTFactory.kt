package cyrivia.plugin.app.stt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

class STTFactory(
  private val context: Context,
  val cyriViaScope: CoroutineScope) : STTRepository {
  /**
   * Created on first use, which must be on the main thread.
   */
  private val mSpeechRecognizer by lazy {
    SpeechRecognizer.createSpeechRecognizer(context)
  }
  private var _engineState = MutableStateFlow<STTState>(STTState.Idle)
  val engineState: StateFlow<STTState> = _engineState.asStateFlow()

  internal val dataChannel = Channel<STTData>()

  internal fun setStatus(state: STTState) {
    synchronized(this) {
      _engineState.value = state
    }
  }

  private val mRecognitionListener = object : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
      setStatus(STTState.Waiting)
    }

    override fun onBeginningOfSpeech() {
      setStatus(STTState.Running)
    }

    override fun onRmsChanged(rmsdB: Float) {
    }

    override fun onBufferReceived(buffer: ByteArray?) {
    }

    override fun onEndOfSpeech() {
      setStatus(STTState.Finishing)
    }

    override fun onError(error: Int) {
      val errMsg = getErrorMessage(error)
      // Both codes map to "no speech"; they reset to Idle and deliver an Error item, while every
      // other code sets the Error state, cancels and hands the Error item to whoever waits.
      if (error == SpeechRecognizer.ERROR_CLIENT ||
        error == SpeechRecognizer.ERROR_NO_MATCH
      ) {
        /**
         * these two errors are edge situations: reset the engine
         * state and emit an error state data.
         */
        cyriViaScope.launch {
          setStatus(STTState.Idle)
          val data = STTData(STTState.Error(errMsg), errMsg)
          // The channel is unbuffered, so send suspends until a start or stop flow calls receive;
          // with no collector the coroutine waits in cyriViaScope.
          dataChannel.send(data)
          sendToAllWaiting(data)
        }
      } else {
        /**
         * Other errors are not normal: keep the error state and cancel recognition
         */
        setStatus(STTState.Error(errMsg))
        mSpeechRecognizer.cancel()
        sendToAllWaiting(STTData(STTState.Error(errMsg), errMsg))
      }
    }

    override fun onResults(results: Bundle?) {
      // A missing bundle or list yields an empty list, and index 0 then falls back to "", so the
      // text is never null.
      val srList = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?: arrayListOf()
      cyriViaScope.launch {
        // The result carries the state current when the coroutine runs, usually Finishing from
        // onEndOfSpeech; Idle is set only after send resumes, so observers see the result before
        // the reset.
        val data = STTData(engineState.value, srList.getOrElse(0) { "" })
        dataChannel.send(data)
        sendToAllWaiting(data)
        setStatus(STTState.Idle)
      }
    }

    override fun onPartialResults(partialResults: Bundle?) {
    }

    override fun onEvent(eventType: Int, params: Bundle?) {
    }
  }

  /**
   * A stop waits for the same item as the start before it, so the item goes to each one waiting.
   */
  private fun sendToAllWaiting(data: STTData) {
    while (dataChannel.trySend(data).isSuccess) Unit
  }

  private fun getErrorMessage(errorCode: Int): String {
    return when (errorCode) {
      SpeechRecognizer.ERROR_AUDIO -> "error audio"
      SpeechRecognizer.ERROR_CLIENT -> "no speech"
      SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "insufficient permissions"
      SpeechRecognizer.ERROR_NETWORK -> "error network"
      SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network time out"
      SpeechRecognizer.ERROR_NO_MATCH -> "no speech"
      SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "recognizer busy"
      SpeechRecognizer.ERROR_SERVER -> "error server"
      SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speech time out"
      /**
       * 以下error code 取值时做兼容处理
       */
      try {
        // Each guarded constant falls back to -1 if reading it throws, so that branch then matches
        // only -1 instead of failing the whole lookup.
        SpeechRecognizer.ERROR_TOO_MANY_REQUESTS
      } catch (err: Throwable) {
        -1
      } -> "too many requests"
      try {
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED
      } catch (err: Throwable) {
        -1
      } -> "server disconnected"
      try {
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
      } catch (err: Throwable) {
        -1
      } -> "language not supported"
      try {
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
      } catch (err: Throwable) {
        -1
      } -> "language unavailable"
      else -> "unknown error"
    }
  }

  override fun engineStateListener(): StateFlow<STTState> {
    return engineState
  }

  override fun start(): Flow<STTData> {
    return flow {
      val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
      intent.putExtra(
        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
      )
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
      mSpeechRecognizer.setRecognitionListener(mRecognitionListener)
      mSpeechRecognizer.startListening(intent)
      // Suspends until onResults or an error sends one item.
      emit(dataChannel.receive())
    }
  }

  override fun stop(): Flow<STTData> {
    return flow {
      mSpeechRecognizer.stopListening()
      // Waits for the result of the current session, so stop must follow a start whose item has
      // not yet been received.
      emit(dataChannel.receive())
    }
  }

  override fun destroy() {
    try {
      mSpeechRecognizer.stopListening()
      mSpeechRecognizer.cancel()
      mSpeechRecognizer.destroy()
    } finally {
      // Runs even if a recognizer call throws, so the state never stays Waiting or Running.
      setStatus(STTState.Idle)
    }
  }
}
