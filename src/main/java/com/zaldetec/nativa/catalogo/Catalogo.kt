package com.zaldetec.nativa.catalogo

/**
 * Un modelo de catálogo: define QUÉ obras caen en él.
 *
 * `resto` conserva las claves que no son propias del catálogo, para no perderlas al volver a escribir el mapa con [aMapa].
 */
class Catalogo(
    var id: String, var nombre: String,
    var tipo: String, var donde: String, var visible: Boolean = false,
    var fuente: String = "tmdb", var filtros: Filtros = Filtros(), var orden: String = "destacadas", var asc: Boolean = false,
    var especial: String? = null,                   // codigo especial / null
    var nombreAuto: Boolean = false,                // nombre generado automáticamente
    val resto: MutableMap<String, Any?> = mutableMapOf(),
) {
    var compartida: Compartida? = null   // opcional
    var seguida: Seguida? = null         // opcional

    /** Fusiona el `resto` crudo con los campos explícitos (lo editado gana). */
    fun aMapa(): MutableMap<String, Any?> {
        // Copying resto first means the explicit fields written below overwrite any key of the
        // same name.
        val o = LinkedHashMap<String, Any?>(resto)
        o["id"] = id; o["nombre"] = nombre; o["tipo"] = tipo; o["donde"] = donde
        o["visible"] = visible; o["fuente"] = fuente; o["filtros"] = filtros.aMapa(); o["orden"] = orden; o["asc"] = asc
        // Absent optional fields are removed rather than skipped, so a value left in resto is
        // never written back.
        if (especial != null) o["especial"] = especial else o.remove("especial")
        if (nombreAuto) o["nombre_auto"] = true else o.remove("nombre_auto")
        // The assignment makes let return Unit, so remove runs only when compartida is null.
        compartida?.let { o["compartida"] = it.aMapa() } ?: o.remove("compartida")
        seguida?.let { o["seguida"] = it.aMapa() } ?: o.remove("seguida")
        return o
    }

    companion object {
        /**
         * These keys are kept out of resto in de and rebuilt from fields in aMapa.
         */
        private val PROPIAS = setOf("id", "nombre", "tipo", "donde", "visible", "fuente", "filtros", "orden", "asc", "especial", "nombre_auto", "compartida", "seguida")
        /**
         * visible, asc and nombre_auto are true only when stored as a real Boolean.
         */
        fun de(m: Map<*, *>): Catalogo = Catalogo(
            id = m["id"].toString(), nombre = m["nombre"]?.toString() ?: "",
            tipo = m["tipo"]?.toString() ?: "ambas", donde = m["donde"]?.toString() ?: "otro",
            visible = m["visible"] as? Boolean ?: false, fuente = m["fuente"]?.toString() ?: "tmdb",
            filtros = Filtros.de(m["filtros"] as? Map<*, *>), orden = m["orden"]?.toString() ?: "destacadas",
            asc = m["asc"] as? Boolean ?: false, especial = m["especial"]?.toString(),
            nombreAuto = m["nombre_auto"] as? Boolean ?: false,
            resto = m.filterKeys { it.toString() !in PROPIAS }.mapKeys { it.key.toString() }.toMutableMap(),
        ).also { c -> c.compartida = Compartida.de(m["compartida"]); c.seguida = Seguida.de(m["seguida"]) }
    }
}
