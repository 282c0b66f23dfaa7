package com.zaldetec.nativa.datos

import java.util.Locale
import kotlin.math.abs

/**
 * La lista de addons de cada perfil y sus bots: cómo se leen, se guardan, se marcan y se
 * desmarcan, y el mapa de bots «fuera de la común».
 */
object AddonsDePerfil {

    const val CLAVE = "addons_perfil"

    /** Tamaño máximo que admite [cabe]. */
    const val TOPE = 256 * 1024

    const val SIN_DATOS =
        "Le faltan sus datos: vuelve a pegar su código."

    const val AVISO_GRANDE =
        "La lista de addons de este perfil es demasiado grande para tu cuenta: " +
            "se queda solo en este dispositivo."

    const val BOTS_FUERA = "bots_fuera_de_la_comun"

    /** La columna de un perfil: si es [propia], su [lista] de addons y sus [bots]. */
    data class Estado<T>(val propia: Boolean, val lista: List<T>?, val bots: List<String>? = null)

    /** La lista que usa el perfil: la suya si la tiene propia, si no [lista]. */
    fun <T> activa(estado: Estado<T>, lista: List<T>): List<T> =
        if (estado.propia) estado.lista ?: lista else lista

    /** Marca la columna como propia, copiando [lista] y [bots] donde aún no tenga las suyas. */
    fun <T> alMarcar(estado: Estado<T>, lista: List<T>, bots: List<String> = emptyList()): Estado<T> =
        Estado(true, estado.lista ?: lista.toList(), estado.bots ?: bots.toList())

    /** Deja de ser propia, conservando lista y bots. */
    fun <T> alDesmarcar(estado: Estado<T>): Estado<T> =
        estado.copy(propia = false)

    /** Columna propia con [bots] nuevos. */
    fun <T> conBots(estado: Estado<T>, bots: List<String>): Estado<T> =
        estado.copy(propia = true, bots = bots)

    /** Columna propia con [lista] nueva. */
    fun <T> conLista(estado: Estado<T>, lista: List<T>): Estado<T> =
        estado.copy(propia = true, lista = lista)

    /** Los bots que pone el perfil: los suyos si tiene columna propia, si no [huerfanos]. */
    fun <T> botsActivos(estado: Estado<T>, huerfanos: List<String>): List<String> =
        if (estado.propia) estado.bots ?: huerfanos else huerfanos

    /** ¿Aparece [bot] en alguna de las [columnas]? */
    fun usadaEnOtra(bot: String, columnas: List<Collection<String>>): Boolean =
        columnas.any { bot in it }

    /**
     * Los de [activos] que no son comunes: comunes son los que están en [huerfanos] y, si se
     * da [columnas], también en ella (sin distinguir mayúsculas).
     */
    fun botsComunes(
        activos: List<String>,
        huerfanos: Collection<String>,
        columnas: Collection<String>? = null,
    ): List<String> {
        val enHuerfanos = huerfanos.map { it.lowercase() }.toSet()
        val vivenEnOtraColumna = columnas?.map { it.lowercase() }?.toSet()
        return activos.filterNot {
            val b = it.lowercase()
            // With no columnas, `null != false` holds, so being in huerfanos alone makes a bot
            // common. With columnas given, the bot must be in both sets to be dropped.
            b in enHuerfanos && vivenEnOtraColumna?.contains(b) != false
        }
    }

    /** Los de [bots] que no están en [conDatos] (sin distinguir mayúsculas). */
    fun botsSinDatos(bots: List<String>, conDatos: List<String>): List<String> =
        bots.filter { bot -> conDatos.none { it.equals(bot, ignoreCase = true) } }

    /**
     * Las claves que pierden su lista: con [conBot] sólo [perfil]; si no, además las de
     * [ajenos] sin columna propia o sin bots (con [propia]) o sin lista (sin [propia]).
     */
    fun pierden(
        perfil: String,
        conBot: Boolean,
        ajenos: List<Pair<String, Estado<*>>>,
        propia: Boolean,
    ): List<String> =
        if (conBot) listOf(perfil)
        else listOf(perfil) + ajenos
            .filter { (k, c) -> k != perfil && (!c.propia || if (propia) c.bots == null else c.lista == null) }
            .map { it.first }

    /**
     * Los bots tras añadir [bot]: [sus] o, si no hay, [usados] (sin [bot] salvo con [propia]),
     * con [bot] al final si aún no estaba (sin distinguir mayúsculas).
     */
    fun botsTrasAnadir(
        sus: List<String>?,
        usados: List<String>,
        bot: String,
        propia: Boolean,
    ): List<String> {
        // Without propia the bot is filtered out and then appended, so it always ends up last.
        // With propia an existing entry keeps its position.
        val actuales = sus ?: usados.filter { propia || !it.equals(bot, ignoreCase = true) }
        return if (actuales.any { it.equals(bot, ignoreCase = true) }) actuales else actuales + bot
    }

    /** Qué hacer al quitar un bot según si fue [elegido] aquí, si hay [bots] propios y si hay [vivos]. */
    fun alQuitarBot(elegido: Boolean, bots: Boolean, vivos: Boolean): AlQuitar = when {
        // A bot chosen here is removed only from this column while this column has its own bots or
        // it is still alive elsewhere.
        elegido -> if (bots || vivos) AlQuitar.SOLO_DE_ESTA else AlQuitar.DEL_TODO
        vivos -> AlQuitar.FUERA_DE_LA_COMUN
        else -> AlQuitar.DEL_TODO
    }

