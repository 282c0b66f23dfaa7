package com.zaldetec.nativa.datos

/**
 * Qué piezas de caché borrar. Sin estado: las piezas y su último uso los da quien llama.
 */
object Recorte {

    /**
     * Las [caducadas] (usadas por última vez hace más de [diasCaducidad] días) y, de las
     * demás, las que [elegir] quita para bajar de [bytesObjetivo]. Fuera de las caducadas
     * no se tocan las [excluidas] ni lo usado en los últimos [recienSegundos] segundos.
     */
    fun deCarpeta(
        piezas: Collection<Pieza>,
        ahora: Long,
        diasCaducidad: Int,
        bytesObjetivo: Long,
        excluidas: Set<String> = emptySet(),
        recienSegundos: Long = 3600L,
    ): Set<String> {
        // Las caducadas salen siempre; el tope solo se mide con las demás.
        val caducadas = caducadas(piezas, ahora - diasCaducidad * 24L * 60L * 60L, emptySet())
        // The expired pieces are left out here so their bytes do not count toward bytesObjetivo.
        // Passing Int.MAX_VALUE as the piece limit means only bytes can force removals.
        val resto = piezas.filter { it.clave !in caducadas }
        return caducadas + elegir(resto, excluidas, Int.MAX_VALUE, bytesObjetivo,
            usoMaximo = ahora - recienSegundos)
    }

    /**
     * Las claves de las piezas usadas por última vez antes de [lindeUso] que no estén
     * entre las [excluidas].
     */
    fun caducadas(
        piezas: Collection<Pieza>,
        lindeUso: Long,
        excluidas: Set<String> = emptySet(),
    ): Set<String> =
        piezas.filter { it.uso < lindeUso && it.clave !in excluidas }.mapTo(LinkedHashSet()) { it.clave }

    /**
     * Qué sobra, en orden de quitar. Si las piezas pasan de [piezasMax] o sus bytes (más
     * [bytesAparte]) de [bytesMax], se quitan de las no excluidas y usadas antes de
     * [usoMaximo], la de uso más viejo primero y, a igual uso, la más grande, hasta quedar
     * en la fracción [colchon] de ambos topes o acabarse las candidatas.
     */
    fun elegir(
        piezas: Collection<Pieza>,
        excluidas: Set<String>,
        piezasMax: Int,
        bytesMax: Long,
        bytesAparte: Long = 0,
        usoMaximo: Long = Long.MAX_VALUE,
        colchon: Double = 0.9,
    ): Set<String> {
        var piezasEn = piezas.size
        var bytesEn = piezas.sumOf { it.bytes } + bytesAparte
        // When both limits are already met, nothing is removed, even if some pieces could be.
        if (piezasEn <= piezasMax && bytesEn <= bytesMax) return emptySet()
        // The targets sit below the limits. With piezasMax 100, bytesMax 1000 and colchon 0.9, the
        // targets are 90 pieces and 900 bytes.
        val piezasLibres = (piezasMax * colchon).toLong()
        val bytesLibres = (bytesMax * colchon).toLong()
        val aTirar = LinkedHashSet<String>()
        piezas.filter { it.clave !in excluidas && it.uso < usoMaximo }
            .sortedWith(compareBy<Pieza> { it.uso }.thenByDescending { it.bytes })
            .forEach {
                // The check comes before each removal, so removal stops once both counts reach
                // their targets. If the candidates run out first, the result can still be over the
                // limits.
                if (piezasEn <= piezasLibres && bytesEn <= bytesLibres) return aTirar
                aTirar += it.clave
                piezasEn--
                bytesEn -= it.bytes
            }
        return aTirar
    }
}
