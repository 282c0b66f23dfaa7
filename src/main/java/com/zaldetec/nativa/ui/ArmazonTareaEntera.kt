/*
 * Packs one target object and an int so that run() applies the int to the target in one of several
 * ways chosen by tipo. The options are an activity call, delivering an empty result from an
 * ActivityResultRegistry, an IntConsumer, an audio focus listener, an audio session update, or an
 * app call. The two-argument constructor always sets tipo 5 and the registry constructor sets tipo
 * 1, while the three-argument constructor takes tipo from the caller.
 */
package com.zaldetec.nativa.ui

import android.app.Activity
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import androidx.compose.ui.node.RulerTrackingMap
import androidx.media3.common.audio.AudioFocusRequestCompat
import androidx.media3.common.util.Log
import androidx.media3.common.util.SystemHandlerWrapper
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayerImpl
import androidx.media3.exoplayer.`ExoPlayerImpl$$ExternalSyntheticLambda27`
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import coil3.network.ConnectivityCheckerKt
import com.zaldetec.nativa.MainActivityTarea
import java.util.function.IntConsumer

// Tarea que recibe un objeto y un entero; [tipo] elige el cuerpo que ejecuta run().
class ArmazonTareaEntera : Runnable {
    val tipo: Int
    val objetivo: Any
    val valor: Int

    constructor(valor: Int, app: App) {
        tipo = 5
        this.valor = valor
        objetivo = app
    }

    override fun run() {
        when (tipo) {
            0 -> armazonActivity(objetivo as Activity, valor)
            1 -> {
                val registry = objetivo as ActivityResultRegistry
                // Here valor is a request code; a code with no mapped key is ignored.
                val key = registry.rcToKey[valor]
                if (key != null) {
                    val callbackAndContract = registry.keyToCallback[key]
                    // With no registered callback, the result is parked: the pending entry is
                    // dropped and a null parsed result is stored under the key.
                    if (callbackAndContract?.callback == null) {
                        registry.pendingResults.remove(key)
                        registry.parsedPendingResults.put(key, null)
                    } else {
                        val callback = callbackAndContract.callback
                        // The callback gets null only if the key was still in launchedKeys, so
                        // this path answers each launch at most once.
                        if (registry.launchedKeys.remove(key)) {
                            callback.onActivityResult(null)
                        }
                    }
                }
            }
            // Tipos 2 and 3 pass valor straight through; tipo 3 calls the listener held by the
            // compat handler.
            2 -> (objetivo as IntConsumer).accept(valor)
            3 -> (objetivo as AudioFocusRequestCompat.OnAudioFocusChangeListenerHandlerCompat).listener.onAudioFocusChange(valor)
            4 -> {
                val listener: AudioRendererEventListener = (objetivo as AudioRendererEventListener.EventDispatcher).listener
                val deviceInfo = Util.DEVICE_DEBUG_INFO
                val audioSessionIdState: RulerTrackingMap = (listener as ExoPlayerImpl.ComponentListener).`this$0`.audioSessionIdState
                val update = `ExoPlayerImpl$$ExternalSyntheticLambda27`(valor)
                Log.checkState(Looper.myLooper() == (audioSessionIdState.values as SystemHandlerWrapper).handler.looper)
                audioSessionIdState.size++
                audioSessionIdState.runInBackground(MainActivityTarea(audioSessionIdState, false, update, 4))
                val layoutNodes = audioSessionIdState.layoutNodes as Int?
                audioSessionIdState.updateStateInForeground(valor)
            }
            else -> armazonApp(valor, objetivo as App)
        }
    }

    constructor(valor: Int, tipo: Int, objetivo: Any) {
        this.tipo = tipo
        this.objetivo = objetivo
        this.valor = valor
    }

    constructor(registry: ActivityResultRegistry, valor: Int, marcador: ConnectivityCheckerKt?) {
        tipo = 1
        objetivo = registry
        this.valor = valor
    }
}
