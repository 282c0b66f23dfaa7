package com.zaldetec.nativa.datos

import android.content.Context

import com.zaldetec.motor.telegram.Caja
import com.zaldetec.nativa.ui.Delante

import java.io.File

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Guardado de datos propios de la app.
 *
 * Cada tema es un fichero; se escribe de forma segura: primero a un `.tmp`, y solo cuando ha
 * ido bien pasa a ser el fichero definitivo. Si algo falla a mitad, el fichero anterior sigue
 * intacto en vez de quedarse a medio escribir.
 */
object Datos {

    /**
     * Set by iniciar; any read or write before that throws UninitializedPropertyAccessException.
     */
    private lateinit var carpeta: File

    private val escrituras = java.util.concurrent.atomic.AtomicLong(0L)
    /** Número de escrituras contadas desde que arrancó la app. */
    fun cambios(): Long = escrituras.get()
    /**
     * Holds one lock object per topic. getOrPut on a ConcurrentMap gives every caller of a topic
     * the same instance.
     */
    private val cerrojosDeGuardar = java.util.concurrent.ConcurrentHashMap<String, Any>()

    /** Cuenta una escritura, salvo la de "reloj_plan" y las de los temas "seguimiento_". */
    private fun anotar(tema: String) {
        // Writes to these topics do not count toward cambios().
        if (tema != "reloj_plan" && !tema.startsWith("seguimiento_")) {
            escrituras.incrementAndGet()
        }
    }

    fun iniciar(context: Context) {
        carpeta = File(context.filesDir, "datos").apply { mkdirs() }
        FirmaApp.iniciar(context)
        NombreAparato.iniciar(context)
    }

    /** Como [leerSiSePuede], pero apunta si el tema no se pudo abrir de su fichero. */
    fun cargar(tema: String): JSONObject? {
        val objeto = leerSiSePuede(tema)
        // An unreadable file marks the topic, so guardarYa refuses to write over it. A later
        // successful load clears the mark.
        if (objeto == null) {
            deLaCopia.add(tema)
            return objeto
        }
        deLaCopia.remove(tema)
        return objeto
    }

    /** Lee un tema; si no se puede abrir, da un objeto vacío. */
    fun leer(tema: String): JSONObject = leerSiSePuede(tema) ?: JSONObject()

    fun leerSiSePuede(tema: String): JSONObject? {
        // Si hay un autoguardado aun en espera, lo escribe ya para no leer datos viejos.
        enEspera.remove(tema)?.let { espera -> synchronized(pendientes) { pendientes.remove(tema)?.cancel() }
            // Writes the waiting save now, after its timed job was cancelled, so it is not written
            // twice. An error from that save reaches the reader.
            guardarLoQueEsperaba(tema, espera) }
        return delDisco(tema)
    }

    /** Los temas cuyo fichero no se pudo abrir al cargarlos; sus cambios no se escriben encima. */
    private val deLaCopia = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** Los temas que se cargaron sin poder abrir su fichero. */
    fun cargadosDeLaCopia(): Set<String> = deLaCopia.toSet()

    /** Lee el tema de memoria o de su fichero; null si el fichero existe pero no se puede abrir. */
    private fun delDisco(tema: String): JSONObject? {
        // Lo ultimo leido o guardado, si esta en memoria.
        enMemoria[tema]?.let { puesto ->
            try { return JSONObject(puesto) } catch (_: Exception) { enMemoria.remove(tema) }
        }
        val fichero = File(carpeta, "$tema.caja")
        // A missing file is a new, empty topic. Only a file that exists but cannot be read gives
        // null.
        if (!fichero.exists()) return JSONObject()
        var ultimoError: Exception? = null
        // Tres intentos seguidos, con una pausa corta entre ellos, antes de darse por vencido.
        for (intento in 0..2) {
            try {
                val json = String(Caja.INSTANCE.abrir(fichero.readBytes()), Charsets.UTF_8)
                val objeto = JSONObject(json)
                // Los ficheros enormes no se guardan en memoria.
                if (json.length <= TOPE_EN_MEMORIA) enMemoria[tema] = json
                return objeto
            } catch (e: Exception) {
                ultimoError = e
                // Pauses 150 ms, then 300 ms. That blocks the calling thread for up to 450 ms
                // before giving up.
                if (intento < 2) try { Thread.sleep(150L * (intento + 1)) } catch (_: InterruptedException) {}
            }
        }
        Log.w("PlayerStream", "DATOS no se puede abrir $tema: ${ultimoError?.javaClass?.simpleName}; no se escribe encima")
        return null
    }

