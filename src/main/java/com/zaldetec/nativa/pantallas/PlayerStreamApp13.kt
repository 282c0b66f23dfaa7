package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshotFlow
import com.zaldetec.nativa.datos.Cuenta
import kotlin.jvm.internal.Ref

/**
 * Cada vez que cambia la versión de la cuenta, avisa al servidor de addons si se pasó de tener una
 * cuenta guardada a no tenerla, o al revés.
 */
internal suspend fun playerStreamApp13() {

        fun versionDeLaCuenta(): Int = Cuenta.version
        val antes = Ref.ObjectRef<Any?>()
        // A version bump that keeps an account saved, or absent, sends no notice to the server.
        snapshotFlow { versionDeLaCuenta() }.collect(PlayerStreamApp13Collector(antes))
    }
