package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.datos.ListasSeg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Carga los siguientes `n` de una sección (catálogo y por detrás), actualizando sus flags. */
suspend fun traerDeSeccion(catalogo: Catalogo, seccion: EstadoSeccion, n: Int) {
    // A load already running returns at once; the finally block clears the flag.
    if (seccion.buscando) return
    seccion.buscando = true
    try {
        // Runs uncancellable so the list, queue and flags are always updated together, even if the
        // caller is cancelled mid-load.
        withContext(NonCancellable) {
            val lista = seccion.lista ?: withContext(Dispatchers.Default) {
                cargarLista(seccion, catalogo)
            }.also { seccion.lista = it }
            // Si no quedan bastantes por detrás, pide más a la fuente.
            if (seccion.porDetras.size < n) {
                val nuevas = withContext(Dispatchers.Default) {
                    rellenar(lista, n, seccion)
                }
                seccion.porDetras.addAll(nuevas)
            }
            val acumular = seccion.porDetras.take(n)
            // Removes exactly the taken items from the front; with fewer than n queued, all of
            // them move.
            seccion.porDetras.subList(0, acumular.size).clear()
            seccion.obras.addAll(acumular)
            // Precarga la siguiente tanda en «por detrás».
            if (lista.hayMas) {
                val nuevas = withContext(Dispatchers.Default) { restoPorDetras(lista) }
                seccion.porDetras.addAll(nuevas)
            }
            // More remains while prefetched items are queued or the source reports more.
            seccion.hayMas = seccion.porDetras.isNotEmpty() || lista.hayMas
        }
    } finally {
        seccion.buscando = false
    }
}

/**
 * Versión del catálogo: la de su lista para seguimiento, los locales listos más uno para el
 * catálogo local y, si no, la firma del complemento.
 */
fun versionDeCatalogo(catalogo: Catalogo): Int = when {
    catalogo.fuente == "seguimiento" ->
        ListasSeg.version(catalogo.resto["lista_seg"]?.toString())
    // With no ready items this still gives 1.
    Catalogos.esLocal(catalogo) -> Local.lista.count { it.estado == "listo" } + 1
    else -> Dedicados.firmaDe(catalogo)
}
