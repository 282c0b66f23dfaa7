package com.zaldetec.nativa.catalogo

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/**
 * Una tanda de títulos para la pesca: rellena la bolsa si queda poca,
 * afina con la IA lo que se saca de ella, busca en TMDB en paralelo los
 * ejemplos que encajan con los tipos y devuelve lo nuevo junto a lo
 * planificado, sin repetir.
 */
internal suspend fun tandaNuevas(
    pesca: BuscarConIa.Pesca,
    yaSalen: List<JSONObject>,
): List<JSONObject> {
    // Con menos de 60 pendientes se rellena la bolsa antes de sacar.
    if (pesca.pendientes.size < 60) BuscarConIa.paginas(pesca, 3)
    val ideas = BuscarConIa.sacar(pesca)
    // Título (o nombre, si no hay título) de lo que ya sale, para afinar.
    val yaSalenTitulos = yaSalen.map { it.optString("title").ifEmpty { it.optString("name") } }
    // Afinar devuelve lo planificado y los ejemplos que hay que buscar en TMDB.
    val (planificado, nombres) = BuscarConIa.afinar(pesca, ideas, yaSalenTitulos)
    // Las búsquedas en TMDB van en paralelo; solo entra lo que no se conocía.
    val nuevas = coroutineScope {
        // Only wanted types reach TMDB. The set additions run one by one after awaitAll, and add
        // returns false for already known keys, which also drops duplicates inside this batch.
        nombres
            .filter { it.tipo in pesca.tipos }
            .map { async { BuscarConIa.deTmdb(it) } }
            .awaitAll()
            .filterNotNull()
            .mapNotNull { t ->
                if (pesca.conocidos.add(BuscarConIa.claveDe(t))) t else null
            }
    }
    // Primero las nuevas, detrás lo planificado, sin repetir clave.
    return (nuevas + planificado).distinctBy { BuscarConIa.claveDe(it) }
}
