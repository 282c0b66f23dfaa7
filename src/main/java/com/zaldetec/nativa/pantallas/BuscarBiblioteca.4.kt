package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.BuscarConIa
import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext

/** La búsqueda desde el principio. Con [recoger] se pregunta a la IA sin la espera previa. */
private suspend fun buscarYa(sub: String, recoger: Boolean = false) {
    val q = sub
    // Each search takes a new number. After every suspension, comparing it with the current one
    // drops results that a newer search has superseded.
    val n = ++Busqueda.pedido
    Busqueda.buscando = true
    try {
        val prov = Proveedores
        val encendidas = prov.fuentesEncendidas()
        val nuestraOn = !prov.apagada("nuestro")
        val iaOn = !prov.apagada("ia")
        // Las fuentes con catálogo propio se buscan aparte, cada una en su fila.
        val conCat = encendidas.filter { it.cat != null }
        // This runs in the caller's context, so the add-on rows fill in alongside the rest of this
        // search.
        if (conCat.isNotEmpty()) buscarEnAddons(CoroutineScope(coroutineContext), q, n, conCat)

        var lista = if (nuestraOn) Tmdb.buscar(q) else emptyList()
        if (n != Busqueda.pedido) return

        var entendido = ""
        var resultado: BuscarConIa.Resultado? = null
        var falloIa = ""
        val ia = BuscarConIa
        val describe = ia.pareceDescripcion(q) && !ia.tituloClaro(q, lista)
        Busqueda.avisoIa = false
        if (describe && iaOn && ia.lista()) {
            // Se deja un momento para seguir escribiendo antes de preguntar a la IA.
            if (!recoger) delay(900L)
            // A newer keystroke during the pause ends this search before the AI is asked.
            if (n != Busqueda.pedido) return
            Busqueda.conIa = true
            Busqueda.buscado = q
            Busqueda.hallado = null
            Busqueda.entendido = ""
            Busqueda.falloIa = ""
            try {
                // Envuelto en una lista para distinguir el plazo agotado de una respuesta vacía.
                val r = withTimeoutOrNull(30_000L) { listOf(ia.buscar(q, n)) }
                if (r == null) {
                    falloIa = "la IA tarda demasiado"
                } else {
                    val res = r[0]
                    if (res != null) {
                        lista = res.lista
                        entendido = res.resumen
                        resultado = res
                    }
                }
            } catch (e: BuscarConIa.Fallo) {
                falloIa = e.message ?: ""
                Log.w("PlayerStream", "Buscar con IA: $falloIa")
            }
        } else if (describe && iaOn && !Tmdb.esLibre && !Busqueda.avisado) {
            // Describió pero la IA no está lista: decirlo una vez.
            Busqueda.avisoIa = true
            Busqueda.avisado = true
        }

        if (n != Busqueda.pedido) return
        val hallado = Hallado(lista, resultado)
        hallado.llenar(hallado.pelis)
        hallado.llenar(hallado.series)

        Log.i("PlayerStream", "Buscar «$q»: ${hallado.pelis.encontradas} películas, ${hallado.series.encontradas} series y ${hallado.personas.size} personas${if (!nuestraOn) " (la fuente PlayerStream, apagada)" else ""}")
        if (n != Busqueda.pedido) return
        Busqueda.hallado = hallado
        Busqueda.buscado = q
        Busqueda.entendido = entendido
        Busqueda.falloIa = falloIa
        // Se quitan las filas que no son de este pedido.
        Busqueda.filas.keys.filter { Busqueda.filas[it]?.n != n }.forEach { Busqueda.filas.remove(it) }
        Busqueda.orden = encendidas.map { it.clave }
        Busqueda.mostrado = n
    } finally {
        // Only the newest request clears these flags; an older one finishing late must not switch
        // off the state of a search still running.
        if (n == Busqueda.pedido) { Busqueda.buscando = false; Busqueda.conIa = false }
    }
}


/** Lo que hay pintado en los mosaicos del pedido que ahora se muestra. */
private fun totalVisto(): Int {
    val h = Busqueda.hallado?.total ?: 0
    var m = 0
    // Rows left over from earlier requests are not counted.
    for (f in Busqueda.filas.values) if (f.n == Busqueda.mostrado) m += f.obras.size
    return h + m
}
