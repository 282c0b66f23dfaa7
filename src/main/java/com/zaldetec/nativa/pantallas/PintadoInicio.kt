package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Seguro
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/* pintado del inicio en frío y sin red: el último "seguir viendo" (Empezado) y las portadas de cada fila con su etag,
   guardados en disco para poder pintarlos al arrancar.
   Un fichero por perfil (inicio_pintado_<perfil>.json); los campos que aún no hay se omiten. */
object PintadoInicio {
    /**
     * Raising this makes cargar ignore every file written with the old value.
     */
    private const val VERSION = 1
    @Volatile private var carpeta: File? = null
    /**
     * With SupervisorJob, one failed write does not cancel the pending writes of other profiles.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO + Seguro)
    // escrituras programadas y aún sin hacer, una por perfil
    private val pendientes = HashMap<String, Job>()

    private fun fichero(perfil: String): File? {
        val lugar = carpeta ?: return null
        // Only letters and digits reach the file name, so profiles "a-b" and "ab" share one file.
        val seco = buildString { for (ch in perfil) if (ch.isLetterOrDigit()) append(ch) }
        return File(lugar, "inicio_pintado_$seco.json")
    }

    // coalescing por perfil: cada apuntar cancela la escritura pendiente y programa otra a los 2s, que lee el estado
    // vivo en ese momento; varios apuntar seguidos acaban en una sola escritura.
    fun apuntar(perfil: String) {
        // sin carpeta aún (iniciar no corrió): no se persiste
        if (carpeta == null) return
        // Locked because jobs on the IO pool remove their own entries concurrently with callers.
        synchronized(pendientes) {
            pendientes[perfil]?.cancel()
            pendientes[perfil] = alcance.launch {
                delay(2_000)
                // The job drops its own entry before writing, so an apuntar that arrives during
                // the write schedules a new job instead of cancelling this one.
                synchronized(pendientes) {
                    if (pendientes[perfil] !== coroutineContext[Job]) return@launch
                    pendientes.remove(perfil)
                }
                escribir(perfil)
            }
        }
    }

    fun iniciar(carpeta: File) { this.carpeta = carpeta }

    private fun escribir(perfil: String) {
        val destino = fichero(perfil) ?: return
        // Parts absent from memory are left out of the JSON, not written as null.
        val json = aJson(SeguirViendo.ultimaDe(perfil), Portadas.ultimaDe[perfil]) // lee el estado vivo al escribir
        try {
            // atómico: se escribe a un .tmp al lado y se renombra; si el proceso muere antes del rename queda el
            // fichero viejo entero, nunca uno a medias.
            val unico = File(destino.parentFile, destino.name + ".tmp")
            unico.writeText(json.toString())
            // If the second rename also fails, the .tmp stays and the old destination is gone.
            if (!unico.renameTo(destino)) {             // si el rename falla: borrar el destino y reintentar
                destino.delete(); unico.renameTo(destino)
            }
        } catch (_: Exception) { /* se vuelve a escribir en el próximo apuntar */ }
    }

    fun cargar(perfil: String) {
        // ya hay caché en RAM -> NO disco
        if (SeguirViendo.ultimaDe(perfil) != null &&
            Portadas.ultimaDe.containsKey(perfil)) return
        val origen = fichero(perfil) ?: return
        val raiz = try {
            if (!origen.exists()) return
            JSONObject(origen.readText())
        } catch (_: Exception) { return }         // fichero roto -> cold start
        // A file without "v" reads as 0 here, so it is ignored like any other version.
        if (raiz.optInt("v") != VERSION) return   // otra versión de formato -> cold start
        // One malformed entry discards the whole file, not just that row.
        val (seguir, portadas) = try { deJson(raiz) } catch (_: Exception) { return }
        if (seguir != null) SeguirViendo.ponerUltima(perfil, seguir)
        if (portadas != null) Portadas.ultimaDe.putIfAbsent(perfil, portadas)   // no pisa lo que ya haya en memoria
    }

    fun olvidar(perfil: String) {   // cancela la escritura pendiente y borra el fichero del perfil
        synchronized(pendientes) { pendientes.remove(perfil)?.cancel() }
        try { fichero(perfil)?.delete() } catch (_: Exception) { }
    }

    // ───── serialización JSON a mano ─────
    internal fun aJson(seguir: List<Empezado>?, portadas: List<Pair<Obra, String>>?): JSONObject {
        val raiz = JSONObject().put("v", VERSION)
        if (seguir != null) raiz.put("seguir", JSONArray().also { arr -> seguir.forEach { arr.put(empezadoJson(it)) } })
        if (portadas != null) raiz.put("portada", JSONArray().also { arr ->
            portadas.forEach { (obra, et) -> arr.put(JSONObject().put("o", obraJson(obra)).put("et", et)) } })
        return raiz
    }

    internal fun deJson(raiz: JSONObject): Pair<List<Empezado>?, List<Pair<Obra, String>>?> {
        val seguir = raiz.optJSONArray("seguir")?.let { arr ->
            (0 until arr.length()).map { i -> empezadoDe(arr.getJSONObject(i)) } }
        val portadas = raiz.optJSONArray("portada")?.let { arr ->
            (0 until arr.length()).map { i ->
                val pareja = arr.getJSONObject(i)
                // A cover saved without "et" comes back with an empty etag.
                obraDe(pareja.getJSONObject("o")) to pareja.optString("et") } }
        return seguir to portadas
    }

    private fun empezadoJson(e: Empezado): JSONObject {
        val q = e.q
        val encuesta = JSONObject().put("tipo", q.tipo).put("tmdb", q.tmdb).put("titulo", q.titulo)
        q.temporada?.let { encuesta.put("t", it) }
        q.episodio?.let { encuesta.put("e", it) }
        q.idiomaOriginal?.let { encuesta.put("orig", it) }
        // Stored as a two-element array, temporada first and episodio second.
        q.deOtraNumeracion?.let { (temporada, episodio) -> encuesta.put("otra", JSONArray().put(temporada).put(episodio)) }
        val viñeta = JSONObject().put("q", encuesta).put("o", obraJson(e.obra))
            .put("abajo", e.abajo).put("clave", e.clave)
        // The Float is stored as a double and narrowed back when read.
        e.avance?.let { viñeta.put("avance", it.toDouble()) }
        return viñeta
    }

    private fun empezadoDe(j: JSONObject): Empezado {
        val jq = j.getJSONObject("q")
        val qv = QueVer(
            tipo = jq.getString("tipo"), tmdb = jq.getString("tmdb"), titulo = jq.optString("titulo"),
            temporada = if (jq.has("t")) jq.getInt("t") else null,
            episodio = if (jq.has("e")) jq.getInt("e") else null,
            idiomaOriginal = if (jq.has("orig")) jq.getString("orig") else null,
            deOtraNumeracion = jq.optJSONArray("otra")?.let { it.getString(0) to it.getString(1) },
        )
        return Empezado(
            qv, obraDe(j.getJSONObject("o")),
            j.optString("abajo"),
            if (j.has("avance")) j.getDouble("avance").toFloat() else null,
            j.getString("clave"),
        )
    }

    private fun obraJson(o: Obra) = JSONObject()
        .put("tipo", o.tipo).put("id", o.tmdb).put("title", o.titulo)
        .put("poster_path", o.cartel ?: "").put("backdrop_path", o.fondo ?: "")
        .put("release_date", o.fecha).put("vote_average", o.nota).put("vote_count", o.votos)
        .put("popularity", o.popularidad).put("overview", o.sinopsis)
        .put("genre_ids", JSONArray(o.generoIds)).put("original_language", o.idioma)

    private fun obraDe(j: JSONObject): Obra =
        Obra.de(j, j.getString("tipo")).copy(tmdb = j.getString("id"))
}
