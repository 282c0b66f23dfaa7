package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Parental

/**
 * Fuente que filtra lo que entrega: lo que pasa el filtro y no cabe en el pedido no se pierde,
 * se guarda en una reserva y se entrega en la siguiente ronda. Si tras el filtro falta, vuelve
 * a pedir al origen hasta `tope` veces más.
 */
class Rellenar(
    private val de: Fuente,
    /** false = esta obra no se entrega. */
    private val vale: (Obra) -> Boolean,
    /** Máximo de vueltas adicionales al origen por pedido. */
    private val tope: Int = TOPE,
    /** Se invoca con cada tanda que llega del origen, antes de repartirla. */
    private val preparar: (suspend (List<Obra>) -> Unit)? = null,
) : Fuente {
    /** Vueltas adicionales al origen en el último pedido. */
    var deMas = 0
        private set

    /** Lo que pasó el filtro pero no cupo, guardado para la siguiente ronda. */
    private val reserva = ArrayDeque<Obra>()
    val enReserva: Int get() = reserva.size

    override val fallo: Boolean get() = de.fallo
    /**
     * Stays true while the reserve holds items, even after the origin runs out.
     */
    override val hayMas: Boolean
        get() = reserva.isNotEmpty() || de.hayMas

    /**
     * The origin's count, taken before filtering.
     */
    override val total: Int get() = de.total

    /**
     * The whole batch goes to preparar, rejected items too. Order is kept, and whatever passes
     * once destino is full goes to the reserve.
     */
    private suspend fun repartir(destino: ArrayList<Obra>, objetivo: Int, entrado: List<Obra>) {
        preparar?.invoke(entrado)
        for (obra in entrado) if (vale(obra))
            // lo que no cabe en el pedido va a la reserva
            if (destino.size < objetivo) destino.add(obra) else reserva.addLast(obra)
    }

    /**
     * May return fewer than objetivo when the origin runs out or tope is reached. The reserve
     * always goes out first.
     */
    override suspend fun mas(objetivo: Int): List<Obra> {
        val salida = ArrayList<Obra>()
        deMas = 0

        // Primero lo guardado.
        while (salida.size < objetivo && reserva.isNotEmpty()) salida.add(reserva.removeFirst())

        // Una entrada al origen con lo que se pidió.
        if (salida.size < objetivo && de.hayMas) repartir(salida, objetivo, de.mas(objetivo))

        // Si el filtro dejó hueco, vueltas adicionales de al menos una página, hasta el tope.
        while (salida.size < objetivo && de.hayMas && deMas < tope) {
            // With objetivo 5, the first trip asks for 5 and each extra trip asks for 20. What
            // passes beyond 5 goes to the reserve for the next call.
            deMas++
            val n = maxOf(objetivo, PAGINA)
            repartir(salida, objetivo, de.mas(n))
        }
        return salida
    }

    companion object {
        /** Máximo de vueltas adicionales al origen por pedido, por defecto. */
        const val TOPE = 10
        /** Tamaño mínimo de cada vuelta adicional. */
        const val PAGINA = 20

        /** Máximo de pedidos a la fuente en [juntar]. */
        const val VUELTAS = 20

        /** Filtro según las reglas parentales y las claves ya vistas; null si no hay nada que filtrar. */
        fun filtroDeAhora(vistas: Set<String> = emptySet()): ((Obra) -> Boolean)? {
            // The filter captures cerco once. Later changes to the rules don't switch the parental
            // check on or off.
            val cerco = Parental.reglas() != null
            if (!cerco && vistas.isEmpty()) return null
            return { o -> o.clave !in vistas && (!cerco || Parental.permitida(o)) }
        }

        /** Envuelve la fuente en un [Rellenar] si hay filtro y no lo está ya. */
        fun si(fuente: Fuente, vale: ((Obra) -> Boolean)?): Fuente =
            if (vale == null || fuente is Rellenar) fuente
            else Rellenar(fuente, vale, preparar = prepararDeAhora())

        /**
         * Preparación de cada tanda según las reglas parentales actuales; null si no hay reglas
         * o no fijan edad.
         */
        fun prepararDeAhora(): (suspend (List<Obra>) -> Unit)? {
            // If reading the rules throws, it is treated the same as having no rules.
            val r = runCatching { Parental.reglas() }.getOrNull() ?: return null
            if (r.edad == null) return null
            // Uses the rules as read now, not as they are when the batch arrives.
            return { obras -> Parental.asegurar(obras, r) }
        }

        /**
         * Junta hasta `objetivo` obras pidiendo a la fuente lo que falte, una sola vez si
         * `unica`, si no hasta [VUELTAS] veces.
         */
        suspend fun juntar(fuente: Fuente, objetivo: Int, unica: Boolean): List<Obra> {
            val todas = ArrayList<Obra>()
            val tope = if (unica) 1 else VUELTAS
            var vueltas = 0
            // The post-increment allows exactly tope calls, one when unica. Each call asks only
            // for what is still missing.
            while (todas.size < objetivo && fuente.hayMas && vueltas++ < tope) {
                todas += fuente.mas(objetivo - todas.size)
            }
            return todas
        }
    }
}