    /**
     * 4 shl 20 = 4,194,304 characters of JSON, counted as String length.
     */
    private const val TOPE_EN_MEMORIA = 4 shl 20 // 4 MB de texto

    /** Un guardado en espera: cómo hacer el JSON y, si lo hay, a quién avisar del resultado. */
    internal class Espera(val hacer: () -> JSONObject, val alAcabar: ((Boolean) -> Unit)?)

    /**
     * Holds at most one pending save per topic; a newer guardar replaces the older one.
     */
    internal val enEspera = java.util.concurrent.ConcurrentHashMap<String, Espera>()

    // Los fallos del aviso se ignoran; los del guardado avisan con false y se relanzan.
    internal fun guardarLoQueEsperaba(tema: String, espera: Espera): Boolean {
        /**
         * alAcabar runs exactly once. It gets false if building or writing throws, otherwise
         * guardarYa's result.
         */
        val ok = try {
            val t = espera.hacer()
            guardarYa(tema, t)
        } catch (e: Exception) {
            try { espera.alAcabar?.invoke(false) } catch (e2: Exception) {}
            throw e
        }
        try { espera.alAcabar?.invoke(ok) } catch (e: Exception) {}
        return ok
    }

    /**
     * Manda escribir lo que haya pendiente ya; sin id, TODO lo pendiente. Si un tema falla,
     * se anota en el registro y se sigue con los demas.
     */
    fun vaciar(id: String? = null) {
        // Takes a snapshot of the keys; saves queued after this point wait for their own job.
        val quedan = if (id != null) listOf(id) else enEspera.keys.toList()
        for (tEn in quedan) {
            // Removing it first makes a job that wakes later find nothing and return.
            val espera = enEspera.remove(tEn) ?: continue
            synchronized(pendientes) { pendientes.remove(tEn)?.cancel() }
            try {
                guardarLoQueEsperaba(tEn, espera)
            } catch (e: Exception) { Log.w("PlayerStream", "DATOS no se puede guardar $tEn: ${e.javaClass.simpleName}") }
        }
    }

    /** Hay cambios aun sin mandar a escribir. */
    fun hayPendientes(): Boolean = enEspera.isNotEmpty()

    /** Guarda en segundo plano; un cambio nuevo del mismo tema anula el que aun espera. */
    fun guardar(tema: String, alAcabar: ((Boolean) -> Unit)? = null, hacer: () -> JSONObject) {
        // Stored before the job is launched, so the job finds it.
        enEspera[tema] = Espera(hacer, alAcabar)
        synchronized(pendientes) {
        pendientes[tema]?.cancel()
        pendientes[tema] = alcance.launch {
            // Con la app en primer plano, espera 300 ms antes de escribir.
            if (Delante.si) delay(300)
            // Nothing here means vaciar or a read already wrote it.
            val espera = enEspera.remove(tema) ?: return@launch
            try {
                // A false result is not retried; only a thrown error gets a second try.
                guardarLoQueEsperaba(tema, espera); return@launch
            } catch (e: kotlinx.coroutines.CancellationException) {
                // la cancelacion se deja pasar
                throw e
            } catch (e: Exception) {
                Log.w("PlayerStream", "No se pudo guardar $tema (${e.javaClass.simpleName}); otra vez en un momento")
                delay(300)
            }
            // The retry rebuilds the JSON and does not call alAcabar again, which already got
            // false.
            if (enEspera.containsKey(tema)) return@launch // llego uno mas nuevo y ese manda
            try { guardarYa(tema, espera.hacer()) } catch (e: Exception) {
                Log.w("PlayerStream", "Tampoco a la segunda: $tema (${e.javaClass.simpleName})")
            }
        }
        }
    }

