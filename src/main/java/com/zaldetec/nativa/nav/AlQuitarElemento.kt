package com.zaldetec.nativa.nav

import androidx.compose.runtime.DisposableEffectResult
import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.launch
import kotlin.math.max

internal class AlQuitarElemento(private val el: ElementoUi, private val nav: Navegador) : DisposableEffectResult {
        override fun dispose() {
            val g = el.padre as? GrupoUi
            // A successor is picked only when the removed element holds focus: the last leaf of
            // the nearest earlier sibling with leaves, else of the first later one. A group with no
            // other leaves (it goes with the element) passes the search up to its own group.
            var sucesor: Elemento? = null
            var hijo: Nodo = el
            var grupo: Grupo? = if (nav.foco === el) g else null
            while (sucesor == null && grupo != null) {
                val resto = grupo.hijos.filter { h -> h !== hijo }
                // indexOf gives -1 when hijo is not in hijos, and max stops take from throwing on a
                // negative count.
                val antes = grupo.hijos.indexOf(hijo)
                sucesor = (grupo.hijos.take(max(antes, 0)).lastOrNull { h -> h.hojas().isNotEmpty() }
                    ?: resto.firstOrNull { h -> h.hojas().isNotEmpty() })?.hojas()?.lastOrNull()   // el anterior con hojas o, si no, el primero de los demás
                hijo = grupo; grupo = grupo.padre
            }
            g?.quitar(el)
            if (nav.foco === el && nav.registrarFoco) Log.i("PlayerStream", "QUITADO con el foco «${el.nombre}» #${System.identityHashCode(el)}; pasará a «${sucesor?.nombre}»")
            // El foco pasa al sucesor tras un frame, si para entonces sigue en el elemento quitado.
            if (sucesor != null) nav.alcance.launch { enfocarDiferido(nav, el, sucesor) }
        }
    }
