package com.zaldetec.nativa.catalogo

import android.util.Log
import com.zaldetec.nativa.datos.Aparato
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.FalloCuenta
import com.zaldetec.nativa.datos.Seguro
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.delay





/**
 * El puente de compartir con la red: guardar una pieza en el servidor,
 * leer una ajena desde su código, retirarla y mirar si cambió. Lo que
 * se guarda es la definición volcada en JSON (Compartir.aJson).
 */
internal object CompartirRed {

    /** Una pieza lista para subir: su firma, su definición y la fuente
     *  de la que salen sus carteles. */
    class PorSubir(val p: Compartir.Pieza, val firma: String,
                   val def: Map<String, Any?>, val fuente: () -> Fuente?)

    /**
     * The copies are taken when the upload is queued, so later edits to the piece cannot change
     * which posters that upload uses.
     */
    private fun porSubir(pieza: Compartir.Pieza): PorSubir {
        // Se copia lo que la lambda retiene.
        val vistaCol = pieza.col?.copia()
        /**
         * Rebuilding the catalogue from its map gives the lambda its own instance instead of the
         * live one.
         */
        val vistaCat = pieza.cat?.let { Catalogo.de(it.aMapa()) }
        return PorSubir(pieza, Compartir.firma(pieza), pieza.definicion()) {
            try {
                vistaCol?.let { Catalogos.fuenteDeColeccion(it) }
                    ?: vistaCat?.let { Catalogos.fuente(it) }
            } catch (e: Exception) {
                // If the source cannot be built, the piece uploads without posters rather than
                // failing.
                null
            }
        }
    }

    /** La cuenta guardada, solo si tiene token. */
    fun cuenta(): JSONObject? =
        Cuenta.guardada()?.takeIf { it.optString("token").isNotEmpty() }
    fun hayCuenta() = cuenta() != null

    /** Servidor del puente: el de la cuenta guardada si lo tiene; si
     *  no, "@playerstream". */
    private fun servidor(): String =
        Cuenta.guardada()?.optString("servidor").takeIf { !it.isNullOrEmpty() }
            ?: "@playerstream"

    /** El creador por defecto: el usuario de la cuenta (hasta 40
     *  caracteres) salvo que sea un correo. */
    fun creadorDeFabrica(): String {
        val usuario = cuenta()?.optString("usuario").orEmpty()
        // An address containing '@' yields an empty creator. Otherwise the name is cut to 40
        // characters, like the creator sent in guardarEn.
        return if ('@' !in usuario) usuario.take(40) else ""
    }

    // --- Firmas subidas por código, guardadas en Aparato -------------

    private fun subidas(): MutableMap<String, String> =
        (Aparato.valores["compartir_subidas"] as? Map<*, *>)
            ?.entries?.associate { it.key.toString() to it.value.toString() }
            ?.toMutableMap() ?: mutableMapOf()

    private fun apuntarSubida(codigo: String, firma: String?) {
        subidas().also { if (firma == null) it.remove(codigo) else it[codigo] = firma }
            .let { Aparato.poner("compartir_subidas", it.toMap()) }
    }

    /** Olvida la subida del código y lo pone en la cola de retirada;
     *  luego intenta retirar lo pendiente. */
    fun alBorrar(codigo: String) {
        apuntarSubida(codigo, null)
        // The queue is stored as comma-separated text. Turning it into a set collapses a code
        // queued twice.
        val cola = Aparato.texto("compartir_retirar", "")
            .split(',').filter(String::isNotBlank).toMutableSet()
        cola.add(codigo)
        Aparato.poner("compartir_retirar", cola.joinToString(","))
        // The queue persists in Aparato, so a failed retirement is retried on the next
        // alAbrirCatalogos.
        alcance.launch { retirarAlBorrar() }
    }

    /** Al abrir los catálogos: sube lo que aún no está guardado con su
     *  firma actual y retira los códigos que quedan en la cola. */
    fun alAbrirCatalogos() {
        val cats = Catalogos.leer()
        if (hayCuenta()) {
            val al = subidas()
            // A piece with no recorded firma also counts, because null never equals its current
            // firma.
            val pendientes = Compartir.compartidas(cats).filter { al[it.compartida!!.codigo] != Compartir.firma(it) }
                .map(::porSubir)
            if (pendientes.isNotEmpty()) alcance.launch { subirAlAbrir(pendientes) }
            if (Aparato.texto("compartir_retirar", "").isNotBlank())
                alcance.launch { retirarAlAbrir() }
        }
        // Lookups of followed pieces run even without an account.
        alDia()
    }

