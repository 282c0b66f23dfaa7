package com.zaldetec.nativa.nav

/** Nodo del árbol: hoja ([Elemento]) o grupo ([Grupo]). */
abstract class Nodo(var nombre: String = "") {
    var padre: Grupo? = null
    var volver = false
    /** Transiciones explícitas dirección → destino. */
    val salidas = HashMap<Dir, Nodo>()
    var origen: Pair<Elemento?, Dir?>? = null
    // Camino raíz→nodo como [(grupo, índice del hijo)].
    fun camino(): List<Pair<Grupo, Int>> {
        val r = ArrayList<Pair<Grupo, Int>>()
        var cur: Nodo = this
        while (true) {
            val par = cur.padre ?: break
            // indexOf gives -1 if cur is missing from its parent's hijos.
            r.add(par to par.hijos.indexOf(cur))
            cur = par
        }
        r.reverse()
        return r
    }
    /**
     * A node contains itself; otherwise this must appear as a group on n's path.
     */
    fun contiene(n: Nodo): Boolean = n === this || n.camino().any { it.first === this }
    /**
     * Climbs padre links up to the node that has no parent.
     */
    fun raiz(): Nodo { var c = this; while (true) c = c.padre ?: return c }
    abstract fun navegable(): Boolean
    abstract fun hojas(): List<Elemento>
    override fun toString(): String = "${javaClass.simpleName}($nombre)"
}