    enum class AlQuitar { DEL_TODO, SOLO_DE_ESTA, FUERA_DE_LA_COMUN }

    /** ¿Lo que hay que mandar, ya cifrado, queda dentro de [TOPE]? */
    fun cabe(tok: String, uid: Long): Boolean =
        medida(tok, uid) <= TOPE

    /** Tamaño de lo que hay que mandar, ya cifrado. */
    fun medida(tok: String, uid: Long): Int =
        AddonsCifrados.medida(tok, uid)

    /** Lee la columna guardada; cualquier cosa que no sea un mapa es una columna no propia. */
    fun <T> leer(crudo: Any?, conAddons: (Any?) -> T?): Estado<T> {
        // A non-map leaves lista and bots null, so activa and botsActivos fall back to the shared
        // values.
        val c = crudo as? Map<*, *> ?: return Estado(false, null)
        // Both the boolean true and the text "true" count as propia. Anything else, including a
        // missing key, means not propia.
        val propia = c["propia"] == true || c["propia"]?.toString() == "true"
        val addons = (c["lista"] as? List<*>)?.mapNotNull(conAddons)
        val bots = (c["bots"] as? List<*>)
            ?.mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotEmpty) }
        return Estado(propia, addons, bots)
    }

    /**
     * Mapa crudo de bots fuera → bot en minúsculas → rank. Una lista vale rank 1 para cada uno.
     * Se descartan las claves vacías y los valores que no son números.
     */
    fun fueraDe(crudo: Any?): Map<String, Long> = when (crudo) {
        is Map<*, *> -> crudo.mapNotNull { (k, v) ->
            val clave = k?.toString()?.trim()?.lowercase()?.takeIf(String::isNotEmpty)
                ?: return@mapNotNull null
            val rank = when (v) {
                is Number -> v.toLong()
                // Null ranks drop the key. Text ranks are parsed as Double and truncated, so "2.7"
                // becomes 2.
                null -> return@mapNotNull null
                else -> v.toString().toDoubleOrNull()?.toLong() ?: return@mapNotNull null
            }
            clave to rank
        }.toMap()
        is List<*> -> crudo.mapNotNull { it?.toString()?.trim()?.lowercase()?.takeIf(String::isNotEmpty) }
            .associateWith { 1L }
        else -> emptyMap()
    }

    /** Los que están fuera de verdad: rank positivo. */
    fun fueraActivos(mapa: Map<String, Long>): Set<String> =
        mapa.filterValues { it > 0 }.keys

    /**
     * Junta [mios] sobre [nube]: cada rank entra si falta o tiene mayor magnitud; en empate,
     * el mayor.
     */
    fun juntarFuera(nube: Map<String, Long>, mios: Map<String, Long>): Map<String, Long> {
        // The map keeps nube's key order, and new keys from mios are added at the end.
        val merged = LinkedHashMap(nube)
        for ((perfil, rank) in mios) {
            val actual = merged[perfil]
            // Magnitude decides, and on a tie the positive rank wins, so "fuera" beats "dentro" at
            // equal rank. The order compares by magnitude, then sign, so swapping nube and mios
            // gives the same ranks.
            if (actual == null || abs(rank) > abs(actual) || (abs(rank) == abs(actual) && rank > actual)) {
                merged[perfil] = rank
            }
        }
        return merged
    }

    /**
     * Nuevo mapa con [perfil] fuera (rank positivo) o dentro (negativo); la magnitud es la
     * mayor entre [lifetime] y la anterior más uno. Clave en minúsculas.
     */
    fun ponerFuera(
        mapa: Map<String, Long>,
        perfil: String,
        fuera: Boolean,
        lifetime: Long,
    ): Map<String, Long> {
        val clave = perfil.trim().lowercase()
        val actual = mapa[clave]
        // The new magnitude is always above the old one, so juntarFuera keeps this entry over the
        // previous one. For example, with actual -3 and lifetime 2 the result is 4 (or -4); with
        // lifetime 10 it is 10.
        val magnitud = maxOf(lifetime, (actual?.let { abs(it) } ?: 0L) + 1L)
        val nuevo = if (fuera) magnitud else -magnitud
        return mapa + (clave to nuevo)
    }

    /**
     * Nuevo mapa o null si no hay que tocar nada: un bot común que no está en local ni fuera se
     * pone fuera; uno no común que está fuera vuelve dentro.
     */
    fun fueraTrasAnadir(
        mapa: Map<String, Long>,
        bot: String,
        esComun: Boolean,
        enLocal: Boolean,
        lifetime: Long,
    ): Map<String, Long>? {
        val bl = fueraActivos(mapa)
        val b = bot.lowercase()
        if (esComun) {
            if (!enLocal && b !in bl) return ponerFuera(mapa, bot, true, lifetime)
        } else if (b in bl) {
            return ponerFuera(mapa, bot, false, lifetime)
        }
        // Null means the map is already right and there is nothing to store.
        return null
    }

    /** ¿Es la clave, tras el primer «|», la de esta columna? */
    fun esSuClave(clave: String): Boolean =
        clave.substringAfter('|', "") == CLAVE

    fun <T> valor(estado: Estado<T>, versionAddon: (T) -> Any?): Map<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        m["propia"] = estado.propia
        // Null lists are left out of the map rather than written, so leer reads them back as null
        // and the fallback still applies.
        estado.lista?.let { ls -> m["lista"] = ls.map(versionAddon) }
        estado.bots?.let { m["bots"] = it }
        return m
    }
}
