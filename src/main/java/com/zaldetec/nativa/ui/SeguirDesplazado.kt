package com.zaldetec.nativa.ui

import android.os.SystemClock
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref

/** Lo coloca en su sitio y guarda su posición. */
suspend fun seguirDesplazado(guardado: Int, scroll: ScrollState, app: App, clave: String) {
    val desde = SystemClock.uptimeMillis()
    val puesto = Ref.BooleanRef()
    puesto.element = guardado == 0                                                 // sin posición guardada no hay nada que colocar
    // Emits when either value changes. collect never ends by itself, so this runs until the caller
    // is cancelled.
    snapshotFlow { scroll.value to scroll.maxValue }.collect(DesplazadoCollector(puesto, guardado, scroll, desde, app, clave))
}
