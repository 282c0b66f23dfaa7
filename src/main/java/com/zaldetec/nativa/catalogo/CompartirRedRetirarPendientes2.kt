package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Aparato

internal fun retirarPendientes2(quedan: List<String>) {
    // No codes stores null; ["a","b"] stores "a,b".
    Aparato.poner("compartir_retirar", quedan.joinToString(",").ifEmpty { null })
}
