package com.zaldetec.nativa.datos

import com.zaldetec.nativa.catalogo.Catalogo

/**
 * Reglas de conciliación de las listas de seguimiento, puras y sin Android. Las listas se
 * identifican como `trakt:lista:N` y `trakt:gustada:N`.
 */
object ReglasListasSeg {

    /** Id lógico estable, legible, acotado a [a-z0-9_] y con prefijo `seg_`. */
    fun idDe(valor: String): String {
        // Every run of characters outside a-z0-9 becomes one underscore, and edge underscores are
        // trimmed, so "trakt:lista:42" gives "seg_trakt_lista_42". Different values can end up
        // with the same id.
        val limpio = valor.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
        return "seg_$limpio"
    }

    /** Tiempo mínimo desde el último intento antes de reintentar (ver [tocaReintentar]). */
    const val REINTENTO_MS = 60_000L

    /**
     * ¿Procede volver a pedir las listas? Sí si no hay firma, si la firma cambió, o si aún no
     * se ha procesado ninguna vez y no hay una petición en curso.
     */
    fun hayQuePedir(firmaActual: String, ultimaProcesada: String, vecesProcesado: Int, enCurso: Boolean): Boolean =
        firmaActual.isEmpty() || firmaActual != ultimaProcesada || (vecesProcesado == 0 && !enCurso)

    /**
     * La nueva marca después de un fallo: si la firma actual es la ya procesada se borra,
     * y si no, queda la actual.
     */
    fun marcaTrasFallo(ultimaFirma: String, firmaActual: String): String =
        if (firmaActual == ultimaFirma) "" else firmaActual

    /** Espera tras [siguientes] fallos: se duplica con cada uno (hasta 2^10) y se acota a [maxMs]. */
    fun esperaTrasFallo(falloInicial: Long, siguientes: Int, maxMs: Long = 300_000L): Long {
        // A count of zero or less returns the initial wait without doubling it.
        if (siguientes <= 0) return falloInicial
        // Capping the exponent at 10 limits the multiplier to 1024. Example: 5_000 after 3
        // failures gives 40_000, and after 7 failures gives 640_000, which is cut to 300_000.
        val veces = siguientes.coerceAtMost(10)
        return (falloInicial * (1L shl veces)).coerceAtMost(maxMs)
    }

    /** Toca reintentar si hubo un intento y desde entonces pasó al menos [REINTENTO_MS]. */
    fun tocaReintentar(ultimoIntentoMs: Long, ahoraMs: Long): Boolean =
        ultimoIntentoMs > 0L && ahoraMs - ultimoIntentoMs >= REINTENTO_MS

    /** El número de un id `trakt:<tipo>:N`, o null si el id no es de ese tipo o no lo trae. */
    fun numero(id: String, tipo: String): String? =
        id.removePrefix("trakt:$tipo:").takeIf { it.length < id.length && it.isNotEmpty() }

    /** Los números de los ids de [tipo] entre [ids]. */
    fun numeros(ids: Collection<String>, tipo: String): Set<String> =
        ids.mapNotNull { numero(it, tipo) }.toSet()

    /**
     * A row counts as a list only when its fuente is "seguimiento"; otherwise lista_seg is
     * ignored.
     */
    private fun listaDe(e: Catalogo): String? =
        if (e.fuente == "seguimiento") e.resto["lista_seg"]?.toString() else null

    fun esDeLista(e: Catalogo) = listaDe(e) != null

    /** Si la fila lleva la marca `auto`. */
    private fun auto(e: Catalogo) = e.resto["auto"].let { it == true || it?.toString() == "true" }

