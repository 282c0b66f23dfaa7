package com.zaldetec.nativa.catalogo

// Filtra el índice con las personas ya resueltas.
suspend fun filtrarConPersonas(
    ind: Libre.Indice,
    tipo: String,
    p: Map<String, String>,
    personas: Any?,
) = Libre.filtrarYa(ind, tipo, p, personas as Set<String>)
