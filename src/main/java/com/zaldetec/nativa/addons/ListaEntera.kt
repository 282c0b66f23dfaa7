package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.datos.Ajustes

/**
 * Orden único de todos los addons de la pantalla: los instalados, los fijos,
 * los de la app, los bots y el local.
 */
object ListaEntera {

    /** Clave de ajustes donde se guarda el orden. */
    const val CLAVE = "addons_orden"

    /** Claves de todos los addons, en su orden. */
    fun claves(): List<String> =
        OrdenDeTodo.unificar(Addons.lista.map { it.url }, otros(), guardado())

    /** Addons de subtítulos de la app que no están ya instalados para el mismo sitio. */
    fun fijos(): List<AddonPuesto> =
        Subtitulos.DE_LA_APP.filter { fino ->
            Addons.lista.none { Addons.sitio(it.url) == Addons.sitio(fino.url) }
        }

    /** Claves de todo lo que no es un addon instalado. */
    fun otros(): List<String> =
        (fijos().map { it.url } +
            AddonsApp.TODOS.map { "app:" + it.id } +
            Addons.botsDelPerfil().map { "bot:@$it" } +
            Addons.botsSinDatos().map { "bot:@$it" } +
            "local").distinct()

    /**
     * Mueve una clave `sentido` puestos y guarda el orden nuevo; false si no
     * se puede mover.
     */
    fun mover(url: String, sentido: Int): Boolean {
        val antes = Addons.lista.map { it.url }
        val orden = claves()
        val movido = OrdenDeTodo.mover(orden, url, sentido) ?: return false
        // Installed keys go back to Addons in their new order. The rest keep how many installed
        // keys sit before them.
        val (entero, sueltas) = OrdenDeTodo.repartir(movido, antes)
        // Installed addons are only reordered when their order actually changed.
        if (entero != antes) Addons.reordenar(entero)
        // Saved anchors of keys missing from the current order are kept, so they find their place
        // again when they reappear.
        val arreglado = OrdenDeTodo.conLasDeFuera(sueltas, Ajustes.get(CLAVE), movido)
        Ajustes.poner(CLAVE, arreglado.map { listOf(it.first, it.second) })
        Addons.repintar()
        return true
    }

    /** El orden guardado, con "local" al principio si no figura. */
    private fun guardado(): List<List<Any?>> {
        val anclas = OrdenDeTodo.anclasDe(Ajustes.get(CLAVE))
        // Without a saved position, "local" goes first.
        val conLocal = if (anclas.any { it.first == "local" }) anclas else listOf("local" to 0) + anclas
        return conLocal.map { listOf(it.first, it.second) }
    }

    /** Puesto de una clave; las que no están van detrás, según su tipo. */
    fun puesto(url: String): Int {
        val orden = claves()
        // Unknown keys go after every known one: app keys at size, bots at size+1, anything else
        // at size+2.
        return orden.indexOf(url).takeIf { it >= 0 } ?: (orden.size + when {
            url.startsWith("app:") -> 0
            url.startsWith("bot:@") -> 1
            else -> 2
        })
    }
}