    /** Al guardar: sube solo las piezas cuya firma cambió. Si la subida
     *  anterior sigue en marcha, la cancela. */
    fun alGuardar(cats: ConfCatalogos) {
        val compartidas = Compartir.compartidas(cats)
        // Without an account nothing is uploaded, and the firmas stay stale until a later save or
        // opening.
        if (compartidas.isEmpty() || !hayCuenta()) return
        val al = subidas()
        val pendientes = compartidas.filter { al[it.compartida!!.codigo] != Compartir.firma(it) }.map(::porSubir)
        if (pendientes.isEmpty()) return
        // Only the job from the last save is tracked. Uploads started by alAbrirCatalogos are
        // never cancelled here.
        subida?.cancel()
        subida = alcance.launch { subirTrasPausa(pendientes) }
    }

    /** Mira las piezas seguidas, como mucho una vez por código cada
     *  diez minutos. Con un código, solo las de ese código. */
    fun alDia(solo: String? = null) {
        val ahora = System.currentTimeMillis()
        Compartir.seguidas(Catalogos.leer()).mapNotNull { it.seguida }
            .filter { solo == null || it.codigo == solo }
            .distinctBy { it.codigo }
            .filter { ahora - (mirado[it.codigo] ?: 0L) >= CADA }
            .forEach { s ->
                mirado[s.codigo] = ahora
                // The time is marked before the lookup runs, so a failed lookup is not retried for
                // ten minutes.
                alcance.launch { mirarSeguida(s) }
            }
    }

    /** Si se vio, lo marca como mirado: alDia no vuelve a ese código
     *  hasta pasados diez minutos. */
    fun contar(codigo: String, visto: Boolean) {
        alcance.launch { avisarSeguir(codigo, visto) }
        // The lookup always runs. Only a seen piece blocks alDia for that code.
        if (visto) mirado[codigo] = System.currentTimeMillis()
    }

    // --- Puente al servidor -----------------------------------------

    /** Guarda la pieza y devuelve su código (el que ya tenía si el
     *  servidor no da otro) y su versión. Lanza FalloCuenta. */
    private suspend fun guardarEn(envio: PorSubir,
                                  codigo: String?, visibilidad: String,
                                  creador: String): Pair<String, Int> {
        val cuenta = cuenta()
            ?: throw FalloCuenta("Para compartir hace falta una cuenta " +
                "(Ajustes → Cuenta).")
        val carteles = try {
            envio.fuente()?.mas(8)?.map { obra ->
                obra.cartel
                    ?: (if (!Tmdb.esLibre) Tmdb.traer(obra.clave)
                            ?.optString("poster_path")?.takeIf { it.isNotEmpty() }
                       else null)
                    ?: (if (ImagenesTvdb.activo)
                            ImagenesTvdb.de(obra.clave, obra.titulo)
                                .let { it.cartelPeque ?: it.cartel }
                        else null)
            }?.let { Compartir.carteles(it) } ?: emptyList()
        } catch (c: CancellationException) {
            // Cancellation must propagate, otherwise a subida cancelled by alGuardar would be
            // caught below as a poster error and keep uploading.
            throw c
        } catch (e: Exception) {
            // Los carteles no deben impedir compartir: se sube sin ellos
            // y queda constancia en el registro.
            Log.w("PlayerStream",
                "Compartir: carteles: ${e.javaClass.simpleName} ${e.message}")
            emptyList()
        }
        val cuerpo = JSONObject()
            .put("tipo", envio.p.tipo)
            .put("visibilidad", visibilidad)
            .put("creador", creador.trim().take(40))
            .put("definicion", Compartir.aJson(envio.def))
            .put("carteles", JSONArray(carteles))
            .put("id_local", envio.p.id)
        // Without a code, the server decides which code the piece gets.
        if (codigo != null) cuerpo.put("codigo", codigo)
        val r = Cuenta.pedirCompartir(cuenta.optString("servidor"),
            "/compartidas/guardar", cuerpo, cuenta.optString("token"))
        // The server's code is uppercased. If it is empty, the previous code is kept, and with
        // neither one this throws.
        val cod = r.optString("codigo").uppercase().ifEmpty { codigo }
            ?: throw FalloCuenta("El servidor no ha dado un código.")
        // optInt gives 0 when the server sends no version.
        return cod to r.optInt("version")
    }

