package com.zaldetec.nativa.datos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.ui.Delante
import java.security.MessageDigest
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Sincro {

    @Volatile
    internal var aplicando = false

    @Volatile
    internal var empezado = false

    var estado: String by mutableStateOf("")
        private set

    /** Listas compartidas en cola, a la espera de la próxima subida. */
    internal val compartidos = ConcurrentLinkedQueue<JSONArray>()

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
            withContext(Dispatchers.Main) { rescatarTercero() }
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
                rescatarQuinto()
            }
            // Los ítems de la familia del bot se atienden aparte, en segundo plano.
            val deFamilia = traidos.any {
                it == "addons_app_secretos" || it == "telegram_bots"
                    || it == "codigos_bot" || it == "bots_especiales"
            }
            // This is launched in its own IO scope, so the rescue returns without waiting for it.
            if (deFamilia) CoroutineScope(Dispatchers.IO).launch {
                rescatarSeptimo()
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
            sincronizarAlTenerLlave()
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
}
