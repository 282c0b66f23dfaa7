package com.zaldetec.nativa.tv

import java.io.Reader

// Escribe en la base a partir del lector, el mapa y la fuente capturados; classId elige el cuerpo.
class TvLambda5(
    val reader: Reader,
    val map: Map<*, *>,
    val tv: FuenteTv,
    val classId: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        // classId 0 writes channels. Every other value writes the guide from the same reader, map
        // and source.
        return when (classId) {
            0 -> Tv.lambdaEscribirCanales(reader, map, tv, p0 as BaseTv.Escritura)
            else -> Tv.lambdaEscribirGuia(reader, map, tv, p0 as BaseTv.Escritura)
        }
    }
}
