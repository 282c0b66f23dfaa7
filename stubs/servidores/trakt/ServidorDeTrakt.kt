// Stand-in for Trakt's API (api.trakt.tv), which datos/Seguimiento.kt calls for the Trakt connection: the device code
// and its token once approved (the approval is the page the app shows, /activate/<code>), the user's settings, the
// scrobbles (start, pause, stop), the sync of watched marks, paused playbacks and the watchlist, the user's lists
// (none) and the revoke. Called paths only; the user and the first marks come from trakt.json beside this file, and
// the marks then live in memory. Films only: the code's keys of episodes are a hidden literal and never reach here.
package servidores.trakt

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant

/** Un código de dispositivo: el que escribe el usuario y si ya lo aprobó. */
private class CodigoDeAparato(val deUsuario: String, val hasta: Long) {
    var aprobado = false
    var usado = false
}

class ServidorDeTrakt(datos: File) {
    private val usuario: String
    /** Lo visto (tmdb → cuándo), lo dejado a medias (tmdb → progreso, cuándo) y la watchlist («movie/tmdb» o «show/tmdb» → cuándo). */
    private val vistas = LinkedHashMap<Long, String>()
    private val pausas = LinkedHashMap<Long, Pair<Double, String>>()
    private val porVer = LinkedHashMap<String, String>()
    private var ultimoCambio = Instant.now().toString()
    private val codigos = HashMap<String, CodigoDeAparato>()
    private val sesiones = HashSet<String>()
    private val azar = SecureRandom()

    init {
        val json = JSONObject(datos.readText())
        usuario = json.getString("usuario")
        val leidas = json.getJSONArray("vistas")
        for (i in 0 until leidas.length()) leidas.getJSONObject(i).let { vistas[it.getLong("tmdb")] = it.getString("cuando") }
    }

