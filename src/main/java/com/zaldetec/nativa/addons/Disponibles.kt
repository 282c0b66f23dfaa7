package com.zaldetec.nativa.addons

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.app.AddonDeLaApp
import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Sabidos
import com.zaldetec.nativa.datos.Seguro
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject

// Qué obras tiene alguna fuente encendida, para pintar en gris los
// carteles de las que no tiene ninguna.
object Disponibles {
    private const val SABIDO_DURA = 30L * 24 * 3600 * 1000
    private const val NO_DURA = 24L * 3600 * 1000
    private const val NO_A_DISCO = "disponibles_no"

    // La última firma calculada y cuándo: vale 2 s.
    private var firmaYa: Pair<Long, String>? = null

    @Volatile
    private var sinGuardar = false

    private const val RECORRIDO_A_LA_VEZ = 6

    private const val COLA_TOPE = 60

    // clave → (cuándo, firma de las fuentes con que se supo)
    private val siState = ConcurrentHashMap<String, Pair<Long, String>>()
    private val no = ConcurrentHashMap<String, Pair<Long, String>>()
    private val duda = ConcurrentHashMap<String, Pair<Long, String>>()

    // Lo que falta por mirar: clave → (tipo, tmdb).
    internal val cola = LinkedHashMap<String, Pair<String, String>>()

