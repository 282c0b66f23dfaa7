package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Parental
import com.zaldetec.nativa.pantallas.vistaEnteraTrayendo
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import java.util.Locale

/**
 * Fuente del grid para una colección:
 *   - mezcla los títulos puestos a mano con los que sacan las reglas.
 *   - "mio" deja los títulos a mano en su orden propio.
 *   - "anadidas" se queda en el orden en que los metiste.
 *   - lo quitado (`quitados`) y lo de personas excluidas no sale.
 */
class DeColeccion(
    private val conf: ColeccionConf,
    private val tipoSolo: String? = null,
    private val reglas: Fuente? = null,
) : Fuente {

    /**
     * If tipoSolo is not among the collection's types, the list is empty and no title gets
     * through.
     */
    private val tipos = (if (conf.tipo == "ambas") listOf("pelicula", "serie") else listOf(conf.tipo))
        .filter { tipoSolo == null || it == tipoSolo }
    private val orden = conf.orden
    private val asc = conf.asc

    private var preparado = false
    private var dadas = 0

    private val manuales = ArrayDeque<Obra>()
    private var nManuales = 0
    private val deReglas = ArrayDeque<Obra>()
    private var fuera: Set<String> = emptySet()

    /* cuántas de las quitadas caen en los tipos que se ven: se descuentan del total
       que dan las reglas. */
    private val nQuitados = if (reglas != null) {
        conf.quitados.count {
            (it.startsWith("movie/") && "pelicula" in tipos) || (it.startsWith("tv/") && "serie" in tipos)
        }
    } else 0

    /** Se llegó al máximo de la colección. */
    private val lleno get() = conf.maximo > 0 && dadas >= conf.maximo

    /** Claves ("movie/id", "tv/id") de la filmografía de las personas a excluir.
     *  Una persona que no se pueda traer no aporta nada. */
    private suspend fun deExcluidas(): Set<String> {
        val out = HashSet<String>()
        for (pe in conf.sinPersonas) {
            val j = try { Tmdb.persona(pe.id.toString()) } catch (_: Exception) { null } ?: continue
            val cr = j.optJSONObject("combined_credits") ?: continue
            for (k in listOf("cast", "crew")) {
                val arr = cr.optJSONArray(k) ?: continue
                for (i in 0 until arr.length()) {
                    val it = arr.getJSONObject(i)
                    val mt = it.optString("media_type")
                    if (mt == "movie" || mt == "tv") out += mt + "/" + it.optLong("id")
                }
            }
        }
        return out
    }

    /** Trae las fichas de a 8, en paralelo dentro de cada grupo. Si una ficha no se
     *  puede traer queda una obra vacía con su id. */
    private suspend fun obras(claves: List<String>): List<Obra> {
        val out = ArrayList<Obra>()
        // At most 8 requests run at once. awaitAll returns the results in input order, so the list
        // keeps the order of the keys.
        for (trozo in claves.chunked(8)) {
            out += coroutineScope {
                trozo.map { k ->
                    async {
                        // Any key not starting with "movie/" is treated as a serie.
                        val tipo = if (k.startsWith("movie/")) "pelicula" else "serie"
                        // If ficha gives null, traer is tried; an exception there counts as no
                        // data.
                        val j = Tmdb.ficha(k) ?: (try { Tmdb.traer(k) as JSONObject? } catch (_: Exception) { null })
                        if (j != null && j.has("id")) Obra.de(j, tipo)
                            ?: Obra(tipo, k.substringAfter('/'), "", null, null, "", 0.0, 0, 0.0, "", emptyList(), "")
                        else Obra(tipo, k.substringAfter('/'), "", null, null, "", 0.0, 0, 0.0, "", emptyList(), "")
                    }
                }.awaitAll()
            }
        }
        return out
    }

    private suspend fun preparar() {
        if (preparado) return
        preparado = true
        // títulos a mano que no están quitados y son del tipo que se ve
        val claves = conf.manual
            .filter { it !in conf.quitados && tipos.any { t -> it.startsWith(if (t == "pelicula") "movie/" else "tv/") } }
        var lista = obras(claves)
        when (orden) {
            "mio" -> {} // se queda el orden propio
            "anadidas" -> if (!asc) lista = lista.reversed() // se guardan en el orden en que se añadieron
            else -> lista = lista.sortedWith { a, b -> if (asc) comparar(a, b, orden) else comparar(b, a, orden) }
        }
        manuales.addAll(lista)
        nManuales = lista.size
        fuera = conf.quitados.toSet() + deExcluidas() // lo que sacaste + lo que nació de alguien excluido
    }

    /**
     * Kept across calls to mas, so a key given on one page is skipped on every later page.
     */
    private val ya = HashSet<String>()

    private suspend fun siguiente(): Obra? {
        // Rule results are fetched 20 at a time, and only once the previous batch is used up.
        if (deReglas.isEmpty() && reglas?.hayMas == true) deReglas.addAll(reglas.mas(20))
        val r = deReglas.firstOrNull()
        val m = manuales.firstOrNull()
        // la manual sale primero salvo que la de reglas vaya antes en el orden elegido
        if (m != null && (r == null || orden == "anadidas" || orden == "mio" ||
                    if (asc) comparar(m, r, orden) <= 0 else comparar(m, r, orden) >= 0)) return manuales.removeFirst()
        if (r != null) return deReglas.removeFirst()
        return null
    }

    /**
     * Before the first mas, this is true unless the maximum is already reached.
     */
    override val hayMas: Boolean
        get() = !lleno && (!preparado || manuales.isNotEmpty() || deReglas.isNotEmpty() || reglas?.hayMas == true)

    /** Total de las reglas menos las quitadas, más las manuales, con el máximo como tope. */
    override val total: Int
        get() {
            // Example: the rules give 50, 3 are removed and 5 are manual, so 50 - 3 + 5 = 52; with
            // maximo 40 the total is 40. maxOf keeps the rules part from going below zero.
            val mas = maxOf(0, (reglas?.total ?: 0) - nQuitados) + nManuales
            return if (conf.maximo > 0) minOf(mas, conf.maximo) else mas
        }

    override suspend fun mas(n: Int): List<Obra> {
        preparar()
        val out = ArrayList<Obra>()
        var vueltas = 0
        // Each skipped item still uses a turn, so heavy filtering cannot loop forever; with n = 20
        // there are at most 200 tries, and a page may come back short.
        while (out.size < n && !lleno && vueltas++ < n * 8 + 40) {
            val o = siguiente() ?: break
            // repetidas: una obra a mano puede volver a salir por las reglas; lo quitado
            // o excluido no sale
            if (!ya.add(o.clave) || o.clave in fuera) continue
            // vistas (si se ocultan) y control parental
            if ((conf.ocultarVistos && vistaEnteraTrayendo(o)) || !Parental.permitida(o)) continue
            out += o
            // Only titles actually handed out count toward maximo.
            dadas++
        }
        return out
    }
}

/**
 * Compares by the same key that valorDeOrden picks for the field.
 */
internal fun comparar(obra: Obra, obra2: Obra, campo: String): Int =
    compareValues(valorDeOrden(obra, campo), valorDeOrden(obra2, campo))

@Suppress("UNCHECKED_CAST")
fun valorDeOrden(obra: Obra, campo: String): Comparable<Any> = when (campo) {
    "fecha" -> obra.fecha
    "nota" -> obra.nota
    // Locale.ROOT keeps title order case-insensitive and the same on every device
    // locale.
    "titulo" -> obra.titulo.lowercase(Locale.ROOT)
    "votos" -> obra.votos
    // Any unknown field sorts by popularity.
    else -> obra.popularidad
} as Comparable<Any>
