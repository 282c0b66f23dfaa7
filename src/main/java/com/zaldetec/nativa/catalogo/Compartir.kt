package com.zaldetec.nativa.catalogo

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Compartir colecciones y catálogos por código: lectura de códigos y enlaces, firma de lo compartido,
 * seguir lo leído y aplicar sus cambios.
 */
object Compartir {

    const val WEB = "https://catalog-share.example/c/"

    const val ALFABETO = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"   // sin 0/O/1/I/L

    /** Campos personales: jamás viajan — no son del catálogo, describen la relación con ella. */
    val PERSONAL = setOf("id", "oculta", "app", "fav", "progreso", "donde", "visible", "compartida", "seguida")

    /** Campos de sincronización: no entran en lo que se comparte de un catálogo. */
    private val DE_SINCRO = setOf("sobra", "quitado", "nombre_propio")

    private const val TAM_CODIGO = 6
    const val NO_HAY = "No hay nada con ese código."

    // ───── código ─────────────────────────────────────────────────────────────────────────────────

    /** Código como "ABC-XYZ". */
    fun mostrar(codigo: String): String =
        if (codigo.length == TAM_CODIGO) "" + codigo.take(3) + "-" + codigo.drop(3) else codigo

    /**
     * Acepta "ABCXYZ", "abc-xyz" o un enlace con "/c/ABC-XYZ" (con o sin "?…" / "#…"). null si no es un código.
     */
    fun leerCodigo(entrada: String): String? {
        val t = entrada.trim()
        val meollo = if ("/c/" in t) t.substring(t.lastIndexOf("/c/") + 3)
            .substringBefore('?').substringBefore('#').substringBefore('/')
        else if ("://" in t || "catalog-share.example" in t.lowercase()) return null
        else t
        val norm = meollo.uppercase().filter { it in ALFABETO }
        return if (norm.length == TAM_CODIGO) norm else null
    }

    fun enlace(codigo: String): String = WEB + codigo

    // ───── firma ──────────────────────────────────────────────────────────────────────────────────

