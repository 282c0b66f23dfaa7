package com.zaldetec.nativa.nav

import kotlin.math.max

/** Contenedor de nodos. Decide a qué hijo entrar (candidatos) y a qué vecino pasar en cada
 *  dirección. */
open class Grupo(
    var tipo: Tipo = Tipo.COLUMNA,
    nombre: String = "",
    var columnas: Int = 1,
    var entradaInicio: Boolean = false,
    var entera: Boolean = false
) : Nodo(nombre) {
    val lista = ArrayList<Nodo>()
    open val hijos: List<Nodo> get() = lista
    var elegido: Int? = null
    var sinEntrada: Boolean = false
    var elegidoDeLado: Boolean = false

    open fun anadir(vararg nodos: Nodo): Grupo {
        nodos.forEach { n -> n.padre = this; lista.add(n) }
        return this
    }
    open fun poner(nodos: List<Nodo>): Grupo {
        lista.forEach { it.padre = null }; lista.clear()
        nodos.forEach { n -> n.padre = this; lista.add(n) }
        return this
    }
    /**
     * The parent is cleared only if it still points here.
     */
    open fun quitar(nodo: Nodo) { if (lista.remove(nodo) && nodo.padre === this) nodo.padre = null }

    override fun navegable(): Boolean {
        val hs = hijos; if (hs.isEmpty()) return false
        return hs.any { it.navegable() }
    }
    override fun hojas(): List<Elemento> = hijos.flatMap { it.hojas() }

    /** Vecino de `i` en `dir` según la lógica del grupo (null si no hay o está al borde). */
    fun vecino(i: Int, dir: Dir): Int? {
        val hs = hijos
        var p = paso(i, dir)
        // Non-navigable children are skipped in the same direction; leaving the index range,
        // including negative ARRIBA steps, ends the search.
        while (p != null && p in hs.indices) {
            if (hs[p].navegable()) return p
            p = paso(p, dir)
        }
        return null
    }

    private fun paso(i: Int, dir: Dir): Int? {
        val n = hijos.size
        return when (tipo) {
            Tipo.COLUMNA -> when (dir) { Dir.ARRIBA -> i - 1; Dir.ABAJO -> i + 1; else -> null }
            Tipo.FILA -> when (dir) { Dir.IZQUIERDA -> i - 1; Dir.DERECHA -> i + 1; else -> null }
            Tipo.REJILLA -> {
                val c = max(1, columnas)
                when (dir) {
                    // Sideways moves never wrap to another row; the edge column returns null.
                    Dir.IZQUIERDA -> if (i % c > 0) i - 1 else null
                    Dir.DERECHA -> if (i % c < c - 1) i + 1 else null
                    Dir.ARRIBA -> i - c
                    Dir.ABAJO -> when {
                        i + c < n -> i + c
                        // Below a short last row: if a lower row exists but has no cell under i,
                        // go to the last child. With 5 children and 3 columns, 2 goes to 4.
                        i / c < (n - 1) / c -> n - 1
                        else -> null
                    }
                }
            }
        }
    }

    /** Candidatos a los que entrar desde `dir` (lógica del grupo). */
    fun candidatos(dir: Dir): List<Int> {
        val hs = hijos
        val nav = hs.indices.filter { hs[it].navegable() }
        if (nav.isEmpty()) return emptyList()

        // Los grupos con sinEntrada no se eligen como destino mientras haya otros.
        val utiles = nav.filterNot { (hs[it] as? Grupo)?.sinEntrada == true }
        // If every navigable child has sinEntrada, they are all kept rather than none.
        val base = utiles.ifEmpty { nav }

        // 1) El hijo elegido tiene prioridad, salvo al entrar de lado en una fila
        //    o al entrar en vertical si elegidoDeLado está activo.
        elegido?.let { ri ->
            if (ri in nav &&
                !(tipo == Tipo.FILA && !dir.vertical) &&
                !(elegidoDeLado && dir.vertical)
            ) return listOf(ri)
        }

        // 2) Con entradaInicio se entra siempre por el primer candidato.
        if (entradaInicio) return base.take(1)

        // 3) Lógica propia del grupo:
        return when (tipo) {
            Tipo.FILA -> when {
                // A principal element is used only when exactly one exists; otherwise every
                // candidate stays.
                dir.vertical -> base.filter { hs[it] is Elemento && (hs[it] as Elemento).principal }.let { if (it.size == 1) it else base }
                dir == Dir.IZQUIERDA -> base.takeLast(1)
                else -> base.take(1)
            }
            Tipo.COLUMNA -> when (dir) {
                Dir.ARRIBA -> base.takeLast(1)
                Dir.ABAJO -> base.take(1)
                else -> base.take(1)
            }
            Tipo.REJILLA -> {
                val cols = max(1, columnas)
                when (dir) {
                    Dir.IZQUIERDA -> base.takeLast(1)
                    Dir.DERECHA -> base.take(1)
                    // Moving up enters the lowest row holding a candidate: with 3 columns and [0,
                    // 1, 4], only 4.
                    Dir.ARRIBA -> { val fila = base.maxOf { it / cols }; base.filter { it / cols == fila } }
                    Dir.ABAJO -> { val fila = base.minOf { it / cols }; base.filter { it / cols == fila } }
                }
            }
        }
    }
}
