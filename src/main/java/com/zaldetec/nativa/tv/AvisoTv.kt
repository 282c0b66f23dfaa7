package com.zaldetec.nativa.tv

/** Un aviso puesto para cuando empiece un programa: el canal ("fuente|clave"), su nombre y el programa. */
data class AvisoTv(val canal: String, val nombre: String, val titulo: String, val inicio: Long, val fin: Long) {
    /** La clave del aviso: el canal y la hora de comienzo. */
    val clave: String get() = "$canal|$inicio"

    fun aMapa(): Map<String, Any> =
        mapOf("canal" to canal, "nombre" to nombre, "titulo" to titulo, "inicio" to inicio, "fin" to fin)

    companion object {
        /** Lee un aviso guardado; null si no lo es. */
        fun de(v: Any?): AvisoTv? {
            val m = v as? Map<*, *> ?: return null
            val canal = m["canal"]?.toString()?.takeIf { it.isNotEmpty() } ?: return null
            val inicio = (m["inicio"] as? Number)?.toLong() ?: m["inicio"]?.toString()?.toLongOrNull() ?: return null
            val fin = (m["fin"] as? Number)?.toLong() ?: m["fin"]?.toString()?.toLongOrNull() ?: 0L
            return AvisoTv(canal, m["nombre"]?.toString().orEmpty(), m["titulo"]?.toString().orEmpty(), inicio, fin)
        }

        /** La lista con el aviso (en lugar del de su misma clave), por hora de comienzo. */
        fun poner(lista: List<AvisoTv>, aviso: AvisoTv): List<AvisoTv> =
            (lista.filter { it.clave != aviso.clave } + aviso).sortedBy { it.inicio }

        fun quitar(lista: List<AvisoTv>, clave: String): List<AvisoTv> = lista.filter { it.clave != clave }

        /** Los que aún no han acabado (sin fin, los que no han empezado). */
        fun vigentes(lista: List<AvisoTv>, ahora: Long): List<AvisoTv> =
            lista.filter { if (it.fin > 0) it.fin > ahora else it.inicio > ahora }

        /** Los que ya han empezado. */
        fun vencidos(lista: List<AvisoTv>, ahora: Long): List<AvisoTv> = lista.filter { it.inicio <= ahora }
    }
}
