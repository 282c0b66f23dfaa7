package com.zaldetec.nativa.nav

import kotlin.math.abs

/**
 * El motor de foco + navegación: mueve el foco entre los elementos de un árbol de [Nodo]
 * según una [Dir], con capas apiladas por [abrir] y quitadas por [cerrar]. Al salir por una
 * orilla sin destino, vuelve por `origen` al elemento desde donde se entró.
 *
 *  posicion(elemento) — horizontal del elemento. Sirve para elegir, entre varios
 *                  candidatos, el más cercano al foco de origen.
 *  linea(elemento) — línea visual Y. Si está y el grupo es FILA con hijos todos elementos,
 *                  al navegar en vertical se entra en la línea siguiente y el lugar dentro
 *                  de ella lo decide la posición.
 */
class Motor(
    var alCambiar: ((Elemento?, Elemento) -> Unit)? = null,
    var posicion: ((Elemento) -> Float)? = null,
    var linea: ((Elemento) -> Float?)? = null,
) {
    var raiz: Nodo? = null
        private set

    var foco: Elemento? = null
        private set

    var direccion: Dir? = null
        private set

    private val debajo = mutableListOf<Pair<Nodo?, Elemento?>>()
    val encima: Boolean get() = debajo.isNotEmpty()
    val capas: Int get() = debajo.size
    /**
     * Index 0 holds the state saved by the first abrir, so this reports the bottom layer whatever
     * the stack depth.
     */
    fun focoDeAbajo(): Elemento? = if (debajo.isEmpty()) foco else debajo[0].second
    fun raizDeAbajo(): Nodo? = if (debajo.isEmpty()) raiz else debajo[0].first

    // ── navegación ────────────────────────────────────────────

    fun enfocar(foco: Elemento?): Boolean {
        if (foco == null || foco === this.foco) return false
        val anterior = this.foco
        this.foco = foco
        // los nodos con volver a los que el foco acaba de entrar recuerdan de dónde y cómo se entró
        val cadena = listOf(foco) + foco.camino().map { it.first }
        for (n in cadena) {
            // The origin is recorded only when focus comes from outside the node, so moves inside
            // it never overwrite where it was entered from.
            if (n.volver && (anterior == null || !n.contiene(anterior))) {
                // direccion is non-null only during mover; focus set any other way stores a null
                // direction, which deVuelta skips.
                n.origen = anterior to direccion
            }
        }
        alCambiar?.invoke(anterior, foco)
        return true
    }

    /** A dónde va el foco en [dir]. Sin foco, entra por la raíz. */
    fun destino(dir: Dir): Elemento? {
        // Without a live focus, navigation starts again from the root.
        val f = focoVivo() ?: return raiz?.let { entrar(it, dir, null) }
        val x = x(f)

        var elemento: Elemento? = null
        // subir por el linaje buscando un hermano adonde entrar
        for ((grupo, i) in f.camino().reversed()) {
            // In a vertical move, jumping to another visual line takes priority over the plain
            // neighbour.
            var h = otraLinea(grupo, i, dir, x)
            if (h == null) {
                h = grupo.vecino(i, dir)
                // en horizontal, el vecino tiene que estar en la misma línea visual
                if (h != null && !dir.vertical) {
                    val lineas = lineas(grupo)
                    // A horizontal neighbour on another visual line is rejected, and the search
                    // continues in the enclosing group.
                    if (lineas != null && lineas[h] != lineas[i]) h = null
                }
            }
            if (h != null) { elemento = entrar(grupo.hijos[h], dir, x); break }
        }

        // una salida declarada en el linaje del foco manda sobre el hermano encontrado
        val sal = salida(dir, elemento, x)
        // Precedence is: declared exit, then the way back through origen, then the sibling found.
        return sal ?: deVuelta(dir, elemento) ?: elemento
    }

    /** La primera salida en [dir] del linaje foco→raíz que no contenga a [elemento]; si no es
     *  navegable en la raíz actual, no hay salida. */
    private fun salida(dir: Dir, elemento: Elemento?, xOrigen: Float?): Elemento? {
        val f = foco ?: return null
        val linaje = listOf(f) + f.camino().reversed().map { it.first }
        for (n in linaje) {
            val s = n.salidas[dir] ?: continue
            // An exit is ignored when the sibling found already lies inside that node.
            if (elemento != null && n.contiene(elemento)) continue
            val e = when (s) {
                is Grupo -> entrar(s, dir, xOrigen)
                is Elemento -> s
                else -> null
            }
            // The first matching exit decides; if it is not reachable, the result is no exit
            // rather than checking outer nodes.
            return if (e != null && e.navegable() && e.raiz() === raiz) e else null
        }
        return null
    }

    /** El elemento-origen guardado en el linaje foco→raíz, cuando [dir] es la contraria de la
     *  dirección con la que se entró y [elemento] queda fuera de ese nodo. */
    private fun deVuelta(dir: Dir, elemento: Elemento?): Elemento? {
        val f = foco ?: return null
        val linaje = listOf(f) + f.camino().reversed().map { it.first }
        for (n in linaje) {
            val e = n.origen ?: continue
            if (!n.volver || (elemento != null && n.contiene(elemento))) continue
            val desde = e.first ?: continue
            val dirEntrada = e.second ?: continue
            if (dir == dirEntrada.contraria && desde.navegable() && desde.raiz() === raiz) return desde
        }
        return null
    }

    /**
     * An exception from posicion counts as having no x.
     */
    private fun x(e: Elemento): Float? = runCatching { posicion?.invoke(e) }.getOrNull()

    /** Cambia la raíz de la capa de arriba sin apilar otra; sin capas, es [abrir]. */
    fun cambiarArriba(raiz: Nodo, elemento: Elemento? = null) {
        if (debajo.isEmpty()) { abrir(raiz, elemento); return }
        this.raiz = raiz
        enfocar(elemento ?: entrar(raiz, Dir.ABAJO, null))
    }

    fun abrir(raiz: Nodo, elemento: Elemento? = null) {
        // The current root and focus are pushed even when null, so cerrar restores exactly that
        // state.
        debajo.add(this.raiz to foco)
        this.raiz = raiz
        enfocar(elemento ?: entrar(raiz, Dir.ABAJO, null))
    }

    fun cerrar(): Boolean {
        if (debajo.isEmpty()) return false
        val (viejaRaiz, viejoFoco) = debajo.removeAt(debajo.size - 1)
        raiz = viejaRaiz
        // the saved focus is restored only if it still belongs to the restored root;
        // otherwise the root is entered again
        val d = when {
            // The saved focus is reused only if it is still navigable and still belongs to the
            // restored root.
            viejoFoco != null && viejoFoco.navegable() && viejaRaiz != null && viejoFoco.raiz() === viejaRaiz -> viejoFoco
            viejaRaiz != null -> entrar(viejaRaiz, Dir.ABAJO, null)
            else -> null
        }
        // Clearing focus here bypasses enfocar, so alCambiar is not called.
        if (d != null) enfocar(d) else this.foco = null
        return true
    }

    /**
     * Replaces the root without touching the layers; with nothing to focus, focus is cleared.
     * Use [cambiarArriba] to replace the root of the top layer.
     */
    fun poner(raiz: Nodo, elemento: Elemento? = null) {
        this.raiz = raiz; val e = elemento ?: entrar(raiz, Dir.ABAJO, null)
        if (e != null) enfocar(e) else this.foco = null
    }

    /** Desenfocar (sin foco). */
    fun soltar() { this.foco = null }
    fun pulsar(): Boolean = focoVivo()?.alPulsar?.let { it(); true } ?: false
    fun menu(): Boolean = focoVivo()?.alMenu?.let { it(); true } ?: false

    /** Pide moverse en [direccion]. Primero decide el alTecla del foco: si retorna true, la
     *  tecla queda consumida; si no, se enfoca el destino. La dirección vale solo mientras
     *  se enfoca, para que quede en el origen de los nodos a los que se entra. */
    fun mover(direccion: Dir): Boolean {
        val elemento = focoVivo()
        // A key consumed by alTecla never sets direccion or moves focus.
        if (elemento != null) elemento.alTecla?.let { if (it(direccion)) return true }
        this.direccion = direccion
        return try {
            enfocar(destino(direccion))
        } finally {
            this.direccion = null
        }
    }

    /** Elemento del foco si sigue siendo de la raíz actual: un elemento huérfano no navega. */
    private fun focoVivo(): Elemento? {
        val f = foco ?: return null
        // With no root, any focus counts as live.
        return if (raiz == null || f.raiz() === raiz) f else null
    }

    // ── por dentro: línea → eje vertical ──────────────────────

    /** Hijo de la línea siguiente en [dir] desde el hijo [desdeI]: el más cercano en x al
     *  origen, o el primero si no hay x. Solo en vertical y con líneas. */
    private fun otraLinea(grupo: Grupo, desdeI: Int, dir: Dir, xOrigen: Float?): Int? {
        if (!dir.vertical) return null
        val lineas = lineas(grupo) ?: return null
        val y0 = lineas[desdeI] ?: return null
        // The next line is the nearest y beyond y0. Example: lines {0:0, 1:0, 2:40, 3:40}, moving
        // ABAJO from child 0, gives 40 and candidates 2 and 3.
        val sgte = lineas.values.filter { if (dir == Dir.ARRIBA) it < y0 else it > y0 }
            .distinct().sorted().let { if (dir == Dir.ARRIBA) it.reversed() else it }
            .firstOrNull() ?: return null
        // The result can be null when no child on that line is navigable; the plain neighbour is
        // then tried.
        return lineas
            .filterValues { it == sgte }
            .filterKeys { grupo.hijos[it].navegable() }
            .keys.sorted()
            // origen conocido → el hermano más cercano EN X; ciego → el primero de izquierda a derecha.
            .minByOrNull {
                // A constant key makes minByOrNull return the lowest sorted index.
                if (xOrigen == null) return@minByOrNull 0f
                // The cast holds because lineas only returns a map when every child is an
                // Elemento. A missing x counts as 0.
                abs((x(grupo.hijos[it] as Elemento) ?: 0f) - xOrigen)
            }
    }

    /** índice de hijo → y visual; null si no hay al menos dos líneas distintas */
    private fun lineas(grupo: Grupo): Map<Int, Float>? {
        val get = linea ?: return null
        if (grupo.tipo != Tipo.FILA) return null
        if (!grupo.hijos.all { it is Elemento }) return null
        val m = mutableMapOf<Int, Float>()
        // One null or failing linea disables lines for the whole group.
        for ((i, h) in grupo.hijos.withIndex()) m[i] = runCatching { get(h as Elemento) }.getOrNull() ?: return null
        // A single line gives null, so the group uses ordinary neighbour navigation.
        return if (m.values.toSet().size < 2) null else m
    }

    /** Menor distancia en x entre [xo] y las hojas de [g]. */
    private fun distancia(g: Nodo, xo: Float): Float =
        g.hojas().mapNotNull { x(it) }.minOfOrNull { abs(it - xo) } ?: Float.MAX_VALUE

    tailrec fun entrar(g: Nodo, dir: Dir, xOrigen: Float?): Elemento? {
        if (g !is Grupo) return (g as? Elemento)?.takeIf { it.navegable() }   // baldosa: entra directo
        var t = g.candidatos(dir)
        if (t.isEmpty()) return null
        // grupo FILA con línea: en vertical se entra por la línea más cercana al borde de entrada
        if (dir.vertical) {
            lineas(g)?.let { L ->
                val m = if (dir == Dir.ABAJO) t.minOf { L[it]!! } else t.maxOf { L[it]!! }
                t = t.filter { L[it] == m }
            }
        }
        // On a tie, minBy keeps the earlier candidate. A group with no x on any leaf has distance
        // Float.MAX_VALUE.
        val i = if (t.size > 1 && xOrigen != null) t.minBy { distancia(g.hijos[it], xOrigen) }
                else t[0]
        return entrar(g.hijos[i], dir, xOrigen)   // grupo más adentro → el más cercano del SIGUIENTE nivel
    }
}
