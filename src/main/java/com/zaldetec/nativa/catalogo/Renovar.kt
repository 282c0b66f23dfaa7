package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Red
import com.zaldetec.nativa.datos.Seguro
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Renovación en segundo plano de datos guardados: al abrir uno cuya hora (`_cuando`, en
 * segundos) es vieja, se pide de nuevo una vez por clave y, si el contenido cambió, se
 * entrega el nuevo.
 */
object Renovar {
    /** Una semana, en segundos. */
    const val DURA = 7 * 24 * 3600L

    /** Doce horas, en segundos. */
    const val EN_EMISION = 12 * 3600L

    /**
     * Must return seconds to match `_cuando`.
     */
    internal var reloj: () -> Long = { System.currentTimeMillis() / 1000 }

    internal var hayRed: () -> Boolean = { !Red.ya }
    private val hechas = ConcurrentHashMap.newKeySet<String>()

    /**
     * SupervisorJob keeps one failed refresh from cancelling the others.
     */
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.IO + Seguro)

    /** El JSON como texto, sin `_cuando`, para comparar contenido. */
    internal fun sinHora(json: JSONObject): String =
        JSONObject(json.toString()).apply { remove("_cuando") }.toString()

    /** true si hay JSON y su `_cuando` tiene al menos [DURA] segundos. */
    fun vieja(json: JSONObject?, ahora: Long = reloj()): Boolean =
        json != null && ahora - json.optLong("_cuando") >= DURA

    /**
     * With inicio 43199 s before ahora it is true; at 43200 s it is false.
     */
    fun enEmisionVale(inicio: Long, ahora: Long = reloj()): Boolean =
        ahora - inicio < EN_EMISION

    /**
     * Si `json` es viejo, hay red y la clave no se renovó ya, pide de nuevo en segundo plano y
     * llama a `alLlegar` si la respuesta no está vacía y su contenido cambió.
     */
    fun alAbrir(
        clave: String,
        json: JSONObject?,
        pedir: suspend () -> JSONObject?,
        alLlegar: (JSONObject) -> Unit = {},
    ): Job? {
        json ?: return null
        if (!vieja(json)) return null
        // The key is marked only when there is network. It stays marked even if the request fails,
        // so there is no retry until olvidar.
        if (!hayRed() || !hechas.add(clave)) return null
        return ambito.launch {
            val antes = sinHora(json)
            // Un fallo al pedir se ignora en silencio.
            val nuevo = try { pedir() } catch (e: Exception) { null } ?: return@launch
            val despues = sinHora(nuevo)
            // Runs on an IO thread. An empty object is never delivered.
            if (nuevo.length() > 0 && despues != antes) alLlegar(nuevo)
        }
    }

    /** Olvida qué claves ya se renovaron. */
    internal fun olvidar() = hechas.clear()
}
