package com.zaldetec.nativa.nav

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.unit.IntSize
import java.util.IdentityHashMap
import kotlin.comparisons.compareBy
import kotlin.math.abs
import kotlin.math.max

/**
 * Grupo con sitio en pantalla.
 *
 * [hijos] devuelve los hijos ordenados por su posición visual cuando todos
 * tienen sitio medido, o por su orden de alta si a alguno le falta.
 */
class GrupoUi(tipo: Tipo, s: String, val nav: Navegador) : Grupo(tipo, s), ConSitio {
    override var coords: LayoutCoordinates? = null
    override var orden: Int = 0
    override val traer: BringIntoViewRequester = BringIntoViewRequester()
    /** Si es `true`, al calcular los hijos se cuentan las celdas de la primera fila y se fijan las columnas. */
    var medirColumnas: Boolean = (tipo == Tipo.REJILLA)
    /**
     * Si es `true`, una [Tipo.FILA] que ocupe al menos dos líneas visuales
     * se ordena por línea y luego por x, y [lineaDe] devuelve la línea de
     * cada hijo.
     */
    var partible: Boolean = false
    private var version: Int = -1
    private var tamCache: IntSize? = null
    private var cache: List<Nodo>? = null

    /** Línea visual de cada hijo (solo si el grupo es partible). */
    private var lineasDeHijos: IdentityHashMap<Nodo, Int>? = null

    fun lineaDe(hijo: Nodo): Int? {
        if (!partible) return null
        hijos // garantiza que el cálculo se haya hecho
        return lineasDeHijos?.get(hijo)
    }

    override fun anadir(vararg nodos: Nodo): Grupo {
        // The order is assigned before the node is added, so the fallback sort by insertion order
        // already sees the new value.
        for (n in nodos) if (n is ConSitio) n.orden = nav.siguienteOrden()
        super.anadir(*nodos)
        nav.version++
        return this
    }

    override fun poner(nodos: List<Nodo>): Grupo {
        for (n in nodos) if (n is ConSitio) n.orden = nav.siguienteOrden()
        super.poner(nodos)
        nav.version++
        return this
    }

    override fun quitar(nodo: Nodo) {
        super.quitar(nodo)
        nav.version++
    }

    /** Borde superior del hijo en coordenadas de la raíz; si no tiene alto
     * medido, el de su sitio. */
    private fun arriba(salida: IdentityHashMap<Nodo, Rect?>, hijo: Nodo): Float {
        val dueño = (hijo as? ConSitio)?.coords
        val c = if (dueño != null && dueño.isAttached) dueño else null
        if (c != null) {
            // Clipped bounds. A child scrolled fully out of view measures zero height and falls
            // back to its sitio.
            val r = c.findRootCoordinates().localBoundingBoxOf(c, true)
            val alto = r.bottom - r.top
            if (alto > 0f) return r.top
        }
        return rectOf(salida, hijo).top
    }

    override val hijos: List<Nodo> get() {
        val version = nav.version
        val tam: IntSize? = coords?.takeIf { it.isAttached }?.size
        // The cache holds while nav.version (bumped by every add or remove) and the measured size
        // stay the same.
        cache?.let { if (this.version == version && tamCache == tam) return it }
        tamCache = tam
        val salida = IdentityHashMap<Nodo, Rect?>(lista.size)
        for (h in lista) salida[h] = (h as? ConSitio)?.sitio
        // A child that is not ConSitio has no sitio, so a single such child switches the group to
        // insertion order.
        val conSitio = salida.values.all { it != null }
        // Agrupa los hijos de una FILA en líneas según el centro vertical de cada uno.
        val lineaDe: IdentityHashMap<Nodo, Int>? =
            if (tipo == Tipo.FILA && conSitio) {
                val cy = lista.map { rectOf(salida, it).center.y }
                val linea = LineasDeFila.de(cy)
                IdentityHashMap<Nodo, Int>(lista.size).also { mapa ->
                    lista.forEachIndexed { i, n -> mapa[n] = linea[i] }
                }
            } else null
        lineasDeHijos = if (partible) lineaDe else null
        var ordenados = if (!conSitio) {
            // Si a algún hijo le falta sitio, se ordena por orden de alta.
            lista.sortedBy { (it as? ConSitio)?.orden ?: 0 }
        } else when (tipo) {
            Tipo.FILA -> {
                // Never null here, because this branch only runs for a FILA whose children all
                // have a sitio.
                val l = lineaDe!!
                lista.sortedWith(
                    compareBy<Nodo> { l[it] ?: 0 }
                        .thenBy { rectOf(salida, it).left }
                )
            }
            Tipo.COLUMNA -> lista.sortedWith(
                compareBy<Nodo> { arriba(salida, it) }
                    .thenBy { rectOf(salida, it).left }
            )
            Tipo.REJILLA -> {
                val fila = IdentityHashMap<Nodo, Int>(lista.size)
                var n = -1
                var y0 = 0f
                for (h in lista.sortedBy { rectOf(salida, it).top }) {
                    val t = rectOf(salida, h).top
                    if (n < 0 || t - y0 >= 4f) { n++; y0 = t }
                    fila[h] = n
                }
                lista.sortedWith(
                    compareBy<Nodo> { fila[it] ?: 0 }
                        .thenBy { rectOf(salida, it).left }
                )
            }
        }
        // Una FILA solo conserva el orden por líneas si es partible y ocupa
        // al menos dos líneas; si no, vuelve al orden por posición x.
        if (tipo == Tipo.FILA && conSitio) {
            val linea = lineaDe
            val filas = if (partible && linea != null) linea.values.toSet().size else 0
            // A FILA that is not partible, or that fits on one line, is sorted by left alone.
            if (filas < 2) {
                ordenados = lista.sortedBy { rectOf(salida, it).left }
            }
        }
        // Cuenta las celdas de la primera fila (top ≈ el del primer hijo)
        // para fijar el número de columnas.
        if (medirColumnas && conSitio && ordenados.isNotEmpty()) {
            val yPrimera = rectOf(salida, ordenados[0]).top
            // With yPrimera 100 and tops 100, 102 and 140, only the first two are counted, giving
            // 2 columns.
            val col = ordenados.count {
                abs(rectOf(salida, it).top - yPrimera) < 4f
            }
            columnas = max(1, col)
        }
        return ordenados.also { cache = it; this.version = version }
    }

    private fun rectOf(salida: IdentityHashMap<Nodo, Rect?>, hijo: Nodo): Rect {
        // This is only reached when every child has a sitio.
        return salida[hijo]!!
    }
}
