package com.zaldetec.nativa.datos

import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.DatosArchivo
import com.zaldetec.nativa.addons.app.estrenos.CompartidoEstrenos
import com.zaldetec.nativa.tv.TvDePerfil
import com.zaldetec.nativa.ui.Delante
import com.zaldetec.nativa.ui.Salvapantallas
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Sincro {

    internal val TABLAS = listOf("perfiles", "progreso", "guardados", "ajustes", "preferencias")

    internal val SECRETOS = setOf(
        "debrid", "tmdb_clave", "mdblist_clave", "tvdb_clave", "dropbox_accesos", "telegram_bots",
        "codigos_bot", "bots_especiales", "marcas_bot", "pin_parental", "seguimiento", "seguimiento_tokens",
        "playmax", "motn", "ia", "tv_fuentes", "addons_cifrados", "addons_app_secretos", "usenet_proveedor",
        "usenet_indexadores", "easynews",
    )
    /**
     * Every key in SECRETOS is also account-level, so adding a secret changes both sets.
     */
    internal val DE_LA_CUENTA = SECRETOS + setOf("bot", "otros_bots", "url_actualizaciones", "bots_fuera_de_la_comun")
    /**
     * "tv_fuentes" is also in SECRETOS and DE_PERFIL, so it counts as both an account key and a
     * profile key.
     */
    internal val SECRETOS_DE_PERFIL = setOf("tv_fuentes", "addons_perfil")
    private val RETIRADOS = setOf("solo_disponible")
    internal val DE_PERFIL = setOf(
        "tam_subs", "idiomas_copias", "orden_enlaces", "addons_orden", "ocultar_sin_resolucion", "ocultar_sin_peso",
        "mejor_calidad_auto", "calidad_auto", "carrusel_origen", "carrusel_tipo", "carrusel_portada", "datos_series",
        "siguiente_auto", "siguiente_segundos", "sigues_ahi", "salto", "tiempo_derecha", "datos_peliculas",
        "datos_anime", "datos_peliculas_relleno", "datos_series_relleno", "datos_anime_relleno", "busqueda_orden",
        "busqueda_si", "busqueda_no", "velocidad", "reanudar", "visto_al", "audio_noche", "audio_estereo",
        "subs_color", "subs_borde", "subs_fondo", "subs_posicion", "subs_modo", "subs_retraso", "subs_idioma",
        "audio_orden", "subs_solo_idioma", "pistas_recordadas", "original_con_subs", "historial_privado",
        "saltar_intro", "ocultar_adultos", "catalogos", "subs_de_la_app", "carteles", "calidad_min", "calidad_max",
        "peso_min", "peso_max", "addons_app", "estrenos", "subs_altura", "tv_favoritos", "tv_recientes",
        "tv_bloqueados", "tv_al_abrir", "tv_avisos", "tv_vista_previa", "tv_juntar", "tv_listas", "tv_fuentes",
        "tv_orden", "tv_apagadas", "tv_guia_de", "torrents_sin_debrid", "torrent_subida", "torrent_no_compartir",
        "aviso_torrents", "bots_sin_filtros", "bots_sin_orden", "local_sin_filtros", "local_sin_orden",
        "local_activo", "app_sin_filtros", "app_sin_orden", "addons_perfil",
    )

    @Volatile var avisar: ((String) -> Unit)? = null

    @Volatile var alLlegar: ((Set<String>) -> Unit)? = null

    @Volatile var alCaducar: (() -> Unit)? = null

    private const val RAPIDA = 10_000L
    private const val ESPERA_TRAS_CAMBIO = 2_000L
    /**
     * Public, so code outside this object also reads it.
     */
    const val CADA = 30_000L
    private const val POR_ENVIO = 500
    private const val QUIETA_COMO_MUCHO = 600_000L
    private const val USANDOLA = 300_000L
    private const val RESCATE = "rescate_secretos_2911"
    /**
     * Equals RESCATE plus "_falta", so rename the two together.
     */
    private const val RESCATE_FALTA = "rescate_secretos_2911_falta"

    /**
     * Volatile only makes writes visible across threads. A read followed by a write on these flags
     * is not atomic.
     */
    @Volatile internal var empezado = false
    @Volatile internal var bien = false
    @Volatile internal var aplicando = false
    @Volatile var trazaDePrueba = false
    @Volatile var soloMirar = false
    @Volatile private var rescateEnEsteArranque = false
    @Volatile internal var quieta: Quieta? = null

    // Corre en IO; un hijo que falla no cancela a los demás.
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO + Seguro)

    var estado by mutableStateOf("sincronizando...")

    private val avisoGrande = AddonsCifrados.UnaVez()
    private val avisoGrandeDePerfil = AddonsCifrados.UnaVez()

    internal val compartidos = ConcurrentLinkedQueue<JSONArray>()

    internal val AL_VER = listOf("progreso", "guardados")

    @Volatile var soloAquiPendientes: List<String> = emptyList()

    /**
     * Has no anchors, so the 1 to 64 limit only holds with a whole-string match such as matches().
     * An empty id never passes.
     */
    private val PID_VALIDO = Regex("[A-Za-z0-9_-]{1,64}")

    /**
     * Assigning a new map makes readers see either the whole old reference or the whole new one.
     */
    @Volatile var juntados: Map<String, String> = emptyMap()

    /**
     * A coroutine Mutex is not reentrant: locking it again while already holding it suspends
     * forever.
     */
    internal val uno = Mutex()

    // ---------- aplicar lo que llega ----------

    /** Mezcla los cambios llegados al estado local. */
    internal fun aplicar(
        lista: List<JSONArray>, estado: JSONObject, llave: String?, excluidos: Set<String>,
    ): Pair<HashSet<String>, Boolean> {
        val vistos = HashSet<String>()
        // An empty batch returns at once with success and never sets aplicando, so the flag stays
        // as it was.
        if (lista.isEmpty()) return vistos to true
        // Set for the whole apply. The finally block clears it again even when a step throws.
        aplicando = true
        return try {
            val estrenos = ArrayList<JSONArray>(); val archivos = ArrayList<JSONArray>()
            val sabidos = HashMap<String, ArrayList<JSONArray>>()
            // Lo borrado en la cuenta, por perfil: {id_del_título: cuándo}.
            // Se avisa recién al final.
            val borrados = HashMap<String, HashMap<String, Long>>()
            val cambiados = HashMap<String, JSONObject>(); val hechos = HashMap<String, JSONObject>()
            val tocados = HashSet<String>()
            for (fila in lista) {
                val tabla = fila.optString(0); val id = fila.optString(1)
                // JSONArray.isNull is also true when index 2 is missing, so a row of only two
                // items counts as a deletion.
                val valor: Any? = if (fila.isNull(2)) null else fila.opt(2)
                if (tabla == "estrenos") { estrenos.add(fila); continue }
                if (tabla == "archivos") { archivos.add(fila); continue }
                if (tabla in Sabidos.porTabla) { sabidos.getOrPut(tabla) { ArrayList() }.add(fila); continue }
                if (tabla !in TABLAS) continue
                val mapa = estado.getJSONObject(tabla)
                // The shared state is updated before the exclusion check, so excluded profiles
                // still see the row in estado but get no file writes.
                if (valor == null) mapa.remove(id) else mapa.put(id, valor)
                // Only the part before the first '|' is compared. For ids without '|' the whole id
                // is compared. Skipped rows never reach vistos.
                if (id.substringBefore('|') in excluidos) continue
                // El cuándo de la fila viaja aparte del valor.
                val cuando = fila.optLong(3)
                when (tabla) {
                    "ajustes" -> {
                        val v = (valor as? JSONObject)?.opt("valor")
                        when {
                            id == "addons" -> {
                                // Sin lista cifrada, la simple se toma como llega; con ella, la
                                // simple más nueva solo añade lo que faltaba.
                                val ajustes = estado.getJSONObject("ajustes")
                                // Without an encrypted list, a missing or non-array value becomes
                                // an empty list.
                                if (cifradaDe(estado, llave) == null) {
                                    aplicarArchivo(hechos, tocados, cambiados, "addons")
                                        .put("addons", (v as? JSONArray) ?: JSONArray())
                                } else if (v is JSONArray &&
                                    cuandoDe(valor) > cuandoDe(ajustes.opt("addons_cifrados"))) {
                                    val arma = aplicarArchivo(hechos, tocados, cambiados, "addons")
                                    val pasado = listaDe(arma.optJSONArray("addons")) ?: emptyList()
                                    val asomado = listaDe(v) ?: emptyList()
                                    arma.put("addons", JSONArray(AddonsCifrados.unir(pasado, asomado, ::cuandoDe)))
                                    Log.i("PlayerStream", "Sincro: la lista de addons de antes, cambiada por una app de antes: lo que faltaba, añadido")
                                }
                            }
                            id == "addons_cifrados" -> {
                                // La lista cifrada se abre con la llave de la cuenta y se guarda
                                // la que vale.
                                val abierta = if (v is String && llave != null) {
                                    Cuenta.descifrar(llave, v) as? JSONArray } else null
                                val lista = listaDe(abierta)
                                if (lista != null) {
                                    val ajustes = estado.getJSONObject("ajustes")
                                    val soyYo = AddonsCifrados.queVale(lista, cuandoDe(valor), deAntesDe(estado),
                                                                       cuandoDe(ajustes.opt("addons")), ::cuandoDe)
                                    aplicarArchivo(hechos, tocados, cambiados, "addons")
                                        .put("addons", JSONArray(soyYo ?: lista))
                                }
                            }
                            id in SECRETOS -> {
                                // Las secretas se abren con la llave de la cuenta.
                                val simple = (v as? String)?.let { Cuenta.abrir(llave, it) }
                                if (simple != null) {
                                    val perteneceIdioma = aplicarArchivo(hechos, tocados, cambiados, "comunes")
                                    perteneceIdioma.put(id, simple)
                                } else {
                                    when {
                                        valor == null -> aplicarArchivo(hechos, tocados, cambiados, "comunes").remove(id)
                                        ReglasLlave.noSeAbre(llave, v, null) -> LlaveDeLaCuenta.noSeAbre(id, v as String)
                                        else -> {}
                                    }
                                }
                            }
                            id == "bots_fuera_de_la_comun" -> {
                                val perteneceIdioma = aplicarArchivo(hechos, tocados, cambiados, "comunes")
                                // La marca es de los dos: se juntan la de aquí y la que llega.
                                val unido = AddonsDePerfil.juntarFuera(AddonsDePerfil.fueraDe(perteneceIdioma.opt(id).aKotlin()),
                                    AddonsDePerfil.fueraDe(v.aKotlin()))
                                // An empty union writes nothing, so whatever flag was already
                                // stored stays.
                                if (unido.isNotEmpty()) perteneceIdioma.put(id, JSONObject(unido))
                            }
                            id in DE_LA_CUENTA -> {
                                val perteneceIdioma = aplicarArchivo(hechos, tocados, cambiados, "comunes")
                                if (v == null) perteneceIdioma.remove(id) else perteneceIdioma.put(id, v)
                            }
                            // A profile's own "pid|id" entry in preferencias always wins over this
                            // account-wide value.
                            id in DE_PERFIL -> {
                                // Se le da a cada perfil que no tenga su propio valor en
                                // preferencias.
                                val preferencias = estado.getJSONObject("preferencias")
                                val arena = aplicarArchivo(hechos, tocados, cambiados, "perfiles")
                                val otros = arena.optJSONArray("perfiles") ?: JSONArray()
                                for (i in 0 until otros.length()) {
                                    val pid = otros.getJSONObject(i).optString("id")
                                    if (preferencias.has("$pid|$id")) continue // tiene el suyo
                                    val aquí = aplicarArchivo(hechos, tocados, cambiados, "ajustes_$pid")
                                    if (v == null) aquí.remove(id) else aquí.put(id, v)
                                }
                            }
                            else -> {}
                        }
                    }
                    "progreso" -> {
                        // With limit 2, "p1|a|b" gives pid "p1" and vid "a|b". An id with no '|'
                        // gives vid "".
                        val (pid, vid) = id.split("|", limit = 2).let { it[0] to (it.getOrElse(1) { "" }) }
                        val mapa2 = aplicarArchivo(hechos, tocados, cambiados, "progreso_$pid")
                        if (valor == null) {
                            // Lo borrado en la cuenta: se quita aquí y se avisa a Seguimiento
                            // al final.
                            mapa2.remove(vid)
                            // If the same title is deleted twice in a batch, only the last row's
                            // time is kept.
                            borrados.getOrPut(pid) { HashMap() }[vid] = cuando
                        }
                        else {
                            val viejo = mapa2.optJSONObject(vid)
                            val miNuevoVuelo = (valor as? JSONObject)
                            val nuevoVueloYo = miNuevoVuelo?.optLong("cuando") ?: 0L
                            // The newer of the value's own time and the row's time wins. With
                            // value 100 and row 200, nuevoFila is 200.
                            val nuevoFila = max(nuevoVueloYo, fila.optLong(3))
                            // This only logs. For example, a local 150 falls in 101..200, so the
                            // incoming value replaces it.
                            if (viejo != null && viejo.optLong("cuando") in (nuevoVueloYo + 1L)..nuevoFila)
                                Log.i("PlayerStream", "Sincro: $id, el del servidor por la hora de su fila (aquí ${viejo.optLong("cuando")}, dentro $nuevoVueloYo, fila ${fila.optLong(3)})")
                            // Lo de aquí más nuevo que lo que llega se queda.
                            if (!(viejo != null && viejo.optLong("cuando") > nuevoFila))
                                mapa2.put(vid, conMiEnlace(viejo, valor))
                        }
                    }
                    "guardados" -> {
                        val (pid, gid) = id.split("|", limit = 2).let { it[0] to (it.getOrElse(1) { "" }) }
                        val bjHecha = aplicarArchivo(hechos, tocados, cambiados, "biblioteca_$pid")
                        val previos = bjHecha.optJSONArray("guardados") ?: JSONArray()
                        val cartel = (0 until previos.length()).map { previos.getJSONObject(it) }.toMutableList()
                        // Any earlier copy with the same key is removed first, so a key appears at
                        // most once.
                        cartel.removeAll { it.optString("clave") == gid }
                        if (valor is JSONObject) cartel.add(0, JSONObject()
                            .put("clave", gid).put("tipo", valor.optString("tipo"))
                            .put("tmdb", valor.optString("tmdb")).put("titulo", valor.optString("titulo"))
                            .put("cartel", valor.textoONulo("cartel") ?: JSONObject.NULL)
                            .put("cuando", valor.optLong("cuando")))
                        // El más reciente primero.
                        cartel.sortByDescending { it.optLong("cuando") }
                        bjHecha.put("guardados", JSONArray(cartel))
                    }
                    "perfiles" -> {
                        val nuevoVuelo = (valor as? JSONObject)
                        if (nuevoVuelo != null) {
                            val nuevoNombre = nuevoVuelo.optString("nombre")
                            val nuevoAvatar = nuevoVuelo.opt("avatar")
                            val nuevoCreado = when {
                                nuevoVuelo.isNull("avatar_propio") -> ""
                                !nuevoVuelo.has("avatar_propio") -> ""
                                else -> " (creado)"
                            }
                            val nuevoCuando = nuevoVuelo.optLong("cuando")
                            Log.i("PlayerStream", "Sincro: llega el perfil $id «$nuevoNombre» avatar $nuevoAvatar$nuevoCreado cuando $nuevoCuando")
                        }
                        val perteneceIdioma = aplicarArchivo(hechos, tocados, cambiados, "perfiles")
                        val arena = perteneceIdioma.optJSONArray("perfiles") ?: JSONArray().also { perteneceIdioma.put("perfiles", it) }
                        val partes = (0 until arena.length()).map { arena.getJSONObject(it) }.toMutableList()
                        partes.removeAll { it.optString("id") == id }
                        // Rebuilt from text, so putting "id" does not alter the incoming object
                        // held in estado.
                        if (valor is JSONObject) partes.add(JSONObject(valor.toString()).put("id", id))
                        // Si no queda ningún perfil, la lista guardada se deja como estaba.
                        if (partes.isNotEmpty()) perteneceIdioma.put("perfiles", JSONArray(partes))
                    }
                    "preferencias" -> {
                        val (pid, key) = id.split("|", limit = 2).let { it[0] to (it.getOrElse(1) { "" }) }
                        val secreta = key in SECRETOS_DE_PERFIL
                        val comun = key in DE_PERFIL
                        if (secreta) {
                            // Cifrada: lo que no se abre no pisa lo de aquí, y un borrado no
                            // se aplica.
                            val hechoEsto = aplicarArchivo(hechos, tocados, cambiados, "ajustes_$pid")
                            // An encrypted value that cannot be opened leaves the local one
                            // untouched. A null value is only logged.
                            val simple = TvDePerfil.alLlegar((valor as? JSONObject)?.opt("valor"), llave, Cuenta::descifrar)
                            if (simple != null) hechoEsto.put(key, simple)
                            else if (valor == null) Log.w("PlayerStream", "Sincro: llega un borrado de «$key» del perfil $pid: no se borra (se queda lo de aquí)")
                        } else if (comun) {
                            val hechoEsto = aplicarArchivo(hechos, tocados, cambiados, "ajustes_$pid")
                            // El valor del ajuste va bajo la llave «valor».
                            val nuevo = (valor as? JSONObject)?.opt("valor")
                            if (nuevo == null) hechoEsto.remove(key) else hechoEsto.put(key, nuevo)
                        }
                    }
                }
                // Only rows from TABLAS that were not excluded reach here.
                vistos.add(tabla)
            }
            var guardadoParejo = true
            for ((pid, f) in hechos) {
                // Files whose key is in tocados are not saved in this loop.
                if (pid in tocados) continue
                // Lo que llegó, sobre lo que hay ahora (ver conLoDeAhora).
                val libro = Datos.guardarYa(pid, conLoDeAhora(cambiados[pid] ?: JSONObject(), f, Datos.leer(pid)), true)
                // A failed save marks the result as false, but the other files are still saved.
                if (!libro) guardadoParejo = false
            }
            // Los avisos van después del guardado.
            aplicando = false
            // Each handler's exception is swallowed, so one failing handler does not stop the
            // others or change the result.
            if (estrenos.isNotEmpty()) try { CompartidoEstrenos.llegan(estrenos) } catch (e: Exception) {}
            if (archivos.isNotEmpty()) try { DatosArchivo.llegan(archivos) } catch (e: Exception) {}
            for ((tablaSabida, filas) in sabidos)
                try { Sabidos.porTabla[tablaSabida]?.llegan(filas) } catch (e: Exception) {}
            if (borrados.isNotEmpty()) {
                try {
                    // Deletions are passed on only after the files are saved, grouped as profile
                    // to title to time.
                    Seguimiento.borradoEnLaCuenta(borrados)
                } catch (e: Exception) {
                    Log.w("PlayerStream", "Sincro, lo borrado a Seguimiento: " + e.javaClass.simpleName)
                }
            }
            vistos to guardadoParejo
        } finally {
            aplicando = false
        }
    }

    /** Lee un fichero una sola vez: guarda el cuerpo en [perfiles], una copia intacta en [quot]
     * y apunta en [guardarPerfiles] los que no existían. */
    private fun aplicarArchivo(
        perfiles: HashMap<String, JSONObject>, guardarPerfiles: HashSet<String>,
        quot: HashMap<String, JSONObject>, idOrigen: String
    ): JSONObject {
        // The first read of an id stores a deep copy in quot, made by a round trip through text,
        // so later edits to the cached body never reach quot. A missing file gives an empty
        // object, and its id is added to guardarPerfiles.
        return perfiles[idOrigen] ?: (Datos.leerSiSePuede(idOrigen) ?: JSONObject().also {
            guardarPerfiles.add(idOrigen)
        }).also { cuerpo -> quot[idOrigen] = JSONObject(cuerpo.toString()); perfiles[idOrigen] = cuerpo }
    }


    internal fun avisarGrande(texto: String) {
        // The fingerprint is the length plus the hash, so the same list warns only once and an
        // edited list can warn again. The two warnings keep separate trackers, so one never
        // silences the other.
        val huella = "${texto.length}:${texto.hashCode()}"
        if (avisoGrande.toca(huella))
            avisar?.invoke("Tu lista de addons es demasiado grande para tu cuenta: se queda solo en este dispositivo.")
    }

    internal fun avisarGrandeDePerfil(texto: String) {
        val huella = "${texto.length}:${texto.hashCode()}"
        if (avisoGrandeDePerfil.toca(huella))
            avisar?.invoke("La lista de addons de este perfil es demasiado grande para tu cuenta: se queda solo en este dispositivo.")
    }

    /** Forma canónica: claves en orden alfabético, separadores sin espacios
     * y los números enteros sin decimales. */
    internal fun canon(o: Any?): String = when (o) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> {
            // Sorting the keys makes the output independent of insertion order: {"b":1,"a":2.0}
            // gives {a:2,b:1}.
            o.keys().asSequence().sorted().joinToString(",", "{", "}") {
                "$it:${canon(o.opt(it))}"
            }
        }
        is JSONArray -> (0 until o.length()).joinToString(",", "[", "]") { canon(o.opt(it)) }
        is Map<*, *> -> canon(aJson(o))
        is List<*> -> canon(aJson(o))
        is Number -> {
            val d = o.toDouble()
            // Whole numbers lose their decimals, so 2.0 and 2 both give "2" while 2.5 stays "2.5".
            // Infinity is excluded because floor leaves it unchanged. NaN fails the equality test
            // and prints as "NaN".
            if (d == Math.floor(d) && !d.isInfinite()) d.toLong().toString() else d.toString()
        }
        else -> o.toString()
    }

    /** Lo mismo que [canon], pero sin la clave "v" del objeto. */
    internal fun canonSinV(o: Any?): String = when (o) {
        is JSONObject -> if (o.has("v")) {
            // Only the top-level "v" is dropped; nested values still go through canon with every
            // key.
            o.keys().asSequence().filter { it != "v" }.sorted().joinToString(",", "{", "}") {
                "$it:${canon(o.opt(it))}"
            }
        } else canon(o)
        else -> canon(o)
    }

    /** Cifra el valor con AES-CTR y lo firma con HMAC-SHA256; las dos claves salen de la llave con SHA-256. */
    internal fun cifrar(llave: String, valor: Any?): String {
        val k = Base64.decode(llave, Base64.DEFAULT)
        // Separate labels derive distinct keys for encryption and for the MAC from the same
        // account key.
        val claveCif = sha256(k, "cifrar".toByteArray(Charsets.UTF_8))
        val claveMac = sha256(k, "firmar".toByteArray(Charsets.UTF_8))
        // Each call draws a fresh random 16-byte nonce, so CTR never reuses a keystream under the
        // same key.
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Los textos van con comillas y escapes (quote), el resto tal cual en JSON.
        val texto = when (valor) {
            null -> "null"
            is String -> JSONObject.quote(valor)
            else -> valor.toString()
        }
        val bruto = texto.toByteArray(Charsets.UTF_8)
        val cif = Cipher.getInstance("AES/CTR/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(claveCif, "AES"), IvParameterSpec(nonce))
        }.doFinal(bruto)
        val tag = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(claveMac, "HmacSHA256"))
        }.doFinal(nonce + cif)
        // Layout is "c1:" + Base64(nonce 16 | ciphertext | tag 32). For "ab", the quoted text is 4
        // bytes, the blob is 52 bytes, and the result is "c1:" plus 72 characters.
        return "c1:" + Base64.encodeToString(nonce + cif + tag, Base64.NO_WRAP)
    }

    /** Abre la lista de addons cifrada de los ajustes guardados; null si no la hay. */
    private fun cifradaDe(guardado: JSONObject, llaveCuenta: String?): List<JSONObject>? {
        val cifrado = guardado.optJSONObject("ajustes")
            ?.optJSONObject("addons_cifrados")?.opt("valor") as? String ?: return null
        return listaDe(Cuenta.abrir(llaveCuenta, cifrado) as? JSONArray)
    }

    /** La clave de un addon: su URL normalizada. */
    internal fun claveAddon(a: JSONObject): String {
        return Addons.normalizar(a.optString("url"))
    }

    private fun conLoDeAhora(servidor: JSONObject, local: JSONObject, cuenta: JSONObject): JSONObject {
        // Values are compared as canonical text, so 1 versus 1.0 or reordered keys count as
        // unchanged.
        val servidorTexto = conLoDeAhoraTextos(servidor)
        val localTexto = conLoDeAhoraTextos(local)
        val cuentaTexto = conLoDeAhoraTextos(cuenta)
        // Se elige clave por clave: 'm' toma el valor de local; si no, el de cuenta.
        val reparto = TresVias.elegir(servidorTexto, localTexto, cuentaTexto)
        return JSONObject().apply {
            // Only keys returned by elegir appear in the result.
            for ((k, lado) in reparto) put(k, if (lado == 'm') local.opt(k) else cuenta.opt(k))
        }
    }

    private fun conLoDeAhoraTextos(mapa: JSONObject): Map<String, String> =
        mapa.keys().asSequence().associateWith { canon(mapa.opt(it)) }

    /** Si lo guardado trae "v" y lo que se manda es un objeto: se le pone ese "v" cuando apunta
     * al mismo enlace que su "ref", y se le quita cuando no. */
    private fun conMiEnlace(tuGuardado: JSONObject?, yoMando: Any?): Any? {
        val miEnlace = tuGuardado?.optJSONObject("v") ?: return yoMando
        if (yoMando !is JSONObject) return yoMando
        return if (mismoEnlace(miEnlace, yoMando.optJSONObject("ref")))
            // A copy is edited so the caller's object is never mutated.
            JSONObject(yoMando.toString()).put("v", miEnlace)
        else JSONObject(yoMando.toString()).apply { remove("v") }
    }

    /** El campo "cuando" del cuerpo, o 0 si no es un objeto. */
    internal fun cuandoDe(cuerpo: Any?): Long = (cuerpo as? JSONObject)?.optLong("cuando") ?: 0L

    /** La lista de addons sin cifrar de los ajustes guardados. */
    private fun deAntesDe(guardado: JSONObject): List<JSONObject>? =
        listaDe(guardado.optJSONObject("ajustes")?.optJSONObject("addons")
            ?.optJSONArray("valor"))

    /** Las filas de la tabla [offsetPerfil] de la copia cuyo id empieza por "[llaveCuenta]|",
     * como pares id sin ese prefijo → valor. */
    private fun deLaCopiaSuyas(copia: JSONObject, offsetPerfil: String, llaveCuenta: String): List<Pair<String, Any?>> {
        val suyas = deLaCopiaTabla(copia, offsetPerfil)
        return suyas.keys().asSequence().filter { it.startsWith("$llaveCuenta|") }.map {
            // For example, "abc|p1" becomes "p1"; rows of other accounts are skipped.
            val id = it.removePrefix("$llaveCuenta|")
            id to suyas.opt(it)
        }.toList()
    }

    private fun deLaCopiaTabla(copia: JSONObject, offsetPerfil: String): JSONObject =
        copia.optJSONObject(offsetPerfil) ?: JSONObject()

    /** El estado guardado de sincro sirve solo si es de este servidor y de este usuario. */
    internal fun estadoGuardado(sincro: JSONObject, guardado: JSONObject? = null): JSONObject {
        val g = guardado ?: Datos.leer("sincro")
        // A server or user mismatch discards the stored state and restarts from rev 0 with an
        // empty copy.
        return if (g.optString("servidor") == sincro.optString("servidor") &&
            g.optString("usuario") == sincro.optString("usuario")) {
            if (!g.has("copia")) g.put("copia", JSONObject())
            g
        } else JSONObject().put("rev", 0).put("copia", JSONObject())
            .put("servidor", sincro.optString("servidor")).put("usuario", sincro.optString("usuario"))
    }

    /** El fichero local de una fila sale de la tabla y de la parte del id antes de '|'. */
    internal fun ficheroDe(tabla: String, id: String): String = when (tabla) {
        "progreso" -> "progreso_" + id.substringBefore('|')
        "guardados" -> "biblioteca_" + id.substringBefore('|')
        "preferencias" -> "ajustes_" + id.substringBefore('|')
        "ajustes" -> if (id == "addons_cifrados") "addons" else "comunes"
        else -> "perfiles"
    }

    /** El servidor empezó una época nueva: se aparta la copia anterior en "copia_horas" (si no estaba ya),
     * se vacían las tablas de la copia y se pide una sincronización entera desde rev 0. */
    private fun empezarDeCero(epoca: String) {
        val e = Datos.leer("sincro")
        // A backup made by an earlier reset is kept, and repeated resets never overwrite it.
        if (!e.has("copia_horas")) e.put("copia_horas", e.optJSONObject("copia") ?: JSONObject())
        e.put("copia", JSONObject().also { c -> TABLAS.forEach { c.put(it, JSONObject()) } })
        e.put("rev", 0).put("epoca", epoca).put("entera", true)
        Datos.guardarYa("sincro", e, true)
        Log.w("PlayerStream", "Sincro: el servidor se cayó sin cerrar bien (época nueva): sincronización entera otra vez")
    }


    /**
     * La foto del cuerpo local, en la forma de las tablas, cada fila con su cuándo.
     * Con secreto ([sec]) los secretos van cifrados; sin él se deja lo que ya tiene
     * [servidor]. [borradosPostCorpus] son los perfiles borrados, que no se mandan.
     * [pendientes] recoge los ficheros que no se pudieron leer: de ellos va lo de
     * [anterior].
     */
    internal fun foto(
        servidor: JSONObject,
        anterior: JSONObject,
        sec: String?,
        borradosPostCorpus: Set<String>,
        pendientes: MutableSet<String>,
    ): Map<String, Map<String, Any?>> {
        // Lee un fichero local; si no se puede, queda anotado en faltan.
        fun fotoLeer(faltan: MutableSet<String>, fichero: String): JSONObject? {
            val leido = Datos.leerSiSePuede(fichero)
            if (leido == null) faltan.add(fichero)
            return leido
        }

        fun horaDeFoto(momento: Long, horas: JSONObject, uid: String, clave: String): Long =
            ReglasHoras.aSubir(momento, Horas.de(horas, uid, clave))

        val corpus = TABLAS.associateWith { HashMap<String, Any?>() }
        // Times are in seconds.
        val ahora = System.currentTimeMillis() / 1000
        Datos.vaciar()
        val reloj = Horas.leer()

        val perfilesEl = fotoLeer(pendientes, "perfiles")
        val perfiles = perfilesEl?.optJSONArray("perfiles") ?: JSONArray()
        val perfilesCuando = servidor.optJSONObject("perfiles") ?: JSONObject()
        val prefCuando = servidor.optJSONObject("preferencias") ?: JSONObject()
        val ajustesCuando = servidor.optJSONObject("ajustes") ?: JSONObject()
        // Los perfiles borrados en local: no se recuperan de otra parte.
        val borradosArr = Datos.leer("perfiles_borrados").optJSONArray("ids")
        val pidsLocales = borradosArr
            ?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }
            ?: emptySet()
        val pids = LinkedHashSet<String>()

        // perfiles: sobre la fila del servidor va lo local que ya figura en ella, los
        // datos básicos y lo que está activo (la edad, solo si es infantil).
        for (i in 0 until perfiles.length()) {
            val p = perfiles.getJSONObject(i)
            val pid = p.optString("id")
            if (pid in borradosPostCorpus) continue // borrado en local: no se resucita
            // The server row is copied through its text, so the put calls below never change the
            // object inside servidor.
            val fila = JSONObject((perfilesCuando.optJSONObject(pid) ?: JSONObject()).toString())
            for (campo in listOf("nombre", "avatar", "orden", "infantil", "edad", "pin_entrar", "pin_ajustes")) {
                // Only nombre, avatar and orden are always copied. Other fields go only if the
                // server row already has them or if they are switched on. edad goes when infantil
                // is true, so a false pin_entrar that the server never had is left out.
                if (p.has(campo) && (fila.has(campo) || campo in setOf("nombre", "avatar", "orden")
                        || p.optBoolean(if (campo == "edad") "infantil" else campo))
                ) {
                    fila.put(campo, p.opt(campo))
                }
            }
            // el avatar propio y los creados solo si hay algo o ya estaban en la fila
            if (!p.isNull("avatar_propio") || fila.has("avatar_propio")) {
                // When the row already had avatar_propio and the local value is missing or null,
                // JSON NULL is sent so the server value gets cleared.
                fila.put("avatar_propio", p.opt("avatar_propio") ?: JSONObject.NULL)
            }
            if ((p.optJSONArray("avatares_creados")?.length() ?: 0) > 0 || fila.has("avatares_creados")) {
                // Same rule: a row that already had the list gets an empty array rather than
                // keeping the old one.
                fila.put("avatares_creados", p.optJSONArray("avatares_creados") ?: JSONArray())
            }
            // A row with no cuando gets 0.
            if (!fila.has("cuando")) fila.put("cuando", 0)
            corpus.getValue("perfiles")[pid] = fila
            pids.add(pid)
        }

        // También los perfiles del cuerpo anterior y del servidor, salvo los borrados en local.
        val superior = listOf(anterior.optJSONObject("perfiles"), perfilesCuando)
        // Ids known only from the previous body or the server are added after the local ones, so
        // their progress, library and settings files are still read. Ids deleted locally are never
        // added.
        for (t in superior) t?.keys()?.forEach { if (it !in pids && it !in pidsLocales) pids.add(it) }

        for (pid in pids) {
            // Only ids that match PID_VALIDO are used to build file names.
            if (pid in borradosPostCorpus || !PID_VALIDO.matches(pid)) continue
            fotoLeer(pendientes, "progreso_$pid")?.let { pro ->
                for (clave in pro.keys()) {
                    // The key joins the id and the field. For example, id "a1" and key "x" give
                    // "a1|x".
                    corpus.getValue("progreso")["$pid|$clave"] = pro.opt(clave)
                }
            }
            fotoLeer(pendientes, "biblioteca_$pid")?.optJSONArray("guardados")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val g = arr.optJSONObject(i) ?: continue
                    corpus.getValue("guardados")["$pid|${g.optString("clave")}"] = JSONObject()
                        .put("tipo", g.optString("tipo"))
                        .put("tmdb", g.optString("tmdb"))
                        .put("titulo", g.optString("titulo"))
                        .put("cartel", textoONulo(g, "cartel") ?: JSONObject.NULL)
                        .put("cuando", g.optLong("cuando"))
                }
            }
            fotoLeer(pendientes, "ajustes_$pid")?.let { aj ->
                for (clave in aj.keys()) {
                    if (clave !in DE_PERFIL) continue
                    val vivo = aj.opt(clave)
                    var prev = prefCuando.optJSONObject("$pid|$clave") // la fila del servidor
                    val uid = "ajustes_$pid"
                    val hora = horaDeFoto(ahora, reloj, uid, clave)
                    if (clave in SECRETOS_DE_PERFIL) {
                        // cifrado: lo previo del servidor solo cuenta si ya va cifrado (c1:)
                        val previo = prev?.optString("valor")?.takeIf { prev != null && it.startsWith("c1:") }
                        val subir = TvDePerfil.aSubir(vivo, previo, sec, ::cifrar,
                            { llave, valor -> Cuenta.descifrar(llave, valor) }, { a, b -> canon(a) == canon(b) })
                        // Lo que pasa del tope no se manda: queda lo que había y se avisa.
                        if (clave == "addons_perfil" && subir != null && subir != previo
                            && !AddonsDePerfil.cabe(subir, hora)
                        ) {
                            Log.w("PlayerStream", "Sincro: la lista de addons del perfil "
                                + "$pid no cabe en la cuenta (${AddonsDePerfil.medida(subir, hora)} "
                                + "> 262144): no se manda")
                            // A list that is too large leaves the server row as it was, or no row
                            // at all if there was none.
                            if (prev != null) corpus.getValue("preferencias")["$pid|$clave"] = prev
                            avisarGrandeDePerfil(canon(vivo))
                            continue
                        }
                        if (subir != null) corpus.getValue("preferencias")["$pid|$clave"] = when {
                            // If the value to send equals the server value, the server row is
                            // reused and keeps its cuando.
                            subir == previo -> prev
                            else -> JSONObject().put("valor", subir).put("cuando", hora)
                        }
                    } else {
                        // lo igual al ajuste común no se manda, salvo que ya figure en el servidor
                        val viejo = ajustesCuando.optJSONObject(clave)?.opt("valor")
                        // With no server row, a value equal to the common setting is not sent. If
                        // the server already has a row, it is always sent.
                        if (prev != null || viejo == null || canon(viejo) != canon(vivo)) {
                            corpus.getValue("preferencias")["$pid|$clave"] = when {
                                prev == null || canon(prev.opt("valor")) != canon(vivo) ->
                                    JSONObject().put("valor", vivo).put("cuando", hora)
                                else -> prev // igual que lo del servidor: su cuándo manda
                            }
                        }
                    }
                }
            }
        }

        val comunes = fotoLeer(pendientes, "comunes") ?: JSONObject()
        // Los cambios de la cuenta pendientes, cada uno con su cuándo.
        val pendCifrados = if (sec != null) {
            val usuario = Cuenta.guardada()?.optString("usuario")?.takeIf { it.isNotEmpty() }
            LlaveDeLaCuenta.de(usuario)
        } else emptyMap()
        // Lo de la cuenta que hay en comunes, más la lista de addons cifrada.
        val modernos = HashMap<String, Any>()
        for (c in DE_LA_CUENTA) {
            // A key set to null in comunes is treated as missing.
            if (comunes.has(c) && !comunes.isNull(c)) modernos[c] = comunes.opt(c)
        }
        fotoLeer(pendientes, "addons")?.optJSONArray("addons")
            ?.let { modernos["addons_cifrados"] = it }

        for ((c, valor) in modernos) {
            val prev = ajustesCuando.optJSONObject(c)
            val uid = "comunes"
            val pend = pendCifrados[c]
            val hora = when {
                c == "addons_cifrados" -> horaDeFoto(ahora, reloj, "addons", "addons")
                // A pending account change is never dated later than now.
                pend != null -> minOf(ahora, pend.cuando)
                else -> horaDeFoto(ahora, reloj, uid, c)
            }
            if (c in SECRETOS) {
                // Without a secret nothing can be encrypted, so the server row is kept as it is.
                if (sec == null) { if (prev != null) corpus.getValue("ajustes")[c] = prev; continue }
                var cuando = hora
                val cifPrev = prev?.optString("valor")
                val descPrev = cifPrev?.let { Cuenta.descifrar(sec, it) }
                // addons cifrados sin fila previa: la hora sale de la lista de antes
                if (prev == null && c == "addons_cifrados") {
                    AddonsCifrados.horaAlPasar(
                        listaDe(valor as? JSONArray) ?: emptyList(), deAntesDe(anterior),
                        cuandoDe(ajustesCuando.opt("addons")), ::cuandoDe
                    )?.let { cuando = it }
                }
                // si lo previo no se descifra pero abierto es lo mismo, su cuándo manda
                if (prev != null && descPrev == null
                    && canon(Cuenta.abrir(sec, prev.optString("valor"))) == canon(valor)
                ) {
                    // The later of the two times wins, so the upload is never dated earlier than
                    // the server row.
                    cuando = maxOf(cuando, cuandoDe(prev))
                }
                val fila = when {
                    // el mismo valor: la fila queda igual, sin volver a cifrar
                    prev != null && canon(descPrev) == canon(valor) -> prev
                    else -> JSONObject().put("valor", cifrar(sec, valor)).put("cuando", cuando)
                }
                // Lo que pasa del tope no se manda: queda lo que había y se avisa.
                if (c == "addons_cifrados" && fila !== prev
                    && !AddonsCifrados.cabe(
                        fila.optString("valor"), fila.optLong("cuando"))
                ) {
                    Log.w("PlayerStream", "Sincro: la lista de addons cifrada "
                        + "no cabe en la cuenta (" + AddonsCifrados.medida(
                            fila.optString("valor"), fila.optLong("cuando"))
                        + " > 262144): "
                        + "no se manda")
                    if (prev != null) corpus.getValue("ajustes")[c] = prev
                    avisarGrande(canon(valor))
                    continue
                }
                corpus.getValue("ajustes")[c] = fila
            } else {
                corpus.getValue("ajustes")[c] = if (prev != null && canon(prev.opt("valor")) == canon(valor)) prev
                    else JSONObject().put("valor", valor).put("cuando", hora)
            }
        }
        // If no addons_cifrados row was built here (no addons file, or the list was too large with
        // no server row), the server row is kept.
        if ("addons_cifrados" !in corpus.getValue("ajustes")) {
            ajustesCuando.optJSONObject("addons_cifrados")
                ?.let { corpus.getValue("ajustes")["addons_cifrados"] = it }
        }
        // El resto de ajustes del servidor que no son de la cuenta se conserva.
        for (k in ajustesCuando.keys()) {
            // Server settings that are not account settings and were not built here are passed
            // through unchanged, cuando included.
            if (k !in DE_LA_CUENTA && k !in corpus.getValue("ajustes")) corpus.getValue("ajustes")[k] = ajustesCuando.opt(k)
        }
        if (sec == null) {
            for (s in SECRETOS) { // sin secreto se conserva lo cifrado del servidor
                if (s !in corpus.getValue("ajustes")) ajustesCuando.optJSONObject(s)?.let { corpus.getValue("ajustes")[s] = it }
            }
        }

        // Lo de los ficheros que no se pudieron leer no sale de lo local: se quita y
        // va lo del cuerpo anterior.
        val masCorpus = TABLAS.associateWith { anterior.optJSONObject(it) ?: JSONObject() }
        for (tabla in TABLAS) {
            val fila = corpus.getValue(tabla)
            // An entry whose source file could not be read is dropped, so a failed read never goes
            // out as an empty or deleted value. The entry from the previous body takes its place.
            fila.keys.removeAll { k -> ficheroDe(tabla, k) in pendientes }
            for (k in masCorpus.getValue(tabla).keys()) {
                if (ficheroDe(tabla, k) in pendientes) fila[k] = masCorpus.getValue(tabla).opt(k)
            }
        }
        return corpus
    }



    /**
     * De lo traído (Trakt / Simkl) para `progreso` y pendiente de subir, devuelve lo que la
     * cuenta ya tiene cambiado desde la última revisión: clave → valor de la cuenta.
     */
    @Throws(EpocaNueva::class, JSONException::class)
    suspend fun fueraEnLaCuenta(
        servidor: String,
        clave: String,
        estado: JSONObject,
        cuenta: JSONObject,
        traido: Map<String, Map<String, Any?>>,
        cambios: Map<String, Long>
    ): Any? {
        val fuera = JSONObject()
        /**
         * When the state is marked "entera", nothing is checked against the account and an empty
         * object is returned.
         */
        if (estado.optBoolean("entera")) return fuera
        if (cambios.keys.none { it.startsWith("progreso|") }) return fuera
        val progreso = cuenta.optJSONObject("progreso") ?: return fuera

        // Sólo lo traído que aún difiere de la cuenta y no está quitado allí.
        val candidatos = LinkedHashMap<String, Any?>()
        for ((k, v) in traido["progreso"] ?: emptyMap()) {
            // A key counts only if its fetched value is non-null and it also has a pending
            // "progreso|" change.
            if (v == null || cambios["progreso|$k"] == null) continue
            // Values already equal to the account's under canonSinV are left out, so a change that
            // matches needs no request.
            if (progreso.has(k) && canonSinV(progreso.opt(k)) == canonSinV(v)) continue
            if (progreso.optJSONObject(k)?.optBoolean("fuera") == true) continue
            candidatos[k] = v
        }
        val claves = candidatos.keys
        if (claves.isEmpty()) return fuera

        /**
         * Reading starts at the stored revision, or 0 when "rev" is absent.
         */
        var desde = estado.optInt("rev")
        while (true) {
            val respuesta = pedir(servidor, "/datos?desde=$desde", null, clave) as JSONObject
            mirarEpoca(respuesta, estado)
            val entradas = respuesta.optJSONArray("entradas")
            if (entradas != null) {
                for (i in 0 until entradas.length()) {
                    val entrada = entradas.optJSONArray(i) ?: continue
                    val k = entrada.optString(1)
                    if (entrada.optString(0) == "progreso" && k in claves) {
                        // Entries are applied in the order received, so the last one for a key
                        // wins. A null value drops the key, so a later removal cancels an earlier
                        // change.
                        if (entrada.isNull(2)) fuera.remove(k) else fuera.put(k, entrada.opt(2))
                    }
                }
            }
            // If "hasta" is missing, `desde` stays the same, and only a false "mas" ends the loop.
            desde = respuesta.optInt("hasta", desde)
            if (!respuesta.optBoolean("mas")) break
        }
        if (fuera.length() > 0) {
            Log.i(
                "PlayerStream",
                "Sincro: ${fuera.length()} de lo traído de Trakt / Simkl ya cambiado en la cuenta (lo quitado de «Seguir viendo» no se pisa)"
            )
        }
        return fuera
    }

    fun iguales(a: List<JSONObject>, b: List<JSONObject>): Boolean =
        canon(JSONArray(a)) == canon(JSONArray(b))

    /**
     * Los perfiles de este aparato (de [mios]) con el mismo nombre que uno de la cuenta se
     * juntan con ése y salen de `perfiles`. Devuelve id de aquí → id de la cuenta.
     */
    @Throws(JSONException::class)
    fun juntarConLaCuenta(cuenta: JSONObject, mios: Set<String>): Map<String, String> {
        val cuentaPerfiles = cuenta.optJSONObject("perfiles") ?: JSONObject()

        // Índice en la cuenta por nombre normalizado.
        val porNombre = HashMap<String, String>() // normalizar(nombre) → id de la cuenta
        val ids = cuentaPerfiles.keys()
        while (ids.hasNext()) {
            val id = ids.next()
            val obj = cuentaPerfiles.optJSONObject(id) ?: continue
            val nombre = obj.optString("nombre").trim().lowercase(Locale.ROOT)
            // When two account profiles share a name, the first id seen keeps it. Empty names are
            // never indexed, so unnamed local profiles never match.
            if (nombre.isNotEmpty()) porNombre.putIfAbsent(nombre, id)
        }

        val localDoc = Datos.leer("perfiles")
        val locales = localDoc.optJSONArray("perfiles") ?: JSONArray()
        val localesNuevos = JSONArray()
        val remap = HashMap<String, String>()  // viejoId → id de la cuenta

        for (i in 0 until locales.length()) {
            val perf = locales.getJSONObject(i)
            val viejoId = perf.optString("id")
            val match = if (viejoId in mios) {
                // Only profiles from `mios` are matched. A match with the same id is dropped so a
                // profile is never joined into itself.
                porNombre[perf.optString("nombre").trim().lowercase(Locale.ROOT)]?.takeIf { it != viejoId }
            } else {
                null
            }

            if (match == null) {
                localesNuevos.put(perf)
            } else {
                juntarDatos(viejoId, match)
                remap[viejoId] = match
            }
        }

        if (remap.isNotEmpty()) {
            // The list is rewritten on a copy of the document, and only when something was joined.
            // The data has already been moved by juntarDatos.
            Datos.guardarYa("perfiles", JSONObject(localDoc.toString()).put("perfiles", localesNuevos), true)
        }
        return remap
    }

    /**
     * Ajustes y preferencias pendientes de subir que la cuenta también ha cambiado desde la
     * última revisión: se juntan los dos valores y se reescribe la entrada de la cola.
     */
    @Throws(EpocaNueva::class, JSONException::class)
    suspend fun juntarConLoNuevo(
        servidor: String,
        clave: String,
        estado: JSONObject,
        local: JSONObject,
        cola: JSONArray,
        origen: String
    ): Any? {
        if (estado.optBoolean("entera")) return Unit

        val pendientes = HashMap<String, Int>() // "tipo|clave" → posición en la cola
        for (i in 0 until cola.length()) {
            val entrada = cola.getJSONArray(i)
            val tipo = entrada.getString(0)
            // Only entries with a non-null value and a non-zero time in slot 3 are merged. If a
            // key is queued twice, the later position wins.
            if ((tipo == "ajustes" || tipo == "preferencias") && !entrada.isNull(2) && entrada.optLong(3) != 0L) {
                pendientes[tipo + "|" + entrada.getString(1)] = i
            }
        }
        if (pendientes.isEmpty()) return Unit

        val remotos = HashMap<String, Any?>()
        var desde = estado.optInt("rev")
        while (true) {
            val respuesta = pedir(servidor, "/datos?desde=$desde", null, clave) as JSONObject
            mirarEpoca(respuesta, estado)
            val entradas = respuesta.optJSONArray("entradas")
            if (entradas != null) {
                for (i in 0 until entradas.length()) {
                    val entrada = entradas.optJSONArray(i) ?: continue
                    val k = entrada.optString(0) + "|" + entrada.optString(1)
                    if (pendientes.containsKey(k)) {
                        // The last remote entry per key wins. A null is kept here and then skipped
                        // below, so a remote removal leaves the queued value as it is.
                        remotos[k] = if (entrada.isNull(2)) null else entrada.opt(2)
                    }
                }
            }
            desde = respuesta.optInt("hasta", desde)
            if (!respuesta.optBoolean("mas")) break
        }

        val juntados = ArrayList<String>()
        for ((k, remoto) in remotos) {
            if (remoto == null) continue
            val tipo = k.substringBefore('|')
            val nombre = k.substringAfter('|', k)
            val pos = pendientes.getValue(k)
            val mio = cola.getJSONArray(pos).opt(2)
            // `local` must hold an object for every type found in the queue, or this throws
            // JSONException.
            val actual = local.getJSONObject(tipo).opt(nombre)
            // If the remote value equals the current local value or the queued one, there is
            // nothing to merge.
            if (canon(remoto) == canon(actual) || canon(remoto) == canon(mio)) continue

            // This setting merges the two sets through AddonsDePerfil instead of juntarEntrada.
            val valor: Any = if (tipo == "ajustes" && nombre == "bots_fuera_de_la_comun") {
                val deAqui = (mio as? JSONObject)?.opt("valor")
                val deFuera = (remoto as? JSONObject)?.opt("valor")
                JSONObject(
                    AddonsDePerfil.juntarFuera(
                        AddonsDePerfil.fueraDe(aKotlin(deAqui)),
                        AddonsDePerfil.fueraDe(aKotlin(deFuera))
                    )
                )
            } else {
                // When juntarEntrada gives null, the queue entry is left untouched.
                juntarEntrada(actual, mio, remoto, origen) ?: continue
            }
            // The newer time is kept. For example, mine 1000 and remote 1500 give 1500, both
            // inside the value and in slot 3.
            val cuando = maxOf(cuandoDe(mio), cuandoDe(remoto))
            // The entry is rewritten in its own position, so the queue order does not change.
            cola.put(
                pos,
                JSONArray().put(tipo).put(nombre)
                    .put(JSONObject().put("valor", valor).put("cuando", cuando)).put(cuando)
            )
            juntados.add(nombre)
        }
        if (juntados.isNotEmpty()) {
            Log.i(
                "PlayerStream",
                "Sincro: cambiado aquí y en otro aparato a la vez, juntado: " + juntados.sorted().joinToString(", ")
            )
        }
        return Unit
    }

    /**
     * Juntar los datos del perfil [idMio] de este aparato en el [idDeCuenta] de la cuenta
     * (progreso, biblioteca y ajustes) y borrar los del primero.
     */
    @Throws(JSONException::class)
    private fun juntarDatos(idMio: String, idDeCuenta: String) {
        fun leer(clave: String) = Datos.leer(clave)

        // progreso_<id>: por cada clave gana la más reciente según cuandoDe; en empate, la de la cuenta.
        val progAcuenta = leer("progreso_${idDeCuenta}")
        val progMio = leer("progreso_${idMio}")
        val claves = progMio.keys()
        while (claves.hasNext()) {
            val k = claves.next()
            if (progAcuenta.has(k)) {
                val ts = cuandoDe(progMio.opt(k))
                val tsc = cuandoDe(progAcuenta.opt(k))
                // On equal times the account's value stays. For example, 200 against 200 keeps the
                // account's.
                if (ts > tsc) progAcuenta.put(k, progMio.opt(k))
            } else {
                progAcuenta.put(k, progMio.opt(k))
            }
        }
        // The account's data is saved before the local files are deleted, so a failure in between
        // leaves both copies rather than none.
        Datos.guardarYa("progreso_${idDeCuenta}", progAcuenta, true)

        // biblioteca_<id>: guarda una LISTA `guardados`; hago la unión por `clave`.
        val bibAcuenta = leer("biblioteca_${idDeCuenta}")
        val listaAcuenta = bibAcuenta.optJSONArray("guardados") ?: JSONArray()
        val clavesAcuenta = ArrayList<String>()
        for (i in 0 until listaAcuenta.length()) clavesAcuenta.add(listaAcuenta.optJSONObject(i)?.optString("clave") ?: continue)
        val vistas = clavesAcuenta.toMutableSet()
        val listaMia = leer("biblioteca_${idMio}").optJSONArray("guardados")
        if (listaMia != null) for (i in 0 until listaMia.length()) {
            val it = listaMia.optJSONObject(i) ?: continue
            val k = it.optString("clave")
            // `add` is false for a key already seen, so duplicates inside my list are dropped too
            // and the first one is kept.
            if (vistas.add(k)) {
                listaAcuenta.put(it)
            }
        }
        Datos.guardarYa("biblioteca_${idDeCuenta}", bibAcuenta.put("guardados", listaAcuenta), true)

        // ajustes_<id>: se añaden las claves que la cuenta no tiene; las que ya tiene no se pisan.
        val ajAcuenta = leer("ajustes_${idDeCuenta}")
        val ajMio = leer("ajustes_${idMio}")
        val ajClaves = ajMio.keys()
        while (ajClaves.hasNext()) {
            val k = ajClaves.next()
            if (!ajAcuenta.has(k)) ajAcuenta.put(k, ajMio.opt(k))
        }
        Datos.guardarYa("ajustes_${idDeCuenta}", ajAcuenta, true)

        // Borro los datos locales del id descartado.
        for (f in listOf("progreso_${idMio}", "biblioteca_${idMio}", "ajustes_${idMio}")) {
            Datos.borrar(f)
        }

        Log.i("PlayerStream", "Sincro: el perfil $idMio de este aparato, junto con el $idDeCuenta de la cuenta")
    }


    // --- unión y resolución de conflictos -----------------------------------------------------

    /** Junta una entrada de las tres copias (la de la cuenta, la de aquí y la del servidor) con
     *  [TresBandas]. Devuelve null si alguna no se puede abrir o si no se junta. */
    private fun juntarEntrada(cuenta: Any?, local: Any?, del_servidor: Any?, clave_usuario: String?): Any? {
        /**
         * An entry counts only if it is a JSONObject with a "valor" key. Anything else makes the
         * whole merge return null.
         */
        fun es(o: Any?): Boolean = o is JSONObject && o.has("valor")
        if (es(local) && es(del_servidor) &&
                (cuenta == null || cuenta == JSONObject.NULL || es(cuenta))) {
            val noSeJunta = TresBandas.NO_SE_JUNTA
            var cifrada = false
            // Saca el valor en claro; si viene cifrado y no hay clave con que abrirlo, no se junta.
            fun abrir(entrada: Any?): Any? {
                val valor = (entrada as JSONObject).opt("valor")
                // A "c1:" prefix marks an encrypted value. If any one of the three copies is
                // encrypted, cifrada is set and the winner is encrypted again before it is
                // returned.
                if (valor is String && valor.startsWith("c1:")) {
                    cifrada = true
                    if (clave_usuario != null) {
                        val descifrado = Cuenta.descifrar(clave_usuario, valor)
                        if (descifrado != null) return descifrado.aKotlin()
                    }
                    return noSeJunta
                }
                return valor.aKotlin()
            }
            val antes = if (es(cuenta)) abrir(cuenta) else null
            val aqui = abrir(local)
            val alla = abrir(del_servidor)
            // abrir returns the NO_SE_JUNTA marker when an encrypted value cannot be opened, so
            // the merge only runs when all three values are readable. The check is by identity
            // with that marker.
            if (antes !== noSeJunta && aqui !== noSeJunta && alla !== noSeJunta) {
                val juntado = TresBandas.juntar(antes, aqui, alla, cuandoDe(local), cuandoDe(del_servidor)) {
                    Addons.normalizar(it)
                }
                if (juntado === noSeJunta) return null
                val ganadora = juntado.aJson()
                // Lo que llegó cifrado vuelve cifrado.
                if (cifrada) {
                    return if (clave_usuario != null) cifrar(clave_usuario, ganadora) else null
                }
                return ganadora
            }
        }
        return null
    }

    private fun listaDe(array: JSONArray?): List<JSONObject>? {
        if (array == null) return null
        // Items that are not objects are dropped. A null array gives null, which callers treat as
        // an empty list.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    // --- registro ------------------------------------------------------------------------------

    /** Deja en el registro lo que hay aquí y lo que trae la cuenta. */
    fun mirarCopia(cuenta: JSONObject, soloAqui: Set<String>, clave: String?) {
        val ahora = System.currentTimeMillis() / 1000
        val perfiles = Datos.leer("perfiles").optJSONArray("perfiles")
        Log.i("PlayerStream",
            "Sincro mira: perfiles aquí " + (0 until (perfiles?.length() ?: 0)).joinToString(", ") { i ->
                val perfil = perfiles!!.getJSONObject(i)
                perfil.optString("id") + "=" + perfil.optString("nombre") +
                        if (perfil.isNull("avatar")) "" else "(avatar)"
            } + " · solo aquí " + soloAqui)
        val perfilesCuenta = cuenta.optJSONObject("perfiles")
        if (perfilesCuenta != null) {
            Log.i("PlayerStream",
                "Sincro mira: perfiles en la cuenta " + perfilesCuenta.keys().asSequence().joinToString(", ") { id ->
                    val nombre = perfilesCuenta.optJSONObject(id)?.optString("nombre")
                    val cuando = perfilesCuenta.optJSONObject(id)?.optLong("cuando")
                    "$id=$nombre (cuando $cuando)"
                })
        }
        for (hoja in listOf("ajustes", "preferencias", "progreso", "guardados")) {
            val entradas = cuenta.optJSONObject(hoja)
            if (entradas != null) {
                // Las que han cambiado en las últimas 6 horas.
                val recientes = entradas.keys().asSequence().filter { id ->
                    val entrada = entradas.opt(id) as? JSONObject
                    // The times are in seconds, so 21600 is 6 × 3600. An entry with no "cuando"
                    // counts as 0, so it is never listed as recent.
                    ahora - (entrada?.optLong("cuando") ?: 0L) < 21600L
                }.toList()
                Log.i("PlayerStream",
                    "Sincro mira: $hoja ${entradas.length()} (de las últimas 6 h: " +
                            recientes.joinToString(", ") + ")")
            }
        }
        val cifrada = cifradaDe(cuenta, clave)
        if (cifrada != null) {
            Log.i("PlayerStream",
                "Sincro mira: addons en la cuenta (cifrada) " + cifrada.joinToString(", ") {
                    Addons.sitio(it.optString("url"))
                })
        }
        val deAntes = cuenta.optJSONObject("ajustes")?.optJSONObject("addons")?.optJSONArray("valor")
        if (deAntes != null) {
            Log.i("PlayerStream",
                "Sincro mira: addons en la cuenta (la de antes, en claro) " +
                        (0 until deAntes.length()).joinToString(", ") {
                            Addons.sitio(deAntes.optJSONObject(it)?.optString("url") ?: "")
                        })
        }
        val addonsAqui = Datos.leer("addons").optJSONArray("addons")
        if (addonsAqui != null) {
            Log.i("PlayerStream",
                "Sincro mira: addons aquí " + (0 until addonsAqui.length()).joinToString(", ") {
                    Addons.sitio(addonsAqui.optJSONObject(it)?.optString("url") ?: "")
                })
        }
    }

    // --- la época ------------------------------------------------------------------------------

    /** Guarda en [rango] la época del servidor; si ya había otra distinta, lanza [EpocaNueva]. */
    @Throws(EpocaNueva::class, JSONException::class)
    fun mirarEpoca(del_servidor: JSONObject, rango: JSONObject) {
        // If the server sends no epoch, this returns without touching rango.
        val epoca = del_servidor.optString("epoca").ifEmpty { return }
        val guardada = rango.optString("epoca")
        // A differing epoch throws before the put, so rango keeps the old one. When none was
        // stored yet, the first one is simply saved.
        if (guardada.isNotEmpty() && guardada != epoca) throw EpocaNueva(epoca)
        rango.put("epoca", epoca)
    }

    // --- enlaces y addons ----------------------------------------------------------------------

    /** Si [otro] no tiene fuente, vale cualquiera; si no, misma fuente y, por clave de archivo
     *  cuando las dos la tienen, o por fichero y peso. */
    fun mismoEnlace(uno: JSONObject, otro: JSONObject?): Boolean {
        // With no other link, or one without "fuente", any link matches.
        if (otro == null || otro.optString("fuente").length == 0) return true
        if (uno.optString("fuente") != otro.optString("fuente")) return false
        val claveArchivo = otro.optString("clave_archivo")
        // clave_archivo decides only when both links have it. Otherwise "fichero" and "peso" must
        // both match, and missing values count as equal empty strings.
        if (claveArchivo.length > 0 && uno.optString("clave_archivo").length > 0) {
            return uno.optString("clave_archivo") == claveArchivo
        }
        return uno.optString("fichero") == otro.optString("fichero") &&
                uno.optString("peso") == otro.optString("peso")
    }

    suspend fun pedir(servidor: String, ruta: String, cuerpo: JSONObject?, token: String) =
        Cuenta.pedirConToken(servidor, ruta, cuerpo, token)

    /** Pone al día la lista de addons de aquí con la cifrada de la cuenta. Devuelve true si cambió. */
    @Throws(JSONException::class)
    fun ponerseAlDia(cuenta: JSONObject, clave: String?): Boolean {
        val ajustes = cuenta.optJSONObject("ajustes") ?: return false
        val guardado = Datos.leer("addons")
        val aqui = listaDe(guardado.optJSONArray("addons")) ?: emptyList()
        val nueva = AddonsCifrados.alPonerseAlDia(aqui, cifradaDe(cuenta, clave),
            cuandoDe(ajustes.opt("addons_cifrados")), deAntesDe(cuenta), cuandoDe(ajustes.opt("addons")),
            ::cuandoDe, ::iguales) ?: return false
        // Nothing is written when the result equals the local list, and false is returned.
        if (iguales(nueva, aqui)) return false
        // The stored object is reparsed into a new one, so the other keys are kept and only
        // "addons" is replaced before saving.
        val datos = JSONObject(guardado.toString()).put("addons", JSONArray(nueva))
        Datos.guardarYa("addons", datos, true)
        Log.i("PlayerStream",
            "Sincro: la lista de addons, con la cifrada de la cuenta (" + aqui.size + " aquí → " + nueva.size + ")")
        return true
    }


    // ── Rescate de la cuenta (otra vez aquí) ─────────────────────────────────

    /**
     * Trae de la cuenta los secretos y los addons cifrados, los abre con la
     * llave y los junta con lo que hay guardado aquí.
     *
     * @param llaveCuenta llave con la que se abren los sobres; si es null, lo
     *        traído se apunta además en [LlaveDeLaCuenta].
     * @return true si quedó algún secreto sin poder abrir y sin valor aquí;
     *         null si falló la consulta al servidor o no se pudo leer ni
     *         guardar lo local.
     */
    internal suspend fun rescatarSecretos(
        usuario: String,
        clave: String,
        llaveCuenta: String?,
        tag: String
    ): Boolean? {
        // Any failure fetching the server settings aborts before local data is touched, so the
        // caller gets null and nothing changes.
        val ajustes = try {
            Cuenta.ajustesDelServidor(usuario, clave)
        } catch (e: Exception) {
            Log.w("PlayerStream", "Rescate de secretos: ${e.javaClass.simpleName}")
            return null
        }
        Datos.vaciar("comunes")
        // If the local data cannot be read, the whole rescue returns null before any secret is
        // opened.
        val local = Datos.leerSiSePuede("comunes") ?: return null
        val traidos = mutableListOf<String>()
        val sinVer = mutableListOf<String>()
        for (k in SECRETOS) {
            // Keys that ReglasLlave does not allow to be rescued are skipped even when the server
            // has them.
            if (!ReglasLlave.seRescata(k)) continue
            val fila = ajustes[k] ?: continue
            val sobre = fila.opt("valor") as? String ?: continue
            val abierto = Cuenta.abrir(llaveCuenta, sobre)
            if (abierto == null) {
                // Sin llave para abrirlo: solo cuenta como pendiente si aquí
                // no hay ya un valor.
                val yaTraeMio = ReglasTraslado.conValor(aKotlin(local.opt(k)))
                if (!yaTraeMio) sinVer += k
                continue
            }
            // A null merge result keeps the local value, and the key is not counted as brought
            // back.
            val cosa = ReglasLlave.rescatar(aKotlin(local.opt(k)), aKotlin(abierto)) ?: continue
            local.put(k, aJson(cosa))
            traidos += k
        }

        // Los addons cifrados vienen en `addons_cifrados`: se abren y se unen
        // a los addons locales antes de guardar.
        var rescatadosAddons = 0
        val filaAddons = ajustes["addons_cifrados"]
        val sobreAddons = filaAddons?.opt("valor") as? String
        if (sobreAddons != null) {
            // This is null both when the envelope cannot be opened and when what opens is not a
            // JSONArray.
            val abiertos = listaDe(Cuenta.abrir(llaveCuenta, sobreAddons) as? JSONArray)
            Datos.vaciar("addons")
            val locales = Datos.leerSiSePuede("addons")
            if (locales != null) {
                val lista = listaDe(locales.optJSONArray("addons")).orEmpty()
                if (abiertos == null) {
                    // No se pudo abrir: queda pendiente si aquí no hay addons.
                    if (lista.isEmpty()) sinVer += "addons_cifrados"
                } else {
                    val junta = ::cuandoDe
                    val unidos = AddonsCifrados.unir(lista, abiertos, junta)
                    // Only growth counts. For example, 3 local addons merged into 5 gives 2, and
                    // the list is saved and stamped only when this is above zero.
                    val sumados = unidos.size - lista.size
                    if (sumados > 0) {
                        val guardado = locales.put("addons", JSONArray(unidos))
                        if (Datos.guardarYa("addons", guardado, true)) {
                            // The hour is stored in seconds, not milliseconds.
                            Horas.ponerHora("addons", "addons", System.currentTimeMillis() / 1000)
                            rescatadosAddons = sumados
                        }
                    }
                }
            }
        }
        // This runs only when addons arrived but no secret did. When secrets arrived, the Main
        // call further down runs instead.
        if (rescatadosAddons > 0 && traidos.isEmpty()) {
            // Sin secretos traídos: solo se atiende a los addons, en el hilo principal.
            withContext(Dispatchers.Main) { avisarAjustes3() }
        }
        if (rescatadosAddons > 0) {
            Log.i("PlayerStream", "Rescate de secretos: $rescatadosAddons addon(s) de la cuenta, otra vez aquí")
        }
        if (traidos.isNotEmpty()) {
            // The data is saved before any hour is stamped, so a failed save returns null and
            // leaves the hours untouched.
            if (!Datos.guardarYa("comunes", local, true)) return null
            // Cada secreto traído se queda con la hora del servidor.
            for (k in traidos) {
                val h = cuandoDe(ajustes[k])
                Horas.ponerHora("comunes", k, h)
            }
            // Sin llave ajena se apunta lo rescatado, con su valor ya abierto y su hora.
            if (llaveCuenta == null) {
                LlaveDeLaCuenta.apuntarRescatados(
                    traidos.associateWith { k -> aKotlin(local.opt(k)) to cuandoDe(ajustes[k]) },
                    tag
                )
            }
            withContext(Dispatchers.Main) {
                avisarAjustes5()
            }
            // Los ítems de la familia del bot se atienden aparte, en segundo plano.
            val deFamilia = traidos.any {
                it == "addons_app_secretos" || it == "telegram_bots"
                    || it == "codigos_bot" || it == "bots_especiales"
            }
            // This is launched in its own IO scope, so the rescue returns without waiting for it.
            if (deFamilia) CoroutineScope(Dispatchers.IO).launch {
                rescatarSecretosTelegram()
            }
        }
        // Lo que se trajo y lo que quedó sin poder abrirse.
        Log.i(
            "PlayerStream",
            "Rescate de secretos: ${if (traidos.isEmpty()) "nada que traer" else "otra vez aquí ${traidos.joinToString(", ")}"}" +
                (if (sinVer.isEmpty()) "" else "; sin poder abrir (falta la llave: «Traer mis claves»): ${sinVer.joinToString(", ")}")
        )
        // True means at least one item still needs the key; false means everything opened or
        // already had a value here.
        return sinVer.isNotEmpty()
    }

    /**
     * The parts are hashed back to back, so ["ab","c"] and ["a","bc"] give the same digest.
     */
    private fun sha256(vararg partes: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        for (parte in partes) {
            md.update(parte)
        }
        return md.digest()
    }

    /** Copia de [o] sin la marca `v`, si es un objeto que la lleva. */
    internal fun sinV(o: Any?): Any? {
        if (o is JSONObject && o.has("v")) {
            // The copy goes through text so the caller's object keeps its `v` mark.
            val copia = JSONObject(o.toString())
            copia.remove("v")
            return copia
        }
        return o
    }

    private suspend fun sincronizarYa(objeto: JSONObject) {
        withContext(Dispatchers.IO) {
            sincronizar(objeto)
        }
    }

    /**
     * Una pasada con la cuenta [cuenta]: baja lo llegado desde la última revisión y lo aplica
     * aquí; luego sube lo de aquí que la copia no tiene (y lo borrado aquí), por tandas.
     */
    private suspend fun sincronizar(cuenta: JSONObject) {
        val servidor = cuenta.optString("servidor"); val token = cuenta.optString("token")
        val llave = ReglasLlave.llaveDe(cuenta)
        val estado = estadoGuardado(cuenta)
        val copia = estado.getJSONObject("copia")
        for (t in TABLAS) if (!copia.has(t)) copia.put(t, JSONObject())
        // Lo llegado desde la última revisión.
        val llegadas = ArrayList<JSONArray>()
        var desde = estado.optInt("rev")
        while (true) {
            val respuesta = pedir(servidor, "/datos?desde=$desde", null, token)
            mirarEpoca(respuesta, estado)
            respuesta.optJSONArray("entradas")?.let { for (i in 0 until it.length()) it.optJSONArray(i)?.let(llegadas::add) }
            desde = respuesta.optInt("hasta", desde)
            if (!respuesta.optBoolean("mas")) break
        }
        val soloAqui = estado.optJSONArray("solo_aqui")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet()
        if (trazaDePrueba) mirarCopia(copia, soloAqui, llave)
        // Recién vinculada: los perfiles de aquí con el nombre de uno de la cuenta se juntan con él.
        if (estado.optBoolean("recien")) juntados = juntarConLaCuenta(copia, soloAqui)
        val cambiadas = HashSet<String>()
        val (vistas, _) = aplicar(llegadas, copia, llave, soloAquiPendientes.toSet())
        cambiadas += vistas
        if (ponerseAlDia(copia, llave)) cambiadas += "ajustes"
        LlaveDeLaCuenta.limpiar(copia, cuenta)
        if (!soloMirar) {
            // Lo de aquí, contra la copia: lo distinto sube; lo que falta aquí se borra o se recupera.
            val omitidos = HashSet<String>()
            val cuarentena = Datos.leer("perfiles_borrados").optJSONArray("ids")
                ?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet()
            val local = foto(estado.optJSONObject("copia_horas") ?: copia, copia, llave, cuarentena, omitidos)
            val traidos = Traidos.leer()
            val ahora = System.currentTimeMillis() / 1000
            val bajas = Lapidas.leer()
            val enRemoto = (copia.getJSONObject("perfiles").keys().asSequence() + local.getValue("perfiles").keys.asSequence()).toSet()
            val llegadasDe = llegadas.groupBy({ it.optString(0) }, { it.optString(1) })
            val cola = ArrayList<JSONArray>()
            val recuperar = ArrayList<JSONArray>()
            for (t in TABLAS) {
                val enCopia = copia.getJSONObject(t)
                val deAqui = local.getValue(t)
                for ((id, v) in deAqui) {
                    if (v == null || (enCopia.has(id) && canonSinV(enCopia.opt(id)) == canonSinV(v))) continue
                    val valor = if (t == "progreso") conMiEnlace(enCopia.optJSONObject(id), sinV(v)) else v
                    val hora = Traidos.horaDeSubida(t, v, if (t != "progreso") traidos["$t|$id"] else null, enCopia.opt(id), ahora)
                    cola += JSONArray().put(t).put(id).put(valor).put(hora)
                }
                val faltan = Decidir.faltan(t, enCopia.keys().asSequence().toList(), deAqui.keys + llegadasDe[t].orEmpty(),
                    bajas, cuarentena, enRemoto, emptySet(), { _, k -> ficheroDe(t, k) in omitidos }, ahora)
                for ((k, cuando) in faltan.borrar) cola += JSONArray().put(t).put(k).put(JSONObject.NULL).put(cuando)
                for (k in faltan.recuperar) recuperar += JSONArray().put(t).put(k).put(enCopia.opt(k)).put(cuandoDe(enCopia.opt(k)))
            }
            if (recuperar.isNotEmpty()) cambiadas += aplicar(recuperar, copia, llave, soloAquiPendientes.toSet()).first
            while (true) cola += compartidos.poll() ?: break
            // Por tandas; lo que el servidor no toma (allí hay algo más nuevo) no pasa a la copia.
            for (tanda in cola.chunked(POR_ENVIO)) {
                val respuesta = pedir(servidor, "/datos", JSONObject().put("entradas", JSONArray(tanda)), token)
                mirarEpoca(respuesta, estado)
                val rechazadas = HashSet<String>()
                respuesta.optJSONArray("rechazadas")?.let { r ->
                    for (i in 0 until r.length()) r.optJSONArray(i)?.let { rechazadas += "${it.optString(0)}|${it.optString(1)}" }
                }
                for (e in tanda) {
                    val t = e.optString(0); val id = e.optString(1)
                    if ("$t|$id" in rechazadas || t !in TABLAS) continue
                    if (e.isNull(2)) copia.getJSONObject(t).remove(id) else copia.getJSONObject(t).put(id, e.opt(2))
                }
            }
            if (cola.isNotEmpty()) Log.i("PlayerStream", "Sincro: sube ${cola.size} de aquí")
            Lapidas.cambiar(borrar = cola.filter { it.isNull(2) }.map { "${it.optString(0)}|${it.optString(1)}" }, hasta = bajas)
            estado.remove("solo_aqui"); estado.remove("recien"); estado.remove("entera"); estado.remove("copia_horas")
            if (llave != null) estado.put("addons_c", true)
        }
        estado.put("rev", desde)
        Datos.guardarYa("sincro", estado, true)
        quieta = Quieta(servidor, cuenta.optString("usuario"), token, llave ?: "", "/datos?desde=$desde", "",
            Datos.cambios(), System.currentTimeMillis())
        if (cambiadas.isNotEmpty()) withContext(Dispatchers.Main) { avisarCambiadas(cambiadas) }
    }

    /** Tabla del servidor en la que va cada clave local. */
    internal fun tablaDe(clave: String): String {
        if (clave == "perfiles") return "perfiles"
        if (clave.startsWith("progreso_")) return "progreso"
        if (clave.startsWith("biblioteca_")) return "guardados"
        if (clave.startsWith("ajustes_")) return "preferencias"
        // "comunes", "addons" and any other key without a known prefix go to "ajustes".
        return "ajustes"
    }

    suspend fun alTenerLlave() {
        withContext(Dispatchers.IO) {
            sincroAlTenerLlave()
        }
    }

    fun cambiado(clave: String) {
        // Changes made while data is being applied, or before start, never request a sync.
        if (aplicando || !empezado) return
        val sincronizable = clave == "perfiles" || clave == "comunes" || clave == "addons" ||
            clave.startsWith("progreso_") || clave.startsWith("biblioteca_") || clave.startsWith("ajustes_")
        if (!sincronizable) return
        // Con la app delante se espera un poco antes de pedir el pulso.
        val espera = if (Delante.si) 2000L else 0L
        val vigia = Vigilante
        vigia.pedir("cuenta", espera)
        // Progress and library changes ask for an extra upload only while something is playing.
        if ((clave.startsWith("progreso_") || clave.startsWith("biblioteca_")) && vigia.reproduciendo) {
            vigia.pedir("cuenta_subir", espera)
        }
    }

    // ── Compartir al fondo ───────────────────────────────────────────────────

    fun compartir(lista: List<JSONArray>) {
        if (!empezado) return
        // The size check happens before adding, so one batch can push the queue past 400. Batches
        // arriving after that are dropped.
        if (compartidos.size <= 400) {
            compartidos.addAll(lista)
            Vigilante.pedir("cuenta", 2000L)
        }
    }


    fun deLaCopia(sub: String, copiaDe: JSONObject? = null, nombre: String? = null): JSONObject {
        fun tabla(copia: JSONObject, cual: String) = copia.optJSONObject(cual) ?: JSONObject()

        // Filas de la tabla cuya clave es "pid|id", como pares (id, fila).
        fun suyas(copia: JSONObject, cual: String, pid: String): List<Pair<String, Any?>> {
            val filas = tabla(copia, cual)
            // The "$pid|" prefix keeps pid "1" from matching rows of pid "10". Only the first '|'
            // splits, so an id may itself contain '|'.
            return filas.keys().asSequence()
                .filter { it.startsWith("$pid|") }
                .map { it.substring(it.indexOf('|') + 1) to filas.opt(it) }
                .toList()
        }

        val copia = copiaDe ?: Datos.leer("sincro").optJSONObject("copia") ?: JSONObject()
        // An explicit nombre wins over the stored account key. An empty key counts as no key.
        val clave = nombre ?: Cuenta.guardada()?.optString("llave")?.takeIf { it.isNotEmpty() }
        val queda = JSONObject()

        when {
            sub == "perfiles" -> {
                val tablaPerfiles = tabla(copia, "perfiles")
                val perfiles = tablaPerfiles.keys().asSequence()
                    .mapNotNull { tablaPerfiles.optJSONObject(it) }
                    .sortedBy { it.optString("nombre").lowercase() }.toList()
                queda.put("perfiles", JSONArray(perfiles))
            }

            sub.startsWith("progreso_") -> {
                val pid = sub.removePrefix("progreso_")
                for ((id, fila) in suyas(copia, "progreso", pid)) {
                    if (fila is JSONObject) queda.put(id, fila)
                }
            }

            sub.startsWith("biblioteca_") -> {
                val pid = sub.removePrefix("biblioteca_")
                val guardados = suyas(copia, "guardados", pid).mapNotNull { (id, dato) ->
                    val fila = dato as? JSONObject ?: return@mapNotNull null
                    JSONObject()
                        .put("clave", id)
                        .put("tipo", fila.optString("tipo"))
                        .put("tmdb", fila.optString("tmdb"))
                        .put("titulo", fila.optString("titulo"))
                        .put("cartel", fila.textoONulo("cartel") ?: JSONObject.NULL)
                        .put("cuando", fila.optLong("cuando"))
                }.sortedByDescending { it.optLong("cuando") }
                queda.put("guardados", JSONArray(guardados))
            }

            sub.startsWith("ajustes_") -> {
                val pid = sub.removePrefix("ajustes_")
                val ajustes = tabla(copia, "ajustes")
                for (id in ajustes.keys()) {
                    // Account-wide values for profile keys go in first, and the profile's own
                    // preferences below override them. A NULL preference removes the key outright,
                    // hiding the account value too.
                    if (id !in DE_PERFIL || id in SECRETOS) continue
                    val v = ajustes.optJSONObject(id)?.opt("valor") ?: continue
                    // A NULL value skips the key instead of storing it, so a cleared account
                    // setting leaves nothing behind.
                    queda.put(id, if (v == JSONObject.NULL) continue else v)
                }
                for ((id, fila) in suyas(copia, "preferencias", pid)) {
                    if (id !in DE_PERFIL) continue
                    var v = (fila as? JSONObject)?.opt("valor")
                    // Profile secrets arrive encrypted with the account key.
                    if (id in SECRETOS_DE_PERFIL) v = TvDePerfil.alLlegar(v, clave, Cuenta::descifrar)
                    if (v == null || v == JSONObject.NULL) queda.remove(id)
                    else queda.put(id, v)
                }
            }

            sub == "comunes" -> {
                val ajustes = tabla(copia, "ajustes")
                for (id in ajustes.keys()) {
                    // addons_cifrados is left out here because the "addons" branch reads it.
                    if (id !in DE_LA_CUENTA || id == "addons_cifrados") continue
                    val v = ajustes.optJSONObject(id)?.opt("valor") ?: continue
                    if (v == JSONObject.NULL) continue
                    if (id in SECRETOS) {
                        val t = v as? String ?: continue
                        // A secret that doesn't open with this key is left out rather than passed
                        // on encrypted.
                        Cuenta.abrir(clave, t)?.let { c -> queda.put(id, c) }
                    } else queda.put(id, v)
                }
            }

            sub == "addons" -> {
                // The encrypted list is preferred; the older form is the fallback when it yields
                // null.
                val addons = cifradaDe(copia, clave) ?: deAntesDe(copia)
                if (addons != null) queda.put("addons", JSONArray(addons))
            }

        }

        return queda
    }

    fun desdeCero(tCuenta0: JSONObject) {
        val copia = JSONObject()
        // All five tables exist even when empty, so later getJSONObject calls don't throw.
        for (t in TABLAS) copia.put(t, JSONObject())
        Datos.guardarYa("sincro", JSONObject()
            .put("rev", 0).put("copia", copia)
            .put("servidor", tCuenta0.optString("servidor"))
            .put("usuario", tCuenta0.optString("usuario"))
            .put("addons_c", true), true)
        Log.i("PlayerStream", "Sincro: cuenta nueva; lo de este aparato se sube entero")
        empezar()
    }

    fun desdeLoTraido(tCuenta0: JSONObject, rev: Int, porTablas: Map<String, Map<String, Any?>>, ajustes: Map<String, Any?>) {
        val copia = JSONObject()
        for (t in TABLAS) copia.put(t, JSONObject())
        for ((t, filas) in porTablas) {
            // "ajustes" come only from the separate map. Null values are kept as JSONObject.NULL,
            // so the row still exists.
            if (t !in TABLAS || t == "ajustes") continue
            for ((id, v) in filas) copia.getJSONObject(t).put(id, v ?: JSONObject.NULL)
        }
        for ((id, v) in ajustes) copia.getJSONObject("ajustes").put(id, v ?: JSONObject.NULL)

        val deLaCuenta = porTablas["perfiles"]?.keys.orEmpty()
        val delaCopia = Datos.leer("perfiles").optJSONArray("perfiles")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it).optString("id") }
        } ?: emptyList()
        // Local profiles the account lacks are recorded as "solo_aqui" so they are not lost after
        // linking.
        var soloAca = delaCopia.filter { it !in deLaCuenta }

        val trasB = JSONObject()
            .put("rev", rev).put("copia", copia)
            .put("servidor", tCuenta0.optString("servidor"))
            .put("usuario", tCuenta0.optString("usuario"))
            .put("solo_aqui", JSONArray(soloAca))
            .put("recien", true)
        if (ReglasLlave.llaveDe(tCuenta0) != null) trasB.put("addons_c", true)
        Datos.guardarYa("sincro", trasB, true)

        if (soloAca.isNotEmpty()) Log.i("PlayerStream", "Sincro: ${soloAca.size} perfil(es) de antes de vincular, solo en este aparato")
        empezar()
    }

    fun empezar() {
        // Nothing starts without a saved account, and a running sync is not launched twice.
        if (empezado || Cuenta.guardada() == null) return
        empezado = true
        alcance.launch { sincronizar() }
    }

    /**
     * Only clears the flag, so a later empezar can launch again.
     */
    fun parar() { empezado = false }
    val activa get() = empezado
    fun esperandoCodigo() { estado = "esperando el código del correo" }

    fun prefDeLaCuenta(id: String, clave: String): Any? {
        val copia = Datos.leer("sincro").optJSONObject("copia") ?: return null
        val fila = copia.optJSONObject("preferencias")?.optJSONObject("$id|$clave") ?: return null
        val v = fila.opt("valor") ?: return null
        // Plain values are returned as stored. Secrets need the account key and a string value,
        // and give null otherwise.
        if (clave !in SECRETOS_DE_PERFIL) return v
        val llave = Cuenta.guardada()?.optString("llave")?.takeIf { it.isNotEmpty() } ?: return null
        val t = v as? String ?: return null
        return Cuenta.descifrar(llave, t)
    }

    /**
     * Checks whether local data differs from the last synced copy. A missing or unreadable sync
     * file counts as pending. A pending confirmation or transfer, a changed server or user, or a
     * fresh link counts as nothing pending.
     */
    fun quedaAlgo(): Boolean {
        val tCuenta0 = Cuenta.guardada() ?: return false
        if (tCuenta0.has("confirmar") || Traslado.esperando(tCuenta0)) return false
        val guardada = Datos.leerSiSePuede("sincro") ?: return true
        if (!guardada.has("copia") || guardada.optString("servidor") != tCuenta0.optString("servidor") ||
            guardada.optString("usuario") != tCuenta0.optString("usuario") || guardada.optBoolean("recien")) return false
        if ((guardada.optJSONArray("solo_aqui")?.length() ?: 0) > 0) return true

        val copia = guardada.getJSONObject("copia")
        // Older saved copies may lack a table.
        for (t in TABLAS) if (!copia.has(t)) copia.put(t, JSONObject())
        val llave = tCuenta0.optString("llave").takeIf { it.isNotEmpty() }
        val omitidos = HashSet<String>()
        val nada = emptySet<String>()
        val actTablas = foto(guardada.optJSONObject("copia_horas") ?: copia, copia, llave, nada, omitidos)
        // Before addons are marked encrypted, the stored addons_cifrados row is placed in the
        // current snapshot so it doesn't read as changed or removed.
        if (llave != null && !guardada.optBoolean("addons_c")) {
            copia.getJSONObject("ajustes").optJSONObject("addons_cifrados")
                ?.let { (actTablas.getValue("ajustes") as MutableMap<String, Any>)["addons_cifrados"] = it }
        }
        val ahoraSeg = System.currentTimeMillis() / 1000
        val bajas = Lapidas.leer()
        val cuarentena = Datos.leer("perfiles_borrados").optJSONArray("ids")
            ?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: nada
        val enRemoto = (copia.getJSONObject("perfiles").keys().asSequence() +
            actTablas.getValue("perfiles").keys.asSequence()).toSet()
        val esOmitido = { _: String, id: String -> id in omitidos }
        for (t in TABLAS) {
            val enCopia = copia.getJSONObject(t)
            val ahora = actTablas.getValue(t)
            for ((id, v) in ahora) {
                // Rows equal under canonSinV count as unchanged. Any other row means something to
                // upload.
                if (enCopia.has(id) && canonSinV(enCopia.opt(id)) == canonSinV(v)) continue
                return true
            }
            // A pending deletion also counts as something to send.
            if (Decidir.faltan(t, enCopia.keys().asSequence().toList(), ahora.keys, bajas, cuarentena,
                    enRemoto, nada, esOmitido, ahoraSeg).borrar.isNotEmpty()) return true
        }
        return Decidir.sinCopia(bajas, TABLAS.associateWith { t -> actTablas.getValue(t).keys.toSet() },
            TABLAS.associateWith { t -> copia.getJSONObject(t).keys().asSequence().toSet() }, nada, esOmitido).isNotEmpty()
    }


    /** Corre el bloque en exclusiva con las demás pasadas de Sincro (mismo mutex). */
    suspend fun <T> sinVuelta(bloque: suspend () -> T): T = uno.withLock { bloque() }

    /** Sincroniza con el servidor de cuentas, de una pasada a la vez. */
    suspend fun sincronizar() {
        uno.withLock {
            try {
                // Con el código del correo pendiente o un traspaso por elegir no se sincroniza.
                val guardada = Cuenta.guardada() ?: return
                if (guardada.has("confirmar")) { estado = "esperando el código del correo"; return }
                if (Traslado.esperando(guardada)) {
                    estado = "esperando a que elijas qué traer de este dispositivo"; return
                }
                // Cleared first so that any failure below leaves it false.
                bien = false
                try {
                    sincronizarYa(guardada)
                } catch (nueva: EpocaNueva) {
                    empezarDeCero(nueva.epoca)
                    sincronizarYa(guardada)
                }
                estado = "al día"
                bien = true
            } catch (cuenta: FalloCuenta) {
                // Matching "onfirma" accepts the word with an upper or lower case first letter.
                if (cuenta.codigo == 403 && cuenta.message.orEmpty().contains("onfirma")) {
                    estado = "esperando el código del correo"
                    Log.i("PlayerStream", "La cuenta está sin confirmar: falta el código del correo"); return
                }
                // Sesión caducada: se marca la cuenta y se avisa.
                if (cuenta.codigo == 401) {
                    estado = "sin conexión con el servidor (los cambios se enviarán al reconectar)"
                    Log.w("PlayerStream", "La sesión de la cuenta ya no vale: ${cuenta.message}")
                    if (!Cuenta.caducada) { Cuenta.caducada = true }
                    alCaducar?.invoke()
                    return
                }
                // Sin red o servidor caído: se sigue con lo de aquí.
                estado = "sin conexión con el servidor (los cambios se enviarán al reconectar)"
                Log.i("PlayerStream", "Sin servidor de cuentas, sigue con lo de aquí: ${cuenta.message}")
            }
        }
    }

    /** Sincroniza antes de salir con un tope de tiempo; true si lo logra o no hay nada que subir. */
    suspend fun subirAntesDeSalir(topeMs: Long): Boolean {
        // Sin sesión, o con la cuenta a la espera del código o del traspaso, no hay nada que subir.
        val guardada = Cuenta.guardada() ?: return true
        if (guardada.has("confirmar") || Traslado.esperando(guardada)) return true
        // The pass runs in alcance, not as a child of this call, so the timeout only stops the
        // waiting and the upload goes on. alcance must be set before the first call.
        val tarea = alcance.async { vuelta() }
        // On timeout withTimeoutOrNull gives null, so a late pass counts as false.
        return withTimeoutOrNull(topeMs) { esperarVuelta(tarea) } == true
    }

    /** Al salir: sube lo pendiente con tope ([AlSalir.ESPERA]); con [forzar], dice si queda algo por subir. */
    suspend fun registrarLikes(forzar: Boolean = false): Boolean =
        if (forzar) quedaAlgo() else subirAntesDeSalir(AlSalir.ESPERA)

    /** Sube lo pendiente fuera del hilo principal, en exclusiva con las demás pasadas. */
    suspend fun subirViendo(): Boolean = uno.withLock {
        withContext(Dispatchers.IO) { // de red: nunca en el hilo principal (Android tira la app)
            val guardada = Cuenta.guardada()
            if (guardada == null || guardada.has("confirmar") || Traslado.esperando(guardada)) {
                return@withContext false
            }
            try {
                sincronizarYa(guardada)
                true
            } catch (fallo: Exception) {
                false
            }
        }
    }

    /** Una vuelta de sincronización; true si la cuenta quedó al día o a la espera del usuario. */
    suspend fun vuelta(): Boolean {
        try {
            sincronizar()
        } catch (e: Exception) {
            Log.w("PlayerStream", "Sincronizar: ${e.message}")
            return false
        }
        // Con la app delante y usada hace menos de cinco minutos se pide otra vuelta pronto.
        if (quieta != null && Delante.si &&
            System.currentTimeMillis() - Salvapantallas.ultima < 300000L
        ) {
            Vigilante.pedir("cuenta", 10000L)
        }
        if (bien) return true
        val guardada = Cuenta.guardada() ?: return false
        return guardada.has("confirmar") || Traslado.esperando(guardada)
    }

    /** Pide ya una vuelta de sincronización de la cuenta. */
    fun yaMismo() { Vigilante.pedir("cuenta") }

    /** Época nueva del servidor: hay que empezar de cero. */
    class EpocaNueva(val epoca: String) : Exception("época nueva")

    class Quieta(
        val servidor: String, val usuario: String, val token: String, val llave: String,
        val ruta: String, val etag: String, val cambios: Long, val cuando: Long
    )
}
