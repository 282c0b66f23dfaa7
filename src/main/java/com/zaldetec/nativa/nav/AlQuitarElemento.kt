package com.zaldetec.nativa.nav

import androidx.compose.runtime.DisposableEffectResult
import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.launch
import kotlin.math.max

internal class AlQuitarElemento(private val el: ElementoUi, private val nav: Navegador) : DisposableEffectResult {
        override fun dispose() {
            val g = el.padre as? GrupoUi
            // A successor is picked only when the removed element holds focus: the last leaf of
            // the nearest earlier sibling with leaves, else of the first later one.
            val sucesor = if (nav.foco === el) g?.let {
                val resto = g.hijos.filter { h -> h !== el }
                // indexOf gives -1 when el is not in hijos, and max stops take from throwing on a
                // negative count.
                val antes = g.hijos.indexOf(el)
                g.hijos.take(max(antes, 0)).lastOrNull { h -> h.hojas().isNotEmpty() }
                    ?: resto.firstOrNull { h -> h.hojas().isNotEmpty() }
            }?.hojas()?.lastOrNull()                 // el anterior con hojas o, si no, el primero de los demás
            else null
            g?.quitar(el)
            if (nav.foco === el && nav.registrarFoco) Log.i("PlayerStream", "QUITADO con el foco «${el.nombre}» #${System.identityHashCode(el)}; pasará a «${sucesor?.nombre}»")
            // El foco pasa al sucesor tras un frame, si para entonces sigue en el elemento quitado.
            if (sucesor != null) nav.alcance.launch { enfocarDiferido(nav, el, sucesor) }
        }
    }
