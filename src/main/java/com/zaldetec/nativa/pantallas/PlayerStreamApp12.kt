package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshotFlow
import com.zaldetec.nativa.tv.Canales
import kotlin.jvm.internal.Ref

/**
 * Avisa a la tele cada vez que cambia lo que devuelve Canales.juntar() (no con el primer valor).
 */
internal suspend fun playerStreamApp12() {

        fun juntados(): Boolean = Canales.juntar()
        // Shared with the collector; it keeps the previous value between emissions.
        val antes = Ref.ObjectRef<Any?>()
        snapshotFlow { juntados() }.collect(PlayerStreamApp12Collector(antes))
    }
