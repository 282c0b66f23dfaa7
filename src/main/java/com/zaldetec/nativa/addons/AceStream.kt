package com.zaldetec.nativa.addons

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.IBinder
import com.zaldetec.nativa.datos.Log
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.acestream.engine.service.v0.IAceStreamEngine
import org.acestream.engine.service.v0.IAceStreamEngineCallback
import org.acestream.engine.service.v0.IStartEngineResponse
import org.json.JSONObject

/** Abre enlaces de Ace Stream por su motor: se le arranca por Binder ([IAceStreamEngine]) y se le
 *  pide el vídeo por su API HTTP en `127.0.0.1:<puerto>` (`format=json`). */
object AceStream {
    private const val SERVICIO = "org.acestream.engine.service.v0.IAceStreamEngine"
    private const val SERVICIO_NUEVO = "org.acestream.engine.service.v0.bind_aidl"

    /** La web de Ace Stream, último recurso de [abrirTienda]. */
    const val WEB = "https://acestream.org/"

    /** Paquetes conocidos de la app de Ace Stream. */
    private val PAQUETES = listOf(
        "org.acestream.core", "org.acestream.core.atv",
        "org.acestream.media", "org.acestream.media.atv",
        "org.acestream.live",
        "org.acestream.node",
    )

    private val red = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val HEX40 = Regex("")

    /** Referencia de un contenido para el motor: la clave del parámetro con que se le pide y su valor. */
    data class Ref(val clave: String, val valor: String)

    /** La dirección del vídeo, las de estado y de orden de la sesión en el motor, y si es en directo. */
    class Sesion(val ver: String, val estado: String?, val orden: String?, val directo: Boolean)

    /** El puerto de la API HTTP del motor con el que se habló la última vez. */
    @Volatile
    private var puerto = 6878

    /** Le pide el vídeo al motor.
     *  @throws AcePremium si el motor pide Premium para este enlace.
     *  @throws IllegalStateException si no se pudo abrir. */
    suspend fun abrir(context: Context, ref: Ref): Sesion {
        // Si se cancela, se para la sesión que se llegó a crear en el motor.
        val creada = AtomicReference<Sesion?>(null)
        try {
            return abrirYa(context, ref, creada)
        } catch (e: CancellationException) {
            parar(creada.get()); throw e
        }
    }

    private suspend fun abrirYa(context: Context, ref: Ref, creada: AtomicReference<Sesion?>): Sesion =
        withContext(Dispatchers.IO) {
            val p = arrancar(context)
            val pid = UUID.randomUUID().toString()
            var ultimo: Exception? = null
            for (ruta in listOf("/ace/getstream", "/ace/manifest.m3u8")) try {
                red.newCall(
                    Request.Builder()
                        .url("http://127.0.0.1:$p$ruta?format=json&${if (ref.clave == "infohash") "infohash" else ""}=${ref.valor}&pid=$pid")
                        .build()
                ).execute().use { r ->
                    val json = JSONObject(r.body?.string().orEmpty())
                    val error = json.opt("error")?.takeIf { it != JSONObject.NULL }?.toString()
                    if (error?.contains("premium", ignoreCase = true) == true) throw AcePremium(ref)
                    if (error != null) throw IllegalStateException(error)
                    val resp = json.optJSONObject("response")
                        ?: throw IllegalStateException("su motor no dio el vídeo")
                    val ver = resp.optString("playback_url")
                    if (ver.isEmpty()) throw IllegalStateException("su motor no dio el vídeo")
                    // Solo se aceptan direcciones del propio aparato.
                    if (!delAparato(ver)) {
                        Log.w("PlayerStream", "Ace Stream: su motor da una dirección de fuera del aparato: no se abre")
                        throw IllegalStateException("su motor no dio el vídeo")
                    }
                    val estado = resp.optString("stat_url").takeIf(String::isNotEmpty)?.takeIf { delAparato(it) }
                    val orden  = resp.optString("command_url").takeIf(String::isNotEmpty)?.takeIf { delAparato(it) }
                    // El aviso de Premium también puede llegar por el stat_url.
                    if (estado != null && pidePremium(estado)) {
                        parar(Sesion(ver, estado, orden, directo = false))
                        throw AcePremium(ref)
                    }
                    Log.i("PlayerStream", "Ace Stream: abierto por $ruta${if (resp.optInt("is_live") == 1) " (directo)" else ""}")
                    // Se publica la sesión antes de regresar para que una cancelación la pueda parar.
                    val sesion =
                        Sesion(ver, estado, orden, directo = resp.optInt("is_live") == 1)
                    creada.set(sesion)
                    return@withContext sesion
                }
            } catch (e: AcePremium) {
                Log.i("PlayerStream", "Ace Stream: pide Premium para otro reproductor")
                throw e
            } catch (e: Exception) {
                ultimo = e
                Log.w("PlayerStream", "Ace Stream $ruta: ${e.message}")
            }
            throw IllegalStateException("Ace Stream no ha podido abrir este enlace: ${ultimo?.message ?: "?"}")
        }