    /** Escucha en 127.0.0.1:[puerto] (0: uno libre); un hilo atiende las peticiones de una en una. */
    fun arrancar(puerto: Int = 0): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0).apply {
        createContext("/") { contestar(it) }
        start()
    }

    private fun contestar(ex: HttpExchange) {
        val ruta = ex.requestURI.path
        val cuerpo = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }) else JSONObject()
        val conSesion = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") in sesiones
        val (codigo, respuesta) = when {
            ruta == "/oauth/device/code" -> 200 to pedirCodigo("http://${ex.requestHeaders.getFirst("Host")}/activate")
            ruta == "/oauth/device/token" -> darSesion(cuerpo.optString("code"))
            ruta.startsWith("/activate/") -> aprobar(ruta.substringAfter("/activate/"))
            ruta == "/oauth/revoke" -> { sesiones.remove(cuerpo.optString("token")); 200 to JSONObject() }
            !conSesion -> 401 to JSONObject().put("error", "invalid_token")
            ruta == "/users/settings" -> 200 to JSONObject().put("user", JSONObject().put("username", usuario).put("name", usuario))
            ruta == "/sync/last_activities" -> 200 to JSONObject().put("all", ultimoCambio)
            ruta == "/sync/watched/movies" -> 200 to JSONArray(vistas.map { (tmdb, cuando) ->
                JSONObject().put("plays", 1).put("last_watched_at", cuando).put("movie", pelicula(tmdb)) })
            ruta == "/sync/playback" -> 200 to JSONArray(pausas.map { (tmdb, pausa) ->
                JSONObject().put("type", "movie").put("progress", pausa.first).put("paused_at", pausa.second).put("movie", pelicula(tmdb)) })
            ruta.startsWith("/sync/watchlist/") && ex.requestMethod == "GET" -> 200 to watchlist(ruta.split('/')[3].removeSuffix("s"))
            ruta == "/sync/watched/shows" || ruta == "/users/me/lists" || ruta == "/users/likes/lists" -> 200 to JSONArray()
            ruta == "/sync/history" -> 201 to cambiarVistas(cuerpo, true)
            ruta == "/sync/history/remove" -> 200 to cambiarVistas(cuerpo, false)
            ruta == "/sync/watchlist" -> 201 to cambiarWatchlist(cuerpo, true)
            ruta == "/sync/watchlist/remove" -> 200 to cambiarWatchlist(cuerpo, false)
            ruta.startsWith("/scrobble/") -> scrobble(ruta.substringAfter("/scrobble/"), cuerpo)
            else -> 404 to JSONObject().put("error", "not_found")
        }
        println("trakt: ${ex.requestMethod} ${ex.requestURI} -> $codigo")
        val bytes = respuesta.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun pelicula(tmdb: Long) = JSONObject().put("ids", JSONObject().put("tmdb", tmdb))

    private fun cambio() { ultimoCambio = Instant.now().toString() }

    private fun azar(letras: String, cuantas: Int) = String(CharArray(cuantas) { letras[azar.nextInt(letras.length)] })

    /** Un código de dispositivo que vale diez minutos; se aprueba abriendo [verificacion]/<código>. */
    private fun pedirCodigo(verificacion: String): JSONObject {
        val dispositivo = azar("0123456789abcdef", 40)
        val deUsuario = azar("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 8)
        codigos[dispositivo] = CodigoDeAparato(deUsuario, System.currentTimeMillis() + 600_000L)
        println("trakt: código $deUsuario (se aprueba abriendo $verificacion/$deUsuario)")
        return JSONObject().put("device_code", dispositivo).put("user_code", deUsuario)
            .put("verification_url", verificacion).put("expires_in", 600).put("interval", 5)
    }

    private fun aprobar(deUsuario: String): Pair<Int, JSONObject> {
        val codigo = codigos.values.firstOrNull { it.deUsuario == deUsuario.uppercase() && it.hasta > System.currentTimeMillis() }
            ?: return 404 to JSONObject().put("error", "not_found")
        codigo.aprobado = true
        return 200 to JSONObject().put("aprobado", deUsuario).put("usuario", usuario)
    }

    /** Lo que contesta Trakt al canjear el código: 400 aún sin aprobar, 404, 409 ya usado, 410 caducado; aprobado, la sesión. */
    private fun darSesion(dispositivo: String): Pair<Int, JSONObject> {
        val codigo = codigos[dispositivo] ?: return 404 to JSONObject()
        return when {
            codigo.usado -> 409 to JSONObject()
            codigo.hasta < System.currentTimeMillis() -> 410 to JSONObject()
            !codigo.aprobado -> 400 to JSONObject().put("error", "authorization_pending")
            else -> {
                codigo.usado = true
                val sesion = azar("0123456789abcdef", 64).also { sesiones += it }
                200 to JSONObject().put("access_token", sesion).put("token_type", "bearer").put("expires_in", 7_776_000)
                    .put("scope", "public").put("created_at", System.currentTimeMillis() / 1000)
            }
        }
    }

    /** La watchlist de un tipo («movie» o «show»), lo último puesto primero. */
    private fun watchlist(tipo: String) = JSONArray(porVer.entries.reversed().filter { it.key.startsWith("$tipo/") }.map { (clave, cuando) ->
        JSONObject().put("type", tipo).put("listed_at", cuando)
            .put(tipo, JSONObject().put("ids", JSONObject().put("tmdb", clave.substringAfter('/').toLong())))
    })

    /** Los tmdb de [cuerpo][grupo], con el cuándo de cada uno si lo trae. */
    private fun tmdbs(cuerpo: JSONObject, grupo: String): List<Pair<Long, String?>> {
        val lista = cuerpo.optJSONArray(grupo) ?: return emptyList()
        return (0 until lista.length()).mapNotNull { i ->
            val item = lista.getJSONObject(i)
            item.optJSONObject("ids")?.optLong("tmdb")?.takeIf { it > 0 }?.let { it to item.optString("watched_at").ifEmpty { null } }
        }
    }

    private fun cambiarVistas(cuerpo: JSONObject, poner: Boolean): JSONObject {
        val peliculas = tmdbs(cuerpo, "movies")
        for ((tmdb, cuando) in peliculas) if (poner) vistas[tmdb] = cuando ?: Instant.now().toString() else vistas.remove(tmdb)
        cambio()
        return JSONObject().put(if (poner) "added" else "deleted", JSONObject().put("movies", peliculas.size).put("episodes", 0))
    }

    private fun cambiarWatchlist(cuerpo: JSONObject, poner: Boolean): JSONObject {
        val claves = tmdbs(cuerpo, "movies").map { "movie/${it.first}" } + tmdbs(cuerpo, "shows").map { "show/${it.first}" }
        for (clave in claves) if (poner) porVer[clave] = Instant.now().toString() else porVer.remove(clave)
        cambio()
        return JSONObject().put(if (poner) "added" else "deleted", JSONObject().put("movies", claves.count { it.startsWith("movie/") })
            .put("shows", claves.count { it.startsWith("show/") }))
    }

    /** start: se está viendo; pause: queda a medias; stop: desde el 80 %, vista; antes, a medias. */
    private fun scrobble(accion: String, cuerpo: JSONObject): Pair<Int, JSONObject> {
        val tmdb = cuerpo.optJSONObject("movie")?.optJSONObject("ids")?.optLong("tmdb")?.takeIf { it > 0 }
            ?: return 404 to JSONObject().put("error", "not_found")
        val progreso = cuerpo.optDouble("progress", 0.0)
        val ahora = Instant.now().toString()
        val vista = accion == "stop" && progreso >= 80.0
        when {
            vista -> { vistas[tmdb] = ahora; pausas.remove(tmdb) }
            accion == "pause" || accion == "stop" -> pausas[tmdb] = progreso to ahora
        }
        cambio()
        println("trakt: scrobble $accion de la película $tmdb al ${"%.1f".format(progreso)} %${if (vista) ": vista" else ""}")
        return 201 to JSONObject().put("action", if (vista) "scrobble" else accion).put("progress", progreso).put("movie", pelicula(tmdb))
    }

    companion object {
        /** `ServidorDeTrakt [trakt.json] [puerto]`: sirve hasta que se para el proceso. */
        @JvmStatic fun main(args: Array<String>) {
            val servidor = ServidorDeTrakt(File(args.getOrElse(0) { "stubs/servidores/trakt/trakt.json" }))
                .arrancar(args.getOrNull(1)?.toInt() ?: 0)
            println("Trakt: http://127.0.0.1:${servidor.address.port}")
        }
    }
}