    /** Ámbito de los guardados en segundo plano. */
    private val alcance = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO + Seguro)
    /**
     * A plain HashMap, so it is only touched while holding its own lock.
     */
    private val pendientes = HashMap<String, kotlinx.coroutines.Job>()
    /** El texto de cada tema tal como se leyo o se escribio a disco; evita releer el fichero
     *  y volver a escribir lo mismo. */
    private val enMemoria = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Escribe el tema ahora. Con `intentos`, no se mira si el tema se cargo sin su fichero ni
     * se pasa por las Lapidas; las Horas lo reciben con `alLlegar`.
     */
    fun guardarYa(tema: String, t: JSONObject, intentos: Boolean = false): Boolean {
        // Un tema que no se pudo leer de su fichero no se escribe encima.
        if (!intentos && deLaCopia.contains(tema)) {
            Log.w("PlayerStream", "DATOS $tema se cargó de la copia de la cuenta (su fichero no se podía abrir): este cambio no se guarda")
            return false
        }
        if (!intentos) {
            // If the previous version cannot be read, the write stops and returns false.
            val previo = delDisco(tema) ?: return false
            try {
                Lapidas.alGuardar(tema, previo, t)
            } catch (e: Exception) { Log.w("PlayerStream", "Lápidas de $tema: ${e.javaClass.simpleName}") }
            try {
                Horas.alGuardar(tema, previo, t)
            } catch (e: Exception) { Log.w("PlayerStream", "Horas de $tema: ${e.javaClass.simpleName}") }
        } else if (Horas.conHoras(tema)) {
            // With intentos the write goes ahead even when the previous file is unreadable. Horas
            // only sees the change when that file can be read.
            try {
                delDisco(tema)?.let { Horas.alLlegar(tema, it, t) }
            } catch (e: Exception) { Log.w("PlayerStream", "Horas de $tema: ${e.javaClass.simpleName}") }
        }
        // Signalled before writing, even when the text is unchanged or the write then fails.
        Sincro.cambiado(tema)
        val f = File(carpeta, "$tema.caja")
        val tmp = File(carpeta, "$tema.caja.tmp")
        val dicho = t.toString()
        return try {
            val cerrojo = cerrojosDeGuardar.getOrPut(tema) { Any() }
            // Without this lock, two writers of one topic would share the same .tmp file.
            synchronized(cerrojo) { // de uno en uno por tema
                // Solo se escribe si el texto cambio o el fichero aun no existe.
                if (enMemoria[tema] != dicho || !f.exists()) {
                    anotar(tema)
                    tmp.writeBytes(Caja.INSTANCE.cerrar(dicho.toByteArray(Charsets.UTF_8)))
                    // The fallback deletes the old file first, so for a moment the topic has no
                    // file.
                    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) } // por si la primera no vale
                    // The cache is updated only after the rename. Oversize text drops the stale
                    // entry instead.
                    if (dicho.length <= TOPE_EN_MEMORIA) enMemoria[tema] = dicho else enMemoria.remove(tema)
                }
            }
            true
        } catch (e: Exception) {
            // Dropping the cache makes the next read come from disk. The failure still counts as a
            // change.
            enMemoria.remove(tema)
            anotar(tema)
            Log.w("PlayerStream", "DATOS no se puede guardar $tema: ${e.javaClass.simpleName}")
            false // el fichero anterior sigue intacto
        }
    }
    /** Borra un tema: lo que espera por guardarse, lo que hay en memoria y su fichero. */
    fun borrar(id: String) {
        // Pending save is removed before its job is cancelled, so a job already awake returns
        // without writing.
        enEspera.remove(id)
        synchronized(pendientes) { pendientes.remove(id)?.cancel() }
        enMemoria.remove(id)
        anotar(id)
        File(carpeta, "$id.caja").delete()
        try { Horas.olvidar(id) } catch (e: Exception) {}
    }

}