    fun aJson(v: Any?): Any? = when (v) {
        null -> JSONObject.NULL
        is Pair<*, *> -> JSONArray().apply { put(aJson(v.first)); put(aJson(v.second)) }
        is Collection<*> -> JSONArray().apply { v.forEach { put(aJson(it)) } }
        is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), aJson(x)) } }
        else -> v
    }

    /** De JSON a listas y mapas; JSONObject.NULL pasa a null. */
    fun deJson(v: Any?): Any? = when {
        // JSONObject.NULL must map to null so callers never see the sentinel.
        v == null || v == JSONObject.NULL -> null
        v is JSONArray -> (0 until v.length()).map { deJson(v.get(it)) }
        v is JSONObject -> v.keys().asSequence().associateWith { deJson(v.get(it)) }
        else -> v
    }

    /**
     * Huella de lo que se comparte: la definición + visibilidad + creador, en SHA-256 hexadecimal recortado
     * a 32 caracteres.
     */
    fun firma(pieza: Pieza): String {
        val o = pieza.compartida
        // Visibility and creator are part of the hashed text, so changing either changes the
        // signature even if the definition stays the same. With no compartida, this part reads
        // "|null|null".
        val canon = (aJson(pieza.definicion()) as JSONObject).toString() +
            "|" + o?.visibilidad + "|" + o?.creador
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canon.toByteArray(Charsets.UTF_8))
        // "%02x" prints each signed byte as two unsigned hex digits. The 32-byte digest gives 64
        // characters, and only the first 32 (16 bytes) are kept.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    // ───── definición ─────────────────────────────────────────────────────────────────────────────

    /** Lo que se comparte de un catálogo: sin campos personales, de sincronización ni internos ("_…"). */
    fun definicion(catalogo: Catalogo): Map<String, Any?> =
        catalogo.aMapa().filterKeys { it !in PERSONAL && it !in DE_SINCRO && !it.startsWith("_") }

    /** Lo que se comparte de una colección: sin campos personales ni internos ("_…"). */
    fun definicion(conf: ColeccionConf): Map<String, Any?> =
        conf.aMapa().filterKeys { it !in PERSONAL && !it.startsWith("_") }

    /** Una definición recibida sin lo personal, lo de sincronización, la saga ni lo especial. */
    private fun limpia(def: Map<String, Any?>): Map<String, Any?> =
        def.filterKeys { it !in PERSONAL && it !in DE_SINCRO && it !in setOf("saga", "especial") }

    /** El catálogo de una definición recibida, con id, sitio y visibilidad locales. */
    private fun catalogoDe(def: Map<String, Any?>, id: String, donde: String, visible: Boolean): Catalogo =
        Catalogo.de(limpia(def) + mapOf("id" to id, "donde" to donde, "visible" to visible))
            .apply {
                // Received definitions always end up with source "tmdb" and no especial. Any tipo
                // other than pelicula or serie becomes "ambas".
                fuente = "tmdb"
                especial = null
                if (tipo !in setOf("pelicula", "serie")) tipo = "ambas"
            }

    /** Carteles en https, sólo de TMDb o TheTVDB, sin repetir, como mucho 4. */
    fun carteles(lista: List<String?>): List<String> =
        lista.filterNotNull()
            .map {
                if (it.startsWith("http")) it.replaceFirst("http://", "https://")
                else "${Tmdb.SERVIDOR_IMAGENES}/t/p/w342" + (if (it.startsWith("/")) it else "/$it")
            }
            .filter { it.startsWith("${Tmdb.SERVIDOR_IMAGENES}/") || it.startsWith("https://artworks.thetvdb.com/") }
            .toMutableSet().toList().take(4)

    // ───── cómo viaja: la pieza ───────────────────────────────────────────────────────────────────

    /** Una colección o un catálogo que se comparte o se sigue. */
    class Pieza(val col: ColeccionConf?, val cat: Catalogo?) {
        fun definicion(): Map<String, Any?> =
            col?.let { Compartir.definicion(it) } ?: cat?.let { Compartir.definicion(it) } ?: emptyMap()
        // With both sides null, id and name are "", and tipo reads "catalogo". If both are set,
        // col wins.
        val id: String get() = col?.id ?: cat?.id ?: ""
        val nombre: String get() = col?.nombre ?: cat?.nombre ?: ""
        val seguida: Seguida? get() = col?.seguida ?: cat?.seguida
        var compartida: Compartida?
            get() = col?.compartida ?: cat?.compartida
            set(v) { if (col != null) col.compartida = v else cat?.compartida = v }
        val tipo: String get() = if (col != null) "coleccion" else "catalogo"
    }

    /** Lo leído del servidor para un código. `igual` = no hace falta cambiar la definición local. */
    class Leida(
        val codigo: String,
        val tipo: String,
        val nombre: String,
        val creador: String,
        val visibilidad: String,
        val version: Int,
        val definicion: Map<String, Any?>,
        val carteles: List<String>,
        val seguidores: Int,
        val igual: Boolean = false,
    ) {
        val retirada: Boolean get() = visibilidad == "retirada"
        fun comoColeccion(): ColeccionConf =
            ColeccionConf.de(limpia(definicion) + Pair("id", "previa"))
                .apply { if (nombre.isEmpty() && this.nombre.isEmpty()) this.nombre = this@Leida.nombre }
        fun comoCatalogo(): Catalogo =
            catalogoDe(definicion, "previa", "ninguno", true).apply { if (nombre.isEmpty()) nombre = this@Leida.nombre }
    }

    /** Lee la respuesta del servidor; `definicion` y `carteles` pueden llegar como JSON o como texto JSON. */
    @Suppress("UNCHECKED_CAST")
    fun leida(codigo: String, json: JSONObject): Leida {
        // Definition text that cannot be parsed, or is not an object, yields an empty definition.
        // aplicar never replaces with an empty definition.
        val def = when (val d = json.opt("definicion")) {
            is JSONObject -> d
            is String -> try { JSONObject(d) } catch (e: Exception) { null }
            else -> null
        }
        val arr = when (val c = json.opt("carteles")) {
            is JSONArray -> c
            is String -> try { JSONArray(c) } catch (e: Exception) { null }
            else -> null
        }
        val propio = json.optString("codigo")
        return Leida(
            codigo = propio.ifEmpty { codigo }.uppercase(),
            tipo = if (json.optString("tipo") == "catalogo") "catalogo" else "coleccion",
            nombre = json.optString("nombre"),
            creador = json.optString("creador"),
            visibilidad = json.optString("visibilidad"),
            version = json.optInt("version"),
            definicion = (def?.let { deJson(it) } as? Map<String, Any?>) ?: emptyMap(),
            carteles = arr?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.startsWith("https://") } }
                ?: emptyList(),
            seguidores = json.optInt("seguidores"),
            igual = json.optBoolean("igual"),
        )
    }

    // ───── origen: mi pila ────────────────────────────────────────────────────────────────────────

    /**
     * Hace mía una pieza: una copia con id nuevo y sin referencia de seguida ni de compartida, en el sitio
     * de la original (los bloques de la colección y el carrusel pasan a la copia).
     */
    fun comoMia(catalogos: ConfCatalogos, pieza: Pieza): Pieza {
        val src = pieza.col
        if (src != null) {
            // The copy replaces the original at the same position. If the original is not in the
            // stack, the copy is appended.
            val col = src.copia().apply { id = Catalogos.nuevaColeccion().id; seguida = null; compartida = null }
            val i = catalogos.colecciones.indexOf(src)
            if (i >= 0) catalogos.colecciones[i] = col else catalogos.colecciones.add(col)
            // Catalogs that pointed at the original collection are switched to the copy's id.
            for (cat in catalogos.lista)
                if (OfertaCatalogos.esDeColeccion(cat) && OfertaCatalogos.coleccionDe(cat) == src.id)
                    cat.resto["coleccion"] = col.id
            return Pieza(col, null)
        }
        // A Pieza without col must carry cat, or this throws.
        val orig = pieza.cat!!
        val cat = Catalogo.de(orig.aMapa()).apply { id = Catalogos.nuevo("ambas").id; seguida = null; compartida = null }
        val i = catalogos.lista.indexOf(orig)
        if (i >= 0) catalogos.lista[i] = cat else catalogos.lista.add(cat)
        // Carousel entries follow the catalog to its new id.
        catalogos.carrusel.replaceAll { if (it == orig.id) cat.id else it }
        return Pieza(null, cat)
    }

    /** Las propias ya compartidas: colecciones propias y catálogos personalizados, nunca las seguidas. */
    fun compartidas(catalogos: ConfCatalogos): List<Pieza> =
        catalogos.colecciones.filter { it.propia && it.compartida != null && it.seguida == null }.map { Pieza(it, null) } +
            catalogos.lista.filter { OfertaCatalogos.esPersonalizado(it) && it.compartida != null && it.seguida == null }
                .map { Pieza(null, it) }

    /** Las seguidas: las que llevan `seguida`, sin excluir las retiradas. */
    fun seguidas(catalogos: ConfCatalogos): List<Pieza> =
        catalogos.colecciones.filter { it.seguida != null }.map { Pieza(it, null) } +
            catalogos.lista.filter { it.seguida != null }.map { Pieza(null, it) }

    /** Por qué no se puede seguir ese código; null = se puede seguir. */
    fun yaEsta(catalogos: ConfCatalogos, codigo: String): String? {
        // Following is checked before ownership. A code present in both reports "Ya la sigues."
        if (catalogos.colecciones.any { it.seguida?.codigo == codigo } ||
            catalogos.lista.any { it.seguida?.codigo == codigo }) return "Ya la sigues."
        if (catalogos.colecciones.any { it.compartida?.codigo == codigo } ||
            catalogos.lista.any { it.compartida?.codigo == codigo }) return "Es tuya: ya la tienes."
        return null
    }

    /** Etiqueta de lo compartido o seguido; null si no es ninguna de las dos cosas. */
    fun marca(compartida: Compartida?, seguida: Seguida?): String? {
        if (compartida != null)
            // Any visibility other than "publica" is shown as "Compartida".
            return (if (compartida.visibilidad == "publica") "Pública" else "Compartida") + " · " +
                mostrar(compartida.codigo)
        if (seguida != null)
            return (if (seguida.creador.isEmpty()) "De otra persona" else "De " + seguida.creador) +
                (if (seguida.retirada) " · Ya no se comparte" else "")
        return null
    }

    // ───── seguir ─────────────────────────────────────────────────────────────────────────────────

    /** Añade `leida` a la pila como seguida nueva, con id nuevo. */
    fun seguir(catalogos: ConfCatalogos, leida: Leida): Pieza {
        // The stored version is what aplicar later compares against.
        val ref = Seguida(leida.codigo, leida.version, leida.creador, leida.retirada)
        if (leida.tipo == "catalogo") {
            val cat = catalogoDe(leida.definicion, Catalogos.nuevo("ambas").id, "ninguno", true)
            cat.seguida = ref
            // Names taken from the response are cut to 40 characters.
            if (cat.nombre.isEmpty()) cat.nombre = leida.nombre.take(40)
            catalogos.lista.add(cat)
            return Pieza(null, cat)
        }
        val col = ColeccionConf.de(limpia(leida.definicion) + Pair("id", Catalogos.nuevaColeccion().id))
        col.seguida = ref
        if (col.nombre.isEmpty()) col.nombre = leida.nombre.take(40)
        catalogos.colecciones.add(col)
        return Pieza(col, null)
    }

    /**
     * Aplica lo leído a lo que sigue ese código: con versión nueva y definición, la sustituye conservando lo
     * personal; si no, sólo actualiza si está retirada. true si cambió algo.
     */
    fun aplicar(catalogos: ConfCatalogos, leida: Leida): Boolean {
        var cambio = false
        // Indices are gathered before the loop. Replacing items in place keeps the list size, so
        // they stay valid.
        val enColecciones = catalogos.colecciones.indices.filter { catalogos.colecciones[it].seguida?.codigo == leida.codigo }
        for (i in enColecciones) {
            val conf = catalogos.colecciones[i]
            val seguida = conf.seguida!!
            // A local copy is replaced only when the server does not report it as unchanged, the
            // version differs in either direction, and a definition arrived. Otherwise only the
            // withdrawn flag can change.
            if (!leida.igual && leida.version != seguida.version && leida.definicion.isNotEmpty()) {
                // The local id and oculta win over the received definition. Progreso and
                // seguida.resto are carried over separately below.
                val nueva = ColeccionConf.de(limpia(leida.definicion) + mapOf("id" to conf.id, "oculta" to conf.oculta))
                if (nueva.nombre.isEmpty()) nueva.nombre = leida.nombre.ifEmpty { conf.nombre }.take(40)
                nueva.progreso = conf.progreso
                nueva.seguida = Seguida(
                    seguida.codigo, leida.version, leida.creador.ifEmpty { seguida.creador },
                    leida.retirada, seguida.resto,
                )
                catalogos.colecciones[i] = nueva
                // Catalogs built from this collection take its new name.
                for (cat in catalogos.lista)
                    if (OfertaCatalogos.esDeColeccion(cat) && OfertaCatalogos.coleccionDe(cat) == conf.id)
                        cat.nombre = nueva.nombre
            } else {
                // An empty visibility means the response carries no state, so retirada is left as
                // it is rather than reset to false.
                if (seguida.retirada == leida.retirada || leida.visibilidad.isEmpty()) continue
                seguida.retirada = leida.retirada
            }
            cambio = true
        }
        val enLista = catalogos.lista.indices.filter { catalogos.lista[it].seguida?.codigo == leida.codigo }
        for (i in enLista) {
            val cat = catalogos.lista[i]
            val seguida = cat.seguida!!
            if (!leida.igual && leida.version != seguida.version && leida.definicion.isNotEmpty()) {
                // The local id, donde and visible are kept.
                val nuevo = catalogoDe(leida.definicion, cat.id, cat.donde, cat.visible)
                if (nuevo.nombre.isEmpty()) nuevo.nombre = leida.nombre.ifEmpty { cat.nombre }.take(40)
                nuevo.seguida = Seguida(
                    seguida.codigo, leida.version, leida.creador.ifEmpty { seguida.creador },
                    leida.retirada, seguida.resto,
                )
                catalogos.lista[i] = nuevo
            } else {
                if (seguida.retirada == leida.retirada || leida.visibilidad.isEmpty()) continue
                seguida.retirada = leida.retirada
            }
            cambio = true
        }
        return cambio
    }

    /** Marca como retirado todo lo que sigue ese código; true si había algo sin retirar. */
    fun retirar(catalogos: ConfCatalogos, codigo: String): Boolean {
        // The Seguida objects are changed in place. This returns false when everything was already
        // withdrawn, so a repeated call reports no change.
        val activas = (catalogos.colecciones.mapNotNull { it.seguida } + catalogos.lista.mapNotNull { it.seguida })
            .filter { it.codigo == codigo && !it.retirada }
        activas.forEach { it.retirada = true }
        return activas.isNotEmpty()
    }

    /** Borra la pieza de la pila. */
    fun quitar(catalogos: ConfCatalogos, pieza: Pieza) {
        val col = pieza.col
        if (col != null) {
            catalogos.colecciones.remove(col)
            // This runs after removal and receives the removed collection's id.
            OfertaCatalogos.alBorrarColeccion(catalogos, col.id)
        }
        val cat = pieza.cat
        if (cat != null) OfertaCatalogos.borrar(catalogos, cat)
    }
}