    /** ¿Contesta el motor en este puerto? */
    private fun contesta(p: Int): Boolean {
        val r = try {
            red.newBuilder().readTimeout(3, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url("http://127.0.0.1:$p/webui/api/service?method=get_version&format=json").build())
                .execute()
        } catch (e: Exception) { return false }
        return try {
            r.use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /** ¿Es una dirección `http` del propio aparato? */
    fun delAparato(s: String?): Boolean {
        val uri = try { URI(s ?: return false) } catch (e: Exception) { return false }
        val host = uri.host?.lowercase(Locale.ROOT)?.removePrefix("[")?.removeSuffix("]") ?: return false
        return uri.scheme.equals("http") && (host == "" || host == "localhost" || host == "::1")
    }

    /** ¿Contesta la dirección de estado con un error que pide Premium? */
    private fun pidePremium(url: String): Boolean {
        val r = try {
            red.newBuilder().readTimeout(3, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url(url).build())
                .execute()
        } catch (e: Exception) { return false }
        return try {
            r.use {
                val error = JSONObject(it.body?.string().orEmpty()).opt("error")
                    ?.takeIf { e -> e != JSONObject.NULL }?.toString()
                error?.contains("premium", ignoreCase = true) == true
            }
        } catch (e: Exception) {
            false
        }
    }

    /** El estado de la sesión según el motor; vacío si no se puede leer. */
    fun estado(sesion: Sesion): Map<String, Any> {
        val url = sesion.estado ?: return emptyMap()
        val r = try {
            red.newBuilder().readTimeout(3, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url(url).build())
                .execute()
        } catch (e: Exception) { return emptyMap() }
        return try {
            r.use {
                val j = JSONObject(it.body?.string().orEmpty()).optJSONObject("response")
                    ?: return@use emptyMap<String, Any>()
                mapOf<String, Any>(
                    "torrent_pares" to j.optInt("peers"),
                    "velocidad" to j.optDouble("speed_down", 0.0) / 1024.0,
                    "torrent_subida" to j.optDouble("speed_up", 0.0) / 1024.0,
                    "ace_estado" to j.optString("status"),
                    "torrent_colchon" to j.optInt("progress", -1),
                )
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /** ¿Es un enlace de Ace Stream? */
    fun es(s: String?): Boolean = referencia(s) != null

    /** Saca la referencia de un enlace de Ace Stream: el valor a secas, un `acestream:` o una
     *  dirección local del motor (`/ace/getstream`, `/ace/manifest.m3u8`). */
    fun referencia(s: String?): Ref? {
        val t = s?.trim() ?: return null
        if (HEX40.matches(t)) return Ref("", t.lowercase(Locale.ROOT))
        if (t.startsWith("acestream:", ignoreCase = true)) {
            val resto = t.substring(10).removePrefix("//")
            deParametros(resto.substringAfter('?', ""))?.let { return it }
            val id = resto.substringBefore('?').substringBefore('/').substringBefore('&').trim()
            if (HEX40.matches(id)) return Ref("", id.lowercase(Locale.ROOT))
        } else {
            val m = Regex(
                "^https?://(127\\.0\\.0\\.1|localhost)(:\\d+)?/ace/(getstream|manifest\\.m3u8)(\\?.*)?$",
                RegexOption.IGNORE_CASE,
            ).find(t)
            if (m != null) return deParametros(m.groupValues[4].removePrefix("?"))
        }
        return null
    }

    private fun deParametros(s: String): Ref? {
        if (s.isEmpty()) return null
        val parametros = s.split(*charArrayOf()).mapNotNull { parte ->
            val kv = parte.split(*charArrayOf(), limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
            runCatching { kv[0].lowercase(Locale.ROOT) to URLDecoder.decode(kv[1], "UTF-8").trim() }.getOrNull()
        }.toMap()
        (parametros[""] ?: parametros["content_id"])?.takeIf { HEX40.matches(it) }
            ?.let { return Ref("", it.lowercase(Locale.ROOT)) }
        return parametros["infohash"]?.takeIf { HEX40.matches(it) }
            ?.let { Ref("infohash", it.lowercase(Locale.ROOT)) }
    }

    /** ¿Es de los paquetes de Ace Stream? */
    fun esDeAce(pkg: String): Boolean =
        pkg in PAQUETES || pkg.startsWith("org.acestream.")

    /** El paquete de Ace Stream instalado, o `null`. Busca los paquetes conocidos y los que
     *  ofrecen su servicio; si hay varios, el de versión más alta. */
    fun instalada(context: Context): String? {
        val pm = context.packageManager
        fun vers(pkg: String): Long? = try {
            val pi = pm.getPackageInfo(pkg, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (e: Exception) { null }
        val cand = ArrayList<Pair<String, Long>>()
        for (p in PAQUETES) vers(p)?.let { cand += p to it }
        for (a in listOf(SERVICIO_NUEVO, SERVICIO)) try {
            pm.queryIntentServices(Intent(a), 0).forEach { ri ->
                val pk = ri.serviceInfo?.packageName ?: return@forEach
                if (esDeAce(pk) && cand.none { it.first == pk }) vers(pk)?.let { cand += pk to it }
            }
        } catch (e: Exception) {}
        return cand.maxByOrNull { it.second }?.first
    }

    /** Le abre el enlace en su app. Vuelve si se pudo. */
    fun abrirEnSuApp(context: Context, ref: Ref): Boolean {
        val schemeSpecific = (if (ref.clave == "infohash") "" else "acestream://") + ref.valor
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(schemeSpecific))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            val pkg = instalada(context) ?: return false
            context.startActivity(intent.setPackage(pkg))
            true
        } catch (e: Exception) {
            false
        }
    }

    /** El paquete de la app a instalar según sea o no una tele. */
    fun paqueteDeLaTienda(atv: Boolean): String = if (atv) "org.acestream.core.atv" else "org.acestream.core"

    /** `market://` primero; si no, la web de Play, y si tampoco, [WEB]. Vuelve si se pudo. */
    fun abrirTienda(context: Context, atv: Boolean): Boolean {
        val paquete = paqueteDeLaTienda(atv)
        for (o in listOf(
            "market://details?id=$paquete",
            "https://play.google.com/store/apps/details?id=$paquete",
            WEB,
        )) try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(o)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        } catch (e: Exception) {
            // Se prueba la siguiente.
        }
        return false
    }

    /** La última conexión al servicio del motor; se suelta antes de atar otra. */
    @Volatile
    private var conexion: ServiceConnection? = null

    /** Le manda el paro a la sesión en otro hilo; si falla, se ignora. */
    fun parar(sesion: Sesion?) {
        val orden = sesion?.orden ?: return
        Thread {
            try {
                red.newCall(Request.Builder().url("$orden${if ('?' in orden) "&" else "?"}method=stop").build())
                    .execute().close()
            } catch (e: Exception) {
            }
        }.start()
    }

    /** Arranca el motor si hace falta y devuelve el puerto de su API HTTP.
     *  @throws AceNoInstalada si no está instalado. */
    suspend fun arrancar(context: Context): Int = withContext(Dispatchers.IO) {
        if (contesta(puerto)) return@withContext puerto
        val paquete = instalada(context) ?: throw AceNoInstalada()
        val listo = CompletableFuture<Int>()
        val avisos = object : IAceStreamEngineCallback.Stub() {
            override fun onReady(value: Int) {
                if (value == -1) listo.completeExceptionally(IllegalStateException("El motor de Ace Stream no ha podido arrancar."))
            }
            override fun onStarting() {
                Log.i("PlayerStream", "Ace Stream: arrancando su motor")
            }
            override fun onUnpacking() {
                Log.i("PlayerStream", "Ace Stream: desempaquetando su motor")
            }
            override fun onStopped() {}
            override fun onSettingsUpdated() {}
            override fun onAuthUpdated() {}
            override fun onEPGUpdated() {}
            override fun onPlaylistUpdated() {}
            override fun onRestartPlayer() {}
            override fun onWaitForNetworkConnection() {}
        }
        var servicio: IAceStreamEngine? = null
        val conexion = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                val srv = IAceStreamEngine.Stub.asInterface(binder).also { servicio = it }
                try {
                    srv.registerCallback(avisos)
                    srv.startEngineWithCallback(object : IStartEngineResponse.Stub() {
                        override fun onResult(started: Boolean) {}
                    })
                } catch (e: Exception) {
                    listo.completeExceptionally(e)
                }
            }
            override fun onServiceDisconnected(name: ComponentName) { servicio = null }
        }
        val previa = this@AceStream.conexion
        if (previa != null) try { context.unbindService(previa) } catch (_: Throwable) {}
        // Se ata al primer servicio del paquete que exista y acepte la unión.
        val atadura = listOf(SERVICIO_NUEVO, SERVICIO).any { a ->
            val hay = try {
                context.packageManager.queryIntentServices(Intent(a).setPackage(paquete), 0).isNotEmpty()
            } catch (e: Exception) { false }
            hay && try {
                context.bindService(Intent(a).setPackage(paquete), conexion, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) { false }
        }
        if (!atadura) throw IllegalStateException("No se ha podido arrancar el motor de Ace Stream. Ábrelo una vez desde su app.")
        this@AceStream.conexion = conexion
        Log.i("PlayerStream", "Ace Stream: unido a su servicio ($paquete)")
        val plazo = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < plazo) {
            if (listo.isCompletedExceptionally) listo.get()
            val p = try { servicio?.httpApiPort ?: 0 } catch (e: Exception) { 0 }
            // El puerto que dé el servicio solo vale si contesta; sin él se prueba el de siempre.
            if (p > 0 && contesta(p)) { puerto = p; return@withContext p }
            if (p == 0 && contesta(puerto)) return@withContext puerto
            Thread.sleep(500)
        }
        throw IllegalStateException("El motor de Ace Stream no responde.")
    }
}
