package com.zaldetec.nativa.datos

import com.zaldetec.nativa.addons.DatosArchivo
import com.zaldetec.nativa.addons.app.estrenos.CompartidoEstrenos
import com.zaldetec.nativa.tv.TvDePerfil
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object Sincro {

    @Volatile
    private var alLlegar: ((Set<String>) -> Unit)? = null

    /** Verdadero mientras se aplica lo que llega. */
    @Volatile
    internal var aplicando = false

    internal val TABLAS = listOf("perfiles", "progreso", "guardados", "ajustes", "preferencias")

    /** Los ajustes que son de la cuenta: se guardan en «comunes». */
    private val DE_LA_CUENTA: Set<String> = SECRETOS + setOf(
        "bot", "otros_bots", "url_actualizaciones", "bots_fuera_de_la_comun",
    )

    /** Las del perfil que viajan cifradas (llegan como sobre, no como ajuste simple). */
    private val SECRETOS_DE_PERFIL: Set<String> = setOf("tv_fuentes", "addons_perfil")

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
                                val estado2 = estado.getJSONObject("ajustes")
                                // Without an encrypted list, a missing or non-array value becomes
                                // an empty list.
                                if (cifradaDe(estado, llave) == null) {
                                    aplicarArchivo(hechos, tocados, cambiados, "addons")
                                        .put("addons", (v as? JSONArray) ?: JSONArray())
                                } else if (v is JSONArray &&
                                    cuandoDe(valor) > cuandoDe(estado2.opt("addons_cifrados"))) {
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
                                    val estado2 = estado.getJSONObject("ajustes")
                                    val soyYo = AddonsCifrados.queVale(lista, cuandoDe(valor), deAntesDe(estado),
                                                                       cuandoDe(estado2.opt("addons")), ::cuandoDe)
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
}
