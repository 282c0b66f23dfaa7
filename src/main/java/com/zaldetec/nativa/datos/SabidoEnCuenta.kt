package com.zaldetec.nativa.datos

import com.zaldetec.nativa.pantallas.historialApagado

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Lo sabido, recordado entre sesiones en un archivo y compartido por la
// cuenta. Cada fila lleva primero su hora (en segundos); las filas más viejas
// que duraMax se descartan y el libro no pasa de tope filas.
class SabidoEnCuenta(
    /** nombre del libro en lo que se comparte por la cuenta. */
    val tabla: String,
    private val archivo: String,
    private val duraMax: Long,
    private val tope: Int = 20000,
    /** si el libro registra lo que la persona mira. */
    private val deLoQueSeVe: Boolean = false,
) {
    // Caché del contenido, ya depurado por edad.
    private var mem: JSONObject? = null

    /**
     * Seconds, the same unit as the hour at the head of each row.
     */
    private fun ahora(): Long = System.currentTimeMillis() / 1000

    /** Lee el archivo la primera vez, quitando las filas más viejas que duraMax. */
    private fun cargarMemoria(): JSONObject = synchronized(this) {
        var vivo = mem
        if (vivo == null) {
            vivo = Datos.leer(archivo)
            val ahora = ahora()
            for (clave in vivo.keys().asSequence().toList()) {
                // A row with no array or no hour counts as observed at time 0.
                val obs = vivo.optJSONArray(clave)?.optLong(0) ?: 0L
                if (ahora - obs >= duraMax) vivo.remove(clave)
            }
            mem = vivo
        }
        vivo
    }

    // Se guarda una copia tomada bajo el candado.
    private fun guardar() { Datos.guardar(archivo) { synchronized(this@SabidoEnCuenta) { JSONObject(cargarMemoria().toString()) } } }

    /** Lo sabido de aquella clave, si no es más viejo que [duracion]; si no, null. */
    fun de(clave: String, duracion: Long): JSONArray? = synchronized(this) {
        val fila = cargarMemoria().optJSONArray(clave)
        if (fila == null || ahora() - fila.optLong(0) >= duracion) null else fila
    }

    /** Se guarda [valores] precedidos de su hora. Lo mismo puesto otra vez
     * dentro de la ventana NO_REPETIR no cambia nada. */
    fun poner(
        clave: String,
        valores: Array<Any?>,
        // Si la fila sale a la cuenta; por omisión, según vaALaCuenta.
        compartir: Boolean = Companion.vaALaCuenta(deLoQueSeVe, historialApagado()),
    ) {
        // The hour goes at index 0. esLoMismo, the age purge and the merge from the account all
        // read it there.
        val nuevoJson = JSONArray().put(ahora()).apply {
            for (v in valores) put(v ?: JSONObject.NULL)
        }
        synchronized(this) {
            val obj = cargarMemoria()
            val viejo = obj.optJSONArray(clave)
            // This return leaves poner entirely, so an identical row is neither saved nor shared.
            if (esLoMismo(viejo, nuevoJson)) return   // idéntico: no se escribe
            obj.put(clave, nuevoJson)
            // Only the surplus over tope is dropped, oldest hour first. With 20001 rows, one goes.
            if (obj.length() > tope) {
                val viejos = obj.keys().asSequence().toList()
                    .sortedBy { obj.optJSONArray(it)?.optLong(0) ?: 0L }
                for (c in viejos.take(obj.length() - tope)) obj.remove(c)
            }
        }
        // Called outside the lock. guardar takes it again itself to copy the content.
        guardar()
        if (compartir) {
            Sincro.compartir(listOf(
                JSONArray().put(tabla).put(clave).put(nuevoJson).put(nuevoJson.optLong(0))))
        }
    }

    /** Las claves cuya fila se aviene con [elegible]. */
    fun claves(elegible: (JSONArray) -> Boolean): List<String> = synchronized(this) {
        val obj = cargarMemoria()
        obj.keys().asSequence().filter { clave ->
            val fila = obj.optJSONArray(clave)
            fila != null && elegible(fila)
        }.toList()
    }

    /**
     * Suma lo sabido llegado por la cuenta. Gana la fila de observación más
     * nueva; las vacías o más viejas que duraMax se ignoran.
     */
    @Throws(JSONException::class)
    fun llegan(filas: List<JSONArray>) {
        val movidos = synchronized(this) {
            val mem = cargarMemoria()
            val ahora = ahora()
            filas.count { fila ->
                val tabla = fila.optString(1)
                // Each row has the shape poner shares: [tabla, clave, fila, hora]. Here the local
                // tabla holds the key at index 1.
                val nueva = fila.optJSONArray(2) ?: return@count false
                if (tabla.isEmpty() || ahora - nueva.optLong(0) >= duraMax) return@count false
                val local = mem.optJSONArray(tabla)
                // On a tie the local row stays. Only a strictly newer hour replaces it.
                if (local != null && local.optLong(0) >= nueva.optLong(0)) return@count false
                mem.put(tabla, nueva) // la observación más nueva gana
                true
            }
        }
        if (movidos > 0) {
            guardar()
            // This tabla is the book's name, not the per-row local from the lambda.
            Log.i("PlayerStream", "Lo sabido de «$tabla», de la cuenta: $movidos")
        }
    }

    companion object {
        /** 10 min: ventana dentro de la cual una repetición no se reescribe. */
        const val NO_REPETIR = 600L

        /**
         * ¿Es, salvo el tiempo, lo mismo que lo ya guardado? Posición a posición
         * todas; un cambio de largo no casa nunca. [nuevoJson] trae la hora primero;
         * [viejo], la que se guardó. Solo cuenta dentro de [ventana] segundos.
         */
        fun esLoMismo(viejo: JSONArray?, nuevoJson: JSONArray, ventana: Long = NO_REPETIR): Boolean {
            if (viejo == null || viejo.length() != nuevoJson.length()) return false
            val dif = nuevoJson.optLong(0) - viejo.optLong(0)
            // The new hour must be 0 to ventana-1 seconds later. With 600, 599 matches, but 600 or
            // a negative difference does not.
            if (dif !in 0 until ventana) return false
            for (k in 1 until nuevoJson.length()) {
                // Comparing as text skips index 0 and treats numbers and nested JSON by their
                // written form.
                if (viejo.opt(k).toString() != nuevoJson.opt(k).toString()) return false
            }
            return true
        }

        /** Lo que se ve sale a la cuenta solo con el historial encendido. */
        fun vaALaCuenta(deLoQueSeVe: Boolean, historialApagado: Boolean): Boolean =
            !deLoQueSeVe || !historialApagado
    }
}
