package com.zaldetec.nativa.addons

import org.json.JSONArray

/** Cálculos puros sobre el orden guardado de los addons. */
object OrdenDeTodo {

    /** Lee las anclas (clave, puesto) guardadas en una lista o en un JSONArray. */
    fun anclasDe(valor: Any?): List<Pair<String, Int>> {
        // Anything other than a List or JSONArray, including null, gives no anchors.
        val bruto = when (valor) {
            is List<*> -> valor
            is JSONArray -> (0 until valor.length()).map { valor.opt(it) }
            else -> return emptyList()
        }
        val vistos = HashSet<String>()
        return bruto.mapNotNull { par ->
            val (clave, puesto) = when (par) {
                is Pair<*, *> -> par.first to par.second
                is List<*> -> par.getOrNull(0) to par.getOrNull(1)
                is JSONArray -> par.opt(0) to par.opt(1)
                else -> return@mapNotNull null
            }
            // Only the first anchor of a key counts. Keys that are not strings or are empty are
            // dropped.
            if (clave !is String || clave.isEmpty() || clave in vistos) return@mapNotNull null
            val entero = when (puesto) {
                is Number -> puesto.toDouble()
                is String -> puesto.trim().toDoubleOrNull() ?: return@mapNotNull null
                else -> return@mapNotNull null
            }
            // NaN and infinite positions are skipped rather than converted to an Int.
            if (entero.isNaN() || entero.isInfinite()) return@mapNotNull null
            vistos.add(clave)
            // Truncates and clamps: 3.9 gives 3, -2 gives 0.
            clave to maxOf(0, entero.toInt())
        }
    }

    /** Añade al orden las anclas guardadas que no están vigentes ni ya en él. */
    fun conLasDeFuera(
        orden: List<Pair<String, Int>>,
        guardado: Any?,
        vigentes: List<String>
    ): List<Pair<String, Int>> {
        // Anchors already in the order win over saved ones.
        val nuevas = anclasDe(guardado)
            .filter { (url, _) -> url !in vigentes && orden.none { it.first == url } }
        return orden + nuevas
    }

    /** Intercambia la clave con la que está `sentido` puestos más allá. */
    fun mover(orden: List<String>, url: String, sentido: Int): List<String>? {
        val i = orden.indexOf(url)
        // Null when the key is missing, the target is out of range, or sentido is 0.
        if (i < 0 || i + sentido < 0 || i + sentido >= orden.size || sentido == 0) return null
        val copia = ArrayList(orden)
        // This is a swap, not a shift: moving a by 2 in [a,b,c] gives [c,b,a].
        copia[i] = orden[i + sentido]
        copia[i + sentido] = orden[i]
        return copia
    }

    /**
     * Separa el orden en las claves originales y las demás, cada una de estas
     * con cuántas originales tiene delante.
     */
    fun repartir(
        orden: List<String>,
        originales: List<String>
    ): Pair<List<String>, List<Pair<String, Int>>> {
        val los = originales.toSet()
        val calladas = ArrayList<String>()
        val pendientes = ArrayList<Pair<String, Int>>()
        for (url in orden) {
            // Example: order [x,a,y,b] with originals [a,b] gives [a,b] and [(x,0),(y,1)].
            if (url in los) calladas.add(url)
            else pendientes += url to calladas.size
        }
        return calladas to pendientes
    }

    /**
     * Anchored fixed keys go before the list item at their saved position. Example: list [a,b],
     * fixed [f,g], saved [[f,1]] gives [a,f,b,g].
     */
    fun unificar(lista: List<String>, fijos: List<String>, guardado: Any?): List<String> {
        // Anclas guardadas de claves fijas que no están en la lista.
        val pendientes = anclasDe(guardado)
            .filter { (url, _) -> url in fijos && url !in lista }
        val revoloteadas = pendientes.map { (url, _) -> url }.toSet()
        val hueco = ArrayList<String>()
        // The loop runs to size inclusive, so anchors at or beyond the end are placed last.
        for (sitio in 0..lista.size) {
            pendientes
                .filter { (_, puesto) -> minOf(puesto, lista.size) == sitio }
                .forEach { (url, _) -> hueco.add(url) }
            if (sitio < lista.size) hueco.add(lista[sitio])
        }
        // Las fijas sin ancla guardada van al final.
        fijos.forEach { url ->
            if (url !in revoloteadas && url !in lista && url !in hueco) hueco.add(url)
        }
        return hueco
    }
}