    /**
     * Concilia las filas de seguimiento con [destino] (pares id de lista y nombre): quita
     * duplicados, crea las filas que faltan, renombra las automáticas, aparta las gustadas
     * que ya tienen su lista y quita las filas automáticas de las listas de [vigiladas].
     * Devuelve si algo cambió.
     */
    fun alCatalogo(
        seguimiento: MutableList<Catalogo>,
        sobrantes: MutableList<Catalogo>,
        destino: List<Pair<String, String>>,   // (id de lista, nombre)
        vigiladas: Set<String>,
        crearFila: (id: String, nombre: String, lista: String) -> Catalogo
    ): Boolean {
        var hubo = false
        // Settling runs first, so gustadas already covered by their list leave seguimiento before
        // duplicates are counted.
        if (asentar(seguimiento, sobrantes)) hubo = true
        // Una fila por lista: los duplicados se quitan, conservando la visibilidad.
        val porLista = HashMap<String, Catalogo>()
        // The first row of each list is kept, and later ones are dropped. If a dropped duplicate
        // is visible, the kept row becomes visible.
        run {
            // An explicit iterator lets rows be removed during the walk.
            val it = seguimiento.iterator()
            while (it.hasNext()) {
                val fila = it.next()
                val lista = listaDe(fila) ?: continue
                val ya = porLista[lista]
                if (ya == null) porLista[lista] = fila
                else {
                    if (fila.visible && !ya.visible) ya.visible = true
                    it.remove(); hubo = true
                }
            }
        }
        // Example: "trakt:lista:7" in destino makes "trakt:gustada:7" a propia.
        val numerosLista = numeros(destino.map { it.first }, "lista")
        // Una gustada cuyo número también llega como lista.
        fun esPropia(lista: String) = numero(lista, "gustada")?.let { it in numerosLista } == true

        for ((lista, nombre) in destino) {
            val existente = porLista[lista]
            if (existente == null) {
                // A gustada whose number also arrives as a list is never created, because the list
                // row stands for it.
                if (esPropia(lista)) continue
                // No se recrea una fila que ya está apartada, por lista o por id.
                if (sobrantes.any { listaDe(it) == lista }) continue
                val id = ReglasListasSeg.idDe(lista)
                // An id already taken, for example by a colliding value, blocks creation.
                if (seguimiento.any { it.id == id }) continue
                if (sobrantes.any { it.id == id }) continue
                // Names are cut to 40 characters, and the rename check compares against the same
                // cut, so a long name does not cause a rename on every run.
                val nueva = crearFila(id, nombre.take(40), lista)
                seguimiento.add(nueva); porLista[lista] = nueva; hubo = true
            } else if (auto(existente) && existente.nombre != nombre.take(40)
                && existente.resto["nombre_propio"] != true) {
                // Una fila automática sigue el nombre de la lista, salvo si se renombró a mano.
                existente.nombre = nombre.take(40)
                hubo = true
            }
        }
        // La gustada que también llega como lista se aparta en favor de la fila de la lista.
        for ((lista, _) in destino) {
            // Only gustadas that already had a row reach this loop, because new ones were never
            // created.
            if (!esPropia(lista)) continue
            val propia = porLista[lista] ?: continue
            val original = porLista["trakt:lista:${numero(lista, "gustada")}"] ?: continue
            // Visibility passes to the list row before the gustada is hidden.
            if (propia.visible && !original.visible) original.visible = true
            propia.visible = false
            propia.resto["sobra"] = true
            seguimiento.remove(propia); sobrantes.add(propia); porLista.remove(lista); hubo = true
        }
        // Salen las filas automáticas de las listas de [vigiladas].
        val fuera = { e: Catalogo -> auto(e) && listaDe(e).let { it != null && it in vigiladas } }
        if (seguimiento.removeAll(fuera)) hubo = true
        if (sobrantes.removeAll(fuera)) return true
        return hubo
    }

    /**
     * Aparta las gustadas cuya lista ya está en seguimiento y revisa las sobrantes visibles:
     * las quitadas se ocultan, las que tienen su lista se ocultan mostrando la lista, y las
     * demás vuelven a seguimiento. Devuelve si algo cambió.
     */
    fun asentar(seguimiento: MutableList<Catalogo>, sobrantes: MutableList<Catalogo>): Boolean {
        // La fila `trakt:lista:N` de [filas] que corresponde a una fila `trakt:gustada:N`.
        fun propiaDe(filas: List<Catalogo>, e: Catalogo): Catalogo? {
            val n = listaDe(e)?.let { numero(it, "gustada") } ?: return null
            return filas.firstOrNull { listaDe(it) == "trakt:lista:$n" }
        }

        var cambio = false
        // Loops over a copy because rows leave seguimiento inside the loop.
        for (original in seguimiento.toList()) {
            // Only `trakt:gustada:N` rows whose `trakt:lista:N` row is present get past this line.
            val propia = propiaDe(seguimiento, original) ?: continue
            if (original.visible && !propia.visible) propia.visible = true
            original.visible = false
            original.resto["sobra"] = true
            seguimiento.remove(original); sobrantes.add(original); cambio = true
        }
        // Hidden sobrantes are left untouched; only visible ones are re-examined.
        for (propia in sobrantes.toList()) {
            if (!propia.visible) continue
            // A row removed by quitar stays apart and is hidden again if it was shown.
            if (quitado(propia)) { propia.visible = false; cambio = true; continue }
            val rastreada = propiaDe(seguimiento, propia)
            if (rastreada != null) {
                rastreada.visible = true; propia.visible = false; cambio = true
            } else {
                propia.resto.remove("sobra")
                sobrantes.remove(propia); seguimiento.add(propia); cambio = true
            }
        }
        return cambio
    }

    private fun quitado(e: Catalogo) =
        e.resto["quitado"].let { it == true || it?.toString() == "true" }

    /** Oculta la fila, la marca como sobrante y quitada, y la pasa a [sobrantes]. */
    fun quitar(seguimiento: MutableList<Catalogo>, sobrantes: MutableList<Catalogo>, fila: Catalogo) {
        fila.visible = false
        fila.resto["sobra"] = true
        fila.resto["quitado"] = true
        seguimiento.remove(fila)
        // Prevents the row from appearing twice in sobrantes.
        if (!sobrantes.contains(fila)) sobrantes.add(fila)
    }

    /** Devuelve a seguimiento, visibles, las filas quitadas cuya lista empieza por `[uuid]:`. */
    fun volverQuitados(seguimiento: MutableList<Catalogo>, sobrantes: MutableList<Catalogo>, uuid: String): Boolean {
        // Filtering into a separate list first allows sobrantes to change inside the loop. The
        // colon stops "ab" from matching "abc:…".
        val restaurar = sobrantes.filter { quitado(it) && listaDe(it)?.startsWith("$uuid:") == true }
        restaurar.forEach { fila ->
            fila.resto.remove("quitado"); fila.resto.remove("sobra"); fila.visible = true
            sobrantes.remove(fila); seguimiento.add(fila)
        }
        return restaurar.isNotEmpty()
    }

    /** Las entradas que son listas (si [marcadas]) o gustadas (si [gustadas]). */
    fun conservadas(entradas: Collection<String>, marcadas: Boolean, gustadas: Boolean): List<String> =
        entradas.filter { (marcadas && numero(it, "lista") != null) || (gustadas && numero(it, "gustada") != null) }

}