    /** Comparte la pieza con la visibilidad y el creador dados y
     *  devuelve su Compartida nueva. */
    suspend fun compartir(pieza: Compartir.Pieza, visibilidad: String, creador: String): Compartida {
        val previa = pieza.compartida
        val codigo = guardarEn(porSubir(pieza), previa?.codigo, visibilidad, creador).first
        val nueva = Compartida(codigo, visibilidad, creador.trim().take(40),
            previa?.resto ?: LinkedHashMap())
        // The recorded firma is written to Aparato on the main thread, as in every other write
        // here.
        withContext(Dispatchers.Main) {
            ponerCompartida(pieza, nueva, codigo)
        }
        return nueva
    }

    /** Deja de compartir la pieza en el servidor. Sin Compartida no
     *  hace nada; sin cuenta lanza FalloCuenta. */
    suspend fun dejarDeCompartir(pieza: Compartir.Pieza) {
        // A piece that was never shared needs no server call.
        val compartida = pieza.compartida ?: return
        val cuenta = cuenta()
            ?: throw FalloCuenta("Para compartir hace falta una cuenta " +
                "(Ajustes → Cuenta).")
        Cuenta.pedirCompartir(cuenta.optString("servidor"),
            "/compartidas/dejar", JSONObject().put("codigo", compartida.codigo),
            cuenta.optString("token"))
        withContext(Dispatchers.Main) {
            quitarCompartida(pieza, compartida)
        }
    }

    /** Pide al servidor borrar los códigos de la cola. Se quedan en
     *  ella los que fallaron sin respuesta o con un error 5xx. */
    private suspend fun retirarPendientes() {
        val cuenta = cuenta() ?: return
        val cola = Aparato.texto("compartir_retirar", "")
            .split(',').filter { it.isNotBlank() }
        val quedan = cola.filter { codigo ->
            try {
                Cuenta.pedirCompartir(cuenta.optString("servidor"),
                    "/compartidas/borrar", JSONObject().put("codigo", codigo),
                    cuenta.optString("token"))
                // Returning false from the filter removes the code from the queue.
                false                      // retirado: fuera de la cola
            } catch (e: FalloCuenta) {
                // 5xx, or an error with no code, stays queued. Any other status drops the code
                // from the queue.
                e.codigo?.let { it >= 500 } ?: true  // 5xx: reintentar; 4xx: libre
            } catch (e: Exception) {
                true                       // sin conexión: reintentar luego
            }
        }
        // This drops only the codes retired above, keeping any queued meanwhile.
        withContext(Dispatchers.Main) {
            val retirados = cola - quedan.toSet()
            guardarPorRetirar(Aparato.texto("compartir_retirar", "")
                .split(',').filter { it.isNotBlank() && it !in retirados })
        }
    }

    /** Lee una pieza compartida por su código; con versión, pide esa
     *  versión. */
    suspend fun leer(codigo: String, versionEn: Int? = null): Compartir.Leida {
        val r = Cuenta.pedirCompartir(servidor(),
            "/c/$codigo" + if (versionEn != null) "?v=$versionEn" else "")
        // A reply without "ok" counts as success.
        if (!r.optBoolean("ok", true))
            throw FalloCuenta(r.optString("error").ifEmpty { "No hay nada con ese código." }, 404)
        return Compartir.leida(codigo, r)
    }

    /** La huella del aparato: 16 bytes al azar en hexadecimal, creada
     *  una vez y guardada en Aparato. */
    fun huella(): String {
        val guardada = Aparato.texto("compartir_huella", "")
        // A stored value shorter than 16 characters is replaced. A generated one has 32
        // characters.
        if (guardada.length >= 16) return guardada
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // Each byte becomes two hex digits, so 16 bytes give 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
            .also { Aparato.poner("compartir_huella", it) }
    }

    /** Cuándo se miró cada código por última vez. */
    private val mirado = HashMap<String, Long>()
    /** Pausa mínima entre dos miradas del mismo código: diez minutos. */
    private const val CADA = 600_000L
    /**
     * With SupervisorJob, one failed launch does not cancel the other uploads, lookups or
     * retirements in the scope.
     */
    private val alcance = CoroutineScope(Seguro + SupervisorJob() + Dispatchers.IO)
    /** La subida lanzada por el último guardado. */
    private var subida: Job? = null

    /** Sube cada pieza compartida y apunta su firma desde el hilo de la
     *  interfaz. Las que fallan quedan pendientes. */
    private suspend fun subir(pendientes: List<PorSubir>) {
        pendientes.forEach { p ->
            val c = p.p.compartida ?: return@forEach
            try {
                // The firma is recorded under the code the server returned, which may differ from
                // c.codigo.
                val codigo = guardarEn(p, c.codigo, c.visibilidad, c.creador).first
                withContext(Dispatchers.Main) { subirCompartida(codigo, c, p) }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) { /* sin red: se queda pendiente */ }
        }
    }


