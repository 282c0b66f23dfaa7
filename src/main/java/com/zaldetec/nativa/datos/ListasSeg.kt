package com.zaldetec.nativa.datos

import androidx.compose.runtime.mutableStateMapOf

import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb

import java.util.Collections

import org.json.JSONArray
import org.json.JSONObject

/**
 * versiones, repedidas and dichas live only in memory, so they start empty in each process.
 */
object ListasSeg {

    /** Contador de cambios por clave de lista; es estado de Compose para que quien lo lea se recomponga. */
    private val versiones = mutableStateMapOf<String, Int>()

    /** Claves apuntadas como repetidas, por perfil. */
    private val repedidas: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /** Perfil y cuenta cuyas listas ya se contaron en el diario. */
    private val dichas: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    private val cerrojo = Any()

    class Item(val tipo: String, val tmdb: String, val titulo: String, val anio: String)
    class Lista(val clave: String, val nombre: String, val items: List<Item>, val marca: String)

    /** Fuente de obras para el catálogo de una lista de seguimiento. Las fichas se
     *  piden a TMDb la primera vez que se usan; si no hay ficha se usa lo guardado. */
    fun fuente(cat: Catalogo): Fuente {
        return object : Fuente {
            private var dadas = 0
            /**
             * The first read of total, hayMas or mas asks TMDb for every item in the list at once,
             * not a block at a time. The result is kept for the life of this Fuente.
             */
            private val todas: List<Obra> by lazy {
                items(cat.resto["lista_seg"]?.toString() ?: "")
                    .filter { cat.tipo == "ambas" || it.tipo == cat.tipo }
                    .map { s ->
                        val carpeta = if (s.tipo == "pelicula") "movie" else "tv"
                        val f = Tmdb.ficha("$carpeta/${s.tmdb}")
                        // The stored title and year are used when there is no ficha, when Obra.de
                        // gives nothing, or when it gives an empty title.
                        val b = if (f != null) Obra.de(f, s.tipo)?.takeIf { it.titulo.isNotEmpty() } else null
                        b ?: Obra(s.tipo, s.tmdb, s.titulo, null, null, s.anio, 0.0, 0, 0.0, "", emptyList(), "")
                    }
            }
            override val total get() = todas.size
            override val hayMas get() = dadas < todas.size
            override suspend fun mas(cuantas: Int): List<Obra> {
                // With 25 works, three calls of mas(10) return 10, 10 and 5. After that, hayMas is
                // false.
                val bloque = todas.drop(dadas).take(cuantas)
                dadas += bloque.size
                return bloque
            }
        }
    }

    /**
     * With no active profile, lists are kept under the shared "aparato" key.
     */
    private fun perfil(): String = Perfiles.actual?.id ?: "aparato"
    private fun leer() = Datos.leer("listas_seg_${perfil()}")

    /** Las listas guardadas de las claves dadas; las que no se conocen se saltan. */
    fun sabidas(listas: List<String>): List<Lista> {
        val raiz = leer()
        return listas.mapNotNull { clave ->
            val version = raiz.optJSONObject(clave) ?: return@mapNotNull null
            val a = version.optJSONArray("items")
            Lista(clave, version.optString("nombre").orEmpty(), (0 until (a?.length() ?: 0))
                .mapNotNull { i -> a?.optJSONObject(i) }
                .map { o -> Item(o.optString("t"), o.optString("n"), o.optString("ti"), o.optString("a")) },
                version.optString("marca"))
        }
    }

    /** Qué marca trae la versión local de una lista (vacía si no se conoce). */
    fun marca(clave: String): String = leer().optJSONObject(clave)?.optString("marca").orEmpty()

    /** Las claves de listas sabidas que empiezan por el prefijo dado. */
    fun claves(asp: String): List<String> =
        leer().keys().asSequence().filter { it.startsWith(asp) }.toList()

    /**
     * Guarda las listas de una cuenta, quita las claves de esa cuenta que ya no
     * están y devuelve las que cambiaron y las que desaparecen.
     */
    fun guardarListas(asp: String, listas: List<Lista>): Puestas = synchronized(cerrojo) {
        // The read, merge and save stay under cerrojo so that two calls cannot overwrite each
        // other's keys.
        val raiz = leer()
        // Only keys under "$asp:" can be dropped, so another account's lists are never removed
        // here.
        val antes = raiz.keys().asSequence().filter { it.startsWith("$asp:") }.toSet()
        val cambiadas = mutableListOf<String>()
        for (l in listas) {
            val nuevo = JSONObject().put("nombre", l.nombre).put("marca", l.marca)
                .put("items", JSONArray(l.items.map { JSONObject().put("t", it.tipo).put("n", it.tmdb).put("ti", it.titulo).put("a", it.anio) }))
            val viejo = raiz.optJSONObject(l.clave)
            // Only items and name count as a change. A new marca alone is still saved, but its
            // version is not raised.
            if (viejo == null || viejo.optJSONArray("items")?.toString() != nuevo.optJSONArray("items")?.toString() ||
                viejo.optString("nombre") != l.nombre) cambiadas.add(l.clave)
            raiz.put(l.clave, nuevo)
        }
        val fuera = antes - listas.map { it.clave }.toSet()
        fuera.forEach { raiz.remove(it) }
        Datos.guardarYa("listas_seg_${perfil()}", raiz)
        Puestas(cambiadas, fuera)
    }