    // Las obras que se están mirando ahora mismo.
    internal val mirando: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    // Cuántas obras se miran a la vez.
    internal val aLaVez = Semaphore(10)
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO + Seguro)

    @Volatile
    internal var trabajando = false

    // Sube cuando cambia todo el mapa, para repintar todos los carteles.
    var version by mutableIntStateOf(0)
        private set

    // Un contador por obra: al subirlo solo se repinta el cartel de esa obra.
    private val avisos = ConcurrentHashMap<String, MutableIntState>()

    /**
     * putIfAbsent makes two threads that race on a new key share one counter; otherwise one
     * thread's increments would go to a state no poster reads.
     */
    private fun aviso(clave: String): MutableIntState =
        avisos[clave] ?: mutableIntStateOf(0)
            .let { avisos.putIfAbsent(clave, it) ?: it }

    // Sube el contador de la obra en el hilo principal.
    private fun avisar(clave: String) {
        alcance.launch(Dispatchers.Main) { val a = aviso(clave); a.intValue++ }
    }

    /**
     * "pelicula" maps to "movie/<tmdb>"; every other type maps to "tv/<tmdb>".
     */
    private fun claveDe(tipo: String, tmdb: String) = "${if (tipo == "pelicula") "movie" else "tv"}/$tmdb"

    // Lee de disco los que tienen y los que no, descartando los caducados.
    fun cargar() {
        val j = Datos.leer("stremio_tiene")
        val ahora = System.currentTimeMillis()
        for (c in j.keys()) {
            val par = j.optJSONArray(c) ?: continue
            // Disk keeps seconds, so any sub-second part is lost on the round trip.
            val cuando = par.optLong(0) * 1000
            if (ahora - cuando < SABIDO_DURA)
                siState[c] = cuando to par.optString(1)
        }
        val jn = Datos.leer(NO_A_DISCO)
        for (c in jn.keys()) {
            val par = jn.optJSONArray(c) ?: continue
            val cuando = par.optLong(0) * 1000
            if (ahora - cuando < NO_DURA) no[c] = cuando to par.optString(1)
        }
    }

    private fun guardar() {
        // The flag is cleared before writing, so a result noted during the write sets it again and
        // gets saved next time.
        if (!sinGuardar) return
        sinGuardar = false
        // A copy is taken now, so later changes to siState do not affect what this call writes.
        val encendidosMapa = HashMap(siState)
        Datos.guardar("stremio_tiene") { encendidosMapa.aJsonDeHash() }
        // De los que no, solo los que no han caducado y que el Servidor
        // no dice tener.
        val ahora = System.currentTimeMillis()
        // Entries that expired or that Servidor claims to have are not saved as "no".
        val tristesSanos = no
            .filterValues { ahora - it.first < NO_DURA }
            .filterKeys { !Servidor.loTieneAlguno(it) }
        Datos.guardar(NO_A_DISCO) { tristesSanos.aJsonDeMapa() }
    }

    private fun HashMap<String, Pair<Long, String>>.aJsonDeHash(): JSONObject =
        JSONObject().apply { for ((k, v) in this@aJsonDeHash) put(k, JSONArray().put(v.first / 1000).put(v.second)) }

    private fun Map<String, Pair<Long, String>>.aJsonDeMapa(): JSONObject =
        JSONObject().apply { for ((k, v) in this@aJsonDeMapa) put(k, JSONArray().put(v.first / 1000).put(v.second)) }

    // Las consultas en curso: si ya se pregunta por la misma clave, se
    // espera su resultado en vez de repetirla.
    private val preguntando = ConcurrentHashMap<String, CompletableDeferred<Boolean?>>()

    /**
     * The first caller for a key runs the lookup and the rest await its result. On failure it
     * completes with null, so waiters get "in doubt" instead of hanging. remove(clave, nuevo) only
     * drops this caller's own entry, never a newer one.
     */
    private suspend fun loTiene(clave: String, tipo: String, tmdb: String): Boolean? {
        val nuevo = CompletableDeferred<Boolean?>()
        val ya = preguntando.putIfAbsent(clave, nuevo)
        if (ya != null) return ya.await()
        try {
            return loTieneYa(clave, tipo, tmdb).also { nuevo.complete(it) }
        } catch (t: Throwable) {
            nuevo.complete(null); throw t
        } finally { preguntando.remove(clave, nuevo) }
    }

    private suspend fun loTieneYa(clave: String, tipo: String, tmdb: String): Boolean? {
        val partes = ArrayList<Boolean?>()
        // Primero los bots montados: basta con que uno la tenga.
        for (app in montados()) {
            val b = Enlaces.loTieneMontado(app, tipo, tmdb)
            if (b == true) return true
            partes.add(b)
        }
        val local = Enlaces.loTieneAlguno(tipo, tmdb)
        if (local == true) return true
        partes.add(local)
        val sp = Servidor.estado(clave)
        partes.add(if (sp == true) true else if (sp == null) Servidor.comprobar(clave) else false)
        return ReglasDisponibles.juntar(partes)
    }

    // Los bots montados de la última vez y cuándo: vale 2 s.
    private var montadosYa: Pair<Long, List<AddonDeLaApp>>? = null

    private fun montadosPuestos(): List<AddonDeLaApp> = runCatching {
        AddonsApp.activos()
            .filter { it.daEnlaces && it.llaveTelegram() != null }
    }.getOrElse { emptyList() }

    // Los bots puestos que además tienen la cuenta dentro y están montados.
    internal fun montados(): List<AddonDeLaApp> {
        montadosYa?.let { (cuando, lista) ->
            if (System.currentTimeMillis() - cuando < 2_000L) return lista
        }
        val puestos = montadosPuestos()
        val vale = { puesto: AddonDeLaApp ->
            runCatching {
                val tg = AddonsApp.telegramDe(puesto)
                ReglasDisponibles.cuentaMontado(true, tg.cuentaDentro(), tg.estado().first)
            }.getOrDefault(false)
        }
        return puestos.filter(vale).also {
            montadosYa = System.currentTimeMillis() to it
        }
    }

    private suspend fun vaciarCola() {
        var preguntados = 0; var encendidos = 0; var suelto = false
        val inicio = System.currentTimeMillis()
        try {
            Dedicados.esperarCarga()
            coroutineScope {
                while (true) {
                    // The queue is checked and trabajando is cleared under the same lock that
                    // pedir uses. That way pedir cannot add an item and then see trabajando still
                    // true after the loop has decided to stop.
                    val (clave, tipoTmdb) = synchronized(cola) {
                        val clave = cola.keys.firstOrNull()
                        if (clave == null) { trabajando = false; suelto = true }
                        clave?.let { it to cola.remove(it)!! }
                    } ?: break
                    // Si entretanto ya se sabe, no hay que mirarla.
                    if (estado(tipoTmdb.first, tipoTmdb.second) != null || enDuda(clave)) {
                        avisar(clave)
                        continue
                    }
                    mirando.add(clave)
                    preguntados++
                    aLaVez.acquire()
                    launch {
                        try {
                            val siOno = loTiene(clave, tipoTmdb.first, tipoTmdb.second)
                            apuntar(clave, siOno)
                            if (siOno == true) synchronized(cola) { encendidos++ }
                        } catch (e: Exception) {
                            Log.i("PlayerStream", "Mirar $clave: ${e.javaClass.simpleName}: ${e.message}")
                            // Un fallo la deja en duda, salvo si se canceló.
                            if (e !is CancellationException) apuntar(clave, null)
                        } finally {
                            mirando.remove(clave)
                            avisar(clave)
                            aLaVez.release()
                        }
                    }
                }
            }
        } finally {
            // If the loop left through an exception or cancellation before giving up the flag, a
            // new run is started when items remain; items added after it gave up the flag start
            // their own run from pedir, so the queue is never left without a worker.
            if (!suelto) synchronized(cola) {
                trabajando = false
                if (cola.isNotEmpty()) {
                    trabajando = true
                    alcance.launch { vaciarCola() }
                }
            }
            guardar()
            // El resumen de la cola, si se llegó a mirar algo.
            if (preguntados > 0) {
                val demora = System.currentTimeMillis() - inicio
                Log.i(
                    "PlayerStream",
                    "Carteles grises: $preguntados mirados, $encendidos encendidos, ${demora / 100 / 10.0} s"
                )
            }
        }
    }

    // Pasa los ajustes viejos ("carteles_color", "solo_disponible") a "carteles".
    fun alDia() {
        Ajustes.texto("carteles_color", "").takeIf { it.isNotEmpty() }?.let {
            if (Ajustes.texto("carteles", "").isEmpty())
                Ajustes.poner("carteles", if (it == "disponibles") "disponibles" else "encendidos")
            Ajustes.poner("carteles_color", null)
        }
        if (Ajustes.get("solo_disponible") != null)
            Ajustes.poner("solo_disponible", null)
    }

    // Apunta el resultado de mirar una obra: sí, no o en duda (null).
    internal fun apuntar(clave: String, siOno: Boolean?) {
        val f = firma()
        when (siOno) {
            true -> {
                siState[clave] = System.currentTimeMillis() to f
                no.remove(clave)
                duda.remove(clave)
                sinGuardar = true
            }
            false -> {
                no[clave] = System.currentTimeMillis() to f
                siState.remove(clave)
                duda.remove(clave)
                sinGuardar = true
            }
            // A doubt is kept only in memory and leaves earlier yes/no entries alone; it does not
            // mark anything for saving.
            null -> {
                duda[clave] = System.currentTimeMillis() to f
                avisar(clave)
                return
            }
        }
        // A "yes" is always shared to the account. A "no" is shared only when Servidor holds none
        // of the work, using code 1 for yes and 2 for no.
        if (siOno == true || !Servidor.loTieneAlguno(clave))
            Sabidos.disponibles.poner(clave, arrayOf<Any?>(f, if (siOno == true) 1 else 2))
        avisar(clave)
    }

    /**
     * With nothing set this gives true; only the value "disponibles" makes it false.
     */
    fun cartelesEncendidos(): Boolean = Ajustes.texto("carteles", "encendidos") != "disponibles"

    // Saca la obra de la cola y devuelve su (tipo, tmdb), si estaba.
    fun dejar(obra: Obra): Pair<String, String>? = synchronized(cola) { cola.remove(obra.clave) }

    fun enDuda(clave: String): Boolean {
        aviso(clave).intValue  // se suscribe al contador de la obra
        val valor = duda[clave] ?: return false
        val (cuando, firmaGuardada) = valor
        return ReglasDisponibles.dudaVale(cuando, System.currentTimeMillis(), firmaGuardada == firma())
    }

    // Si la obra está descargada y lista en local.
    internal fun enLocal(tipo: String, tmdb: String): Boolean = runCatching {
        Local.lista.any { it.estado == "listo" && it.tipo == tipo && it.tmdb == tmdb }
    }.getOrDefault(false)

    // true si alguna fuente la tiene, false si ninguna, null si no se sabe aún.
    fun estado(tipo: String, tmdb: String): Boolean? {
        version  // se suscribe a los cambios de todo el mapa
        val clave = claveDe(tipo, tmdb)
        aviso(clave).intValue  // y a los de esta obra
        ReglasDisponibles.sinLlamadas(Dedicados.tengo(clave), enLocal(tipo, tmdb), Servidor.estado(clave))
            ?.let { return it }
        // With no sources for this type the answer is a firm false rather than null, so the work
        // is never queued.
        if (sinFuentes(tipo)) return false
        val f = firma()
        val ahora = System.currentTimeMillis()
        // Cached answers count only if they were learned with the current signature. "Yes" lasts
        // 30 days (2,592,000,000 ms) and "no" lasts one day (86,400,000 ms).
        siState[clave]?.let { (cuando, fs) -> if (fs == f && ahora - cuando < SABIDO_DURA) return true }
        no[clave]?.let { (cuando, fs) -> if (fs == f && ahora - cuando < NO_DURA) return false }
        // Lo que se sabe en la cuenta, si es con las mismas fuentes.
        val cuenta = Sabidos.disponibles.de(clave, SABIDO_DURA / 1000)
        if (cuenta != null) {
            val cuando = cuenta.optLong(0) * 1000
            if (cuenta.optString(1) == f) {
                // The answer is cached with the account's timestamp, so local expiry counts from
                // when the account learned it.
                when (ReglasDisponibles.deLaCuenta(cuenta.optInt(2), cuando, ahora, NO_DURA)) {
                    true -> { siState[clave] = cuando to f; return true }
                    false -> { no[clave] = cuando to f; return false }
                    null -> {}
                }
            }
        }
        return null
    }

    // Resume en una cadena las fuentes y filtros puestos, para saber si lo
    // apuntado se supo con las mismas.
    fun firma(): String {
        firmaYa?.let { (cuando, f) ->
            if (System.currentTimeMillis() - cuando < 2_000L) return f
        }
        val conAlgo = Addons.activos().filter { puesto ->
            Addons.capacidades(Addons.estado(puesto.url)?.manifiesto).values.any { it != null }
        }
        // Sorted so that the order in which sources are listed never changes the signature.
        var s = conAlgo.map { it.url + if (it.sinFiltros) "#sin filtros" else "" }.sorted().joinToString("|")
        if (Debrid.hayAlguno()) s += "|debrid"
        Ajustes.lista("bots_sin_filtros", emptyList()).sorted().takeIf { it.isNotEmpty() }?.let {
            s += "|bots sin filtros:" + it.joinToString(",")
        }
        Addons.activos().filter { Servidor.es(it.url) && it.sinFiltros }.map { it.url }.sorted()
            .takeIf { it.isNotEmpty() }?.let { s += "|server sin filtros:" + it.joinToString(",") }
        var todo = s + Enlaces.firmaDeFiltros() + "|torrents comprobados"
        montadosPuestos().map { "${it.id}:${it.version}" }.sorted().takeIf { it.isNotEmpty() }?.let {
            todo += "|app:" + it.joinToString(",")
        }
        // An MD5 hex digest cut to 8 characters; the chosen languages stay readable in front, as
        // in "en,es#" followed by those 8.
        val resumen = MessageDigest.getInstance("MD5").digest(todo.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(8)
        val nueva = Enlaces.idiomasElegidos().sorted().joinToString(",") + "#" + resumen
        val antes = firmaYa?.second
        firmaYa = System.currentTimeMillis() to nueva
        // Si la firma cambió y hay un Servidor puesto, hay que recargarlo.
        if (antes != null && antes != nueva && Addons.lista.any { Servidor.es(it.url) })
            Dedicados.recargarLuego()
        return nueva
    }

    fun estado(obra: Obra): Boolean? = estado(obra.tipo, obra.tmdb)

    // Si está en la cola o se está mirando.
    fun preguntando(clave: String): Boolean {
        aviso(clave).intValue  // se suscribe al contador de la obra
        return synchronized(cola) { cola.containsKey(clave) || mirando.contains(clave) }
    }

    fun pedir(obra: Obra, desdeRebote: Boolean = false) {
        // A retry clears the doubt first; otherwise enDuda would keep it out of the queue.
        if (desdeRebote) duda.remove(obra.clave)
        if (estado(obra) != null || enDuda(obra.clave)) return
        synchronized(cola) {
            // A work already being looked at is not queued again.
            if (obra.clave in mirando) return
            // Se pone al final de la cola.
            cola.remove(obra.clave)
            cola[obra.clave] = obra.tipo to obra.tmdb
            // Si se pasa del tope, salen las más antiguas.
            while (cola.size > COLA_TOPE) cola.remove(cola.keys.first())
            avisar(obra.clave)
            // Only one vaciarCola runs at a time. This flag, guarded by the queue lock, decides
            // who starts it.
            if (trabajando) return
            trabajando = true
        }
        alcance.launch { vaciarCola() }
    }

    // Si no hay fuentes que mirar para ese tipo.
    internal fun sinFuentes(tipo: String): Boolean =
        ReglasDisponibles.sinFuentes(Addons.conEnlaces(tipo).size, montados().size, sinManifiesto())

    // Si alguna fuente encendida, fuera del Servidor, no tiene manifiesto.
    internal fun sinManifiesto(): Boolean =
        Addons.activos().any { !Servidor.es(it.url) && Addons.estado(it.url)?.manifiesto == null }

    fun olvidar(tipo: String, tmdb: String) {
        val clave = claveDe(tipo, tmdb)
        if (siState.remove(clave) != null) sinGuardar = true
        if (no.remove(clave) != null) sinGuardar = true
        duda.remove(clave)
        val descartados = Sabidos.disponibles.de(clave, SABIDO_DURA / 1000)
        if (descartados != null)
            // The account entry is overwritten with code -1 only when the account had one.
            Sabidos.disponibles.poner(clave, arrayOf<Any?>("", -1))
        avisar(clave)
    }

    fun olvidarLosNo() {
        duda.clear()
        // If there were no "no" entries to remove, there is nothing to save, only a repaint.
        if (no.isEmpty()) { version++; return }
        no.clear()
        sinGuardar = true
        // Saving runs on the background scope, away from the caller's thread.
        alcance.launch { guardar() }
        version++
    }
}