    /**
     * Passes the pending list to subir as is, even when empty.
     */
    private suspend fun subirAlAbrir(pend: List<CompartirRed.PorSubir>) {
        CompartirRed.subir(pend)
    }

    /**
     * Only retries pending withdrawals; no list is passed, unlike subir.
     */
    private suspend fun retirarAlAbrir() {
        CompartirRed.retirarPendientes()
    }

    /**
     * Only retries pending withdrawals; nothing about the deleted item is passed.
     */
    private suspend fun retirarAlBorrar() {
        CompartirRed.retirarPendientes()
    }

    private suspend fun mirarSeguida(s: Seguida) {
        // The network read stays on the caller's dispatcher; only local updates switch to Main.
        val leida = try {
            CompartirRed.leer(s.codigo, s.version)
        } catch (f: FalloCuenta) {
            // 404: the followed catalog is no longer on the server
            if (f.codigo == 404) withContext(Dispatchers.Main) { alDiaRetirar(s) }
            return
        } catch (e: Exception) {
            // Other errors leave the local copy untouched.
            return
        }
        withContext(Dispatchers.Main) { alDiaAplicar(leida) }
    }

    private fun alDiaAplicar(leida: Compartir.Leida) {
        val obj = Catalogos.leer()
        // Saves only when aplicar returns true, so an unchanged read writes nothing.
        if (Compartir.aplicar(obj, leida)) Catalogos.guardar(obj)
    }

    private fun alDiaRetirar(seguida: Seguida) {
        val obj = Catalogos.leer()
        // Writes back only when retirar reports a change for this code.
        if (Compartir.retirar(obj, seguida.codigo)) Catalogos.guardar(obj)
    }

    private suspend fun subirTrasPausa(cambiadas: List<CompartirRed.PorSubir>) {
        // Waits 1500 ms before uploading the changed entries.
        delay(1500)
        CompartirRed.subir(cambiadas)
    }

    private fun ponerCompartida(p: Compartir.Pieza, nueva: Compartida, codigo: String) {
        p.compartida = nueva
        // The signature is taken after assigning nueva, so it reflects the new share.
        CompartirRed.apuntarSubida(codigo, Compartir.firma(p))
    }

    private suspend fun avisarSeguir(codigo: String, sigue: Boolean) {
        try {
            val servidor = CompartirRed.servidor()
            // With codigo "abc": /c/abc/seguir when sigue, else /c/abc/dejar.
            val p = "/c/$codigo/${if (sigue) "seguir" else "dejar"}"
            Cuenta.pedirCompartir(servidor, p, JSONObject().put("huella", CompartirRed.huella()))
        } catch (e: Exception) {
            return
        }
    }

    private fun quitarCompartida(p: Compartir.Pieza, comp: Compartida) {
        p.compartida = null
        // Records the old code with a null signature once the share is cleared.
        CompartirRed.apuntarSubida(comp.codigo, null)
    }

    private fun guardarPorRetirar(quedan: List<String>) {
        // No codes stores null; ["a","b"] stores "a,b".
        Aparato.poner("compartir_retirar", quedan.joinToString(",").ifEmpty { null })
    }

    /**
     * Apunta la subida de [comp]. Si el código asignado ([nuevo]) no es el que ya
     * tenía, lo guarda en la pieza compartida correspondiente a [x] y apunta la
     * subida con el código nuevo.
     */
    private suspend fun subirCompartida(
        nuevo: String,
        comp: Compartida,
        x: CompartirRed.PorSubir,
    ) {
        if (nuevo != comp.codigo) {
            // Clears the old code's upload first. If no piece matches tipo and id, nothing else is
            // recorded or saved.
            CompartirRed.apuntarSubida(comp.codigo, null)
            val catalogos = Catalogos.leer()
            Compartir.compartidas(catalogos)
                .firstOrNull { it.tipo == x.p.tipo && it.id == x.p.id }
                ?.let { p ->
                    p.compartida = Compartida(nuevo, comp.visibilidad, comp.creador, comp.resto)
                    // Signed after the new code is set, rather than reusing x.firma.
                    CompartirRed.apuntarSubida(nuevo, Compartir.firma(p))
                    Catalogos.guardar(catalogos)
                }
        } else {
            CompartirRed.apuntarSubida(comp.codigo, x.firma)
        }
    }
}