    /** Guarda las listas de una cuenta y las lleva a los catálogos. */
    fun poner(asp: String, listas: List<Lista>) {
        alPoner(asp, listas, guardarListas(asp, listas))
    }

    class Puestas(val cambiadas: List<String>, val fuera: Set<String>)

    /**
     * Tras guardar las listas de una cuenta: sube la versión de las que cambiaron,
     * lo apunta en el diario y lo lleva a los catálogos.
     */
    fun alPoner(asp: String, listas: List<Lista>, cambios: Puestas, volver: Boolean = false) {
        /**
         * Only lists that changed get a new number. Compose readers of version() recompose, and an
         * untouched list stays at 0.
         */
        for (c in cambios.cambiadas) versiones[c] = (versiones[c] ?: 0) + 1
        val delta = cambios.cambiadas.isNotEmpty() || cambios.fuera.isNotEmpty()
        // Sin cambios, el resumen solo se escribe la primera vez por perfil y cuenta.
        if (delta || dichas.add("${perfil()}|$asp")) Log.i("PlayerStream",
            "Listas de $asp aquí: ${listas.joinToString(", ") { "${it.nombre.take(30)} (${it.items.size})" }}" +
            (if (cambios.cambiadas.isNotEmpty()) " · cambian ${cambios.cambiadas.size}" else "") +
            (if (cambios.fuera.isNotEmpty()) " · ya no están ${cambios.fuera.size}" else ""))
        alCatalogo(listas, cambios.fuera, asp, volver)
    }

    private fun alCatalogo(listas: List<Lista>, fuera: Set<String>, asp: String, volver: Boolean) {
        val conf = Catalogos.leer()
        // antes and despues are only used in the log.
        val antes = conf.lista.size + conf.sobran.size
        // "Sincronizar ahora" vuelve a traer los catálogos quitados.
        val volvieron = volver && ReglasListasSeg.volverQuitados(conf.lista, conf.sobran, asp)
        if (volvieron) Log.i("PlayerStream", "Catálogos de $asp: vuelven los quitados (Sincronizar ahora)")
        // `or` does not short-circuit, so the rules always run, even when the removed catalogs
        // were already brought back.
        val cambio = volvieron or ReglasListasSeg.alCatalogo(conf.lista, conf.sobran,
            listas.map { it.clave to it.nombre }, fuera) { id, nombre, clave ->
            Catalogos.nuevo("ambas", "otro").apply {
                this.id = id
                fuente = "seguimiento"; nombreAuto = false; this.nombre = nombre
                resto["lista_seg"] = clave; resto["auto"] = true; resto["servicio"] = asp
            }
        }
        // Also saves when conf.porAsentar is set, even if nothing changed now.
        if (cambio || conf.porAsentar) {
            val despues = conf.lista.size + conf.sobran.size
            Log.i("PlayerStream", "Catálogos de $asp: ${listas.size} listas, " +
                "${conf.lista.count { it.fuente == "seguimiento" }} catálogos a la vista " +
                "(${conf.sobran.size} apartados; " +
                "antes $antes en total, ahora $despues)")
            Catalogos.guardar(conf)
        }
    }

    /** Apunta una clave como repetida en el perfil actual. */
    fun apuntarRepedida(tmdb: String) { repedidas += "${perfil()}|$tmdb" }

    /**
     * The key includes the profile, so a mark made under one profile does not show under another.
     */
    fun yaRepedida(tmdb: String): Boolean = "${perfil()}|$tmdb" in repedidas

    /** Versión de una lista (0 si no cambió). */
    fun version(clave: String?): Int = clave?.let { versiones[it] } ?: 0

    /** Items de una lista. */
    fun items(clave: String): List<Item> {
        val a = leer().optJSONObject(clave)?.optJSONArray("items") ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .map { Item(it.optString("t"), it.optString("n"), it.optString("ti"), it.optString("a")) }
    }

    /** Cuántos items tiene la lista de un catálogo. */
    fun cuantos(cat: Catalogo): Int = items(cat.resto["lista_seg"]?.toString() ?: "").size

}
