package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Aparato
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.pantallas.Mdns
import com.zaldetec.nativa.telegram.Telegram

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.Normalizer
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Cliente de los Player Stream Server: cada acceso (guardado en "dropbox_accesos") es un addon
 * en `<servidor>/a/<acceso>/manifest.json`. Las llamadas van firmadas con la clave Ed25519 del
 * acceso y por TLS fijado a la huella del certificado del servidor.
 */
object Servidor {

    /** Tipo de los cuerpos JSON. */
    val JSON_TIPO: MediaType = "application/json; charset=utf-8".toMediaType()

    /** Lo que el servidor contesta: código, cuerpo y ETag. */
    class Crudo(val codigo: Int, val bytes: ByteArray, val etag: String?)

    /** Socket TLS fijado a una huella, con su gestor y su verificador de nombres. */
    class Tls(val fabrica: SSLSocketFactory, val gestor: X509TrustManager, val nombres: HostnameVerifier)

    /** Un vídeo del servidor listo para verse: por dirección o por partes de Telegram. */
    class Visto(
        val url: String,
        val cabeceras: Map<String, String>?,
        val acceso: String,
        val sesion: String,
        val partes: List<MotorNativo.ParteTg>?,
        val nombre: String,
    ) {
        /** El TLS fijado con que se abre [url]; null si va por Telegram. */
        val tls: Tls? get() = if (url.isEmpty()) null else huellaDeAcceso(acceso)?.let { tls(it) }
    }

    /**
     * Gestor de confianza que solo acepta el certificado de [huella] (con huella vacía, cualquiera)
     * y se queda con el que vio.
     */
    class Fijado(private val huella: String) : X509TrustManager {
        @Volatile var visto: X509Certificate? = null

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            throw CertificateException("sin clientes")

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val cert = chain?.firstOrNull() ?: throw CertificateException("sin certificado")
            visto = cert
            if (huella.isNotEmpty() && huellaDe(cert.encoded) != huella)
                throw CertificateException("el certificado no es el del acceso")
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** APIs de Telegram de los grupos que da cada acceso, por acceso. */
    val apis = ConcurrentHashMap<String, Pair<Int, String>>()

    /** Claves que se están comprobando ahora en los servidores. */
    val mirando: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Lo que dijo cada acceso al comprobar una clave: `acceso|clave` → la tiene. */
    private val comprobadas = ConcurrentHashMap<String, Boolean>()

    private val clientes = ConcurrentHashMap<String, OkHttpClient>()

    private val DIRECCION = Regex("""^https?://[^/]+/a/([^/?#]+)/manifest\.json$""", RegexOption.IGNORE_CASE)

    /* ===================== ACCESOS ===================== */

    /** Los accesos instalados: id → servidor, certificado, nombre, nombre_addon, privada, tipo. */
    fun accesos(): Map<String, Map<String, String>> =
        (Comunes.get("dropbox_accesos") as? Map<*, *>)?.mapNotNull { (k, v) ->
            (v as? Map<*, *>)?.let { m -> k.toString() to m.entries.associate { it.key.toString() to (it.value?.toString() ?: "") } }
        }?.toMap() ?: emptyMap()

    /** Los datos del acceso [a]; falla si ya no está. */
    fun acceso(a: String): Map<String, String> =
        accesos()[a] ?: throw FalloAddon("Ese acceso de Player Stream Server ya no está: vuelve a añadirlo.")

    /** ¿Es la dirección de un acceso de servidor? */
    fun es(url: String?): Boolean {
        if (url == null) return false
        if (url.startsWith("dropbox://")) return true
        val a = DIRECCION.find(url.trim())?.groupValues?.get(1) ?: return false
        return a in accesos()
    }

    /** ¿Parece la dirección de un acceso de servidor, esté o no instalado? */
    fun esDireccion(url: String): Boolean = DIRECCION.containsMatchIn(url.trim())

    /** El id del acceso de una dirección de servidor. */
    fun accesoDe(url: String): String {
        val t = url.trim()
        if (t.startsWith("dropbox://")) return t.removePrefix("dropbox://").substringBefore('/')
        return DIRECCION.find(t)?.groupValues?.get(1) ?: t
    }

    /** La dirección de addon del acceso [a], o null si no está instalado. */
    fun direccion(a: String): String? =
        accesos()[a]?.get("servidor")?.takeIf { it.isNotEmpty() }?.let { it.trimEnd('/') + "/a/$a/manifest.json" }

    /** La dirección de addon que toca a una dirección de servidor (vieja o nueva). */
    fun direccionDe(url: String): String = direccion(accesoDe(url)) ?: url.trim()

    /** Lo que no cambia aunque el servidor cambie de dirección: su acceso. */
    fun claveEstable(url: String): String = "servidor:" + accesoDe(url)

    /** ¿Tiene el acceso su clave privada? */
    fun tieneClave(a: String): Boolean = accesos()[a]?.get("privada")?.isNotEmpty() == true

    fun sinClave(): String = "Falta su clave: vuelve a añadirlo con el código que da su admin."

    /** El nombre a mostrar de un acceso. */
    fun nombreDe(acceso: Map<String, String>?): String =
        acceso?.get("nombre_addon")?.takeIf { it.isNotEmpty() } ?: acceso?.get("nombre")?.takeIf { it.isNotEmpty() }
            ?: "Player Stream Server"

    /** Un nombre sin mayúsculas, tildes ni signos, para comparar. */
    fun plano(nombre: String): String =
        Normalizer.normalize(nombre, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /** El texto de un campo, vacío si falta o es null. */
    fun cadena(o: JSONObject, campo: String): String = if (o.isNull(campo)) "" else o.optString(campo).trim()

    /** ¿Es una línea "playerstream:" o el JSON de un acceso? */
    fun esAcceso(texto: String): Boolean {
        val t = texto.trim()
        if (t.lowercase().startsWith("playerstream:")) return true
        return t.startsWith("{") && runCatching { JSONObject(t).optString("addon") == "Dropbox" }.getOrDefault(false)
    }

    /** El JSON de un acceso: el de la línea "playerstream:" (Base64 URL) o el propio texto. */
    fun deLinea(texto: String): String {
        val t = texto.trim()
        if (!t.lowercase().startsWith("playerstream:")) return t
        val carga = t.substring("playerstream:".length).trim()
        return String(Base64.getUrlDecoder().decode(carga.trimEnd('=')), Charsets.UTF_8)
    }

    /** Instala un acceso desde su línea o su JSON: su dirección y su nombre. */
    suspend fun instalar(texto: String): Pair<String, String> = instalarAcceso(texto)

    /** Quita el acceso de la dirección y lo que se sabía de él aquí. */
    fun quitar(url: String) {
        val a = accesoDe(url)
        if (a in accesos()) Comunes.poner("dropbox_accesos", accesos() - a)
        val l = loc()
        synchronized(l) {
            for (k in listOf("donde", "fuera", "licencias")) l.optJSONObject(k)?.remove(a)
            guardarLocal()
        }
        apis.remove(a)
    }

    /* ===================== LO DE ESTE APARATO ===================== */

    @Volatile private var local: JSONObject? = null

    /** Lo que este aparato sabe de los servidores: dónde se llega a cada uno y sus licencias. */
    fun loc(): JSONObject = local ?: synchronized(this) {
        local ?: (runCatching { JSONObject(Aparato.texto("servidor_local", "{}")) }.getOrNull() ?: JSONObject())
            .also { local = it }
    }

    fun guardarLocal() {
        val l = loc()
        Aparato.poner("servidor_local", synchronized(l) { l.toString() })
    }

    /** La dirección por la que se llama al acceso [a]: la de casa si se halló, si no la suya. */
    fun servidorDe(a: String): String {
        val l = loc()
        return synchronized(l) { l.optJSONObject("donde")?.optString(a)?.takeIf { it.isNotEmpty() } }
            ?: acceso(a)["servidor"].orEmpty()
    }

    /** Apunta la dirección de fuera que anuncia el servidor (cabecera X-PSS-Fuera). */
    fun apuntarFuera(a: String, fuera: String?) {
        if (fuera.isNullOrBlank()) return
        val l = loc()
        synchronized(l) {
            val m = l.optJSONObject("fuera") ?: JSONObject().also { l.put("fuera", it) }
            if (m.optString(a) == fuera) return
            m.put(a, fuera)
        }
        guardarLocal()
    }

    /** ¿Se llega al servidor de esta dirección por la red de casa? */
    fun enCasa(url: String): Boolean {
        val l = loc()
        return synchronized(l) { l.optJSONObject("donde")?.has(accesoDe(url)) == true }
    }

    /** Servidores de la red de casa (mDNS): su dirección y lo que anuncian (huella, puerto). */
    fun buscarEnCasa(): List<Pair<String, JSONObject>> = try {
        Mdns.buscar("_playerstream._tcp.local").map {
            it.direccion to JSONObject().put("huella", it.txt["huella"].orEmpty()).put("puerto", it.puerto)
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** Si el servidor de [a] no contesta, lo busca en casa por su huella; true si lo halla en otro sitio. */
    suspend fun reencontrar(a: String): Boolean = withContext(Dispatchers.IO) {
        val huella = huellaDeAcceso(a) ?: return@withContext false
        val antes = servidorDe(a)
        for ((dir, datos) in buscarEnCasa()) {
            if (datos.optString("huella") != huella || datos.optInt("puerto") <= 0) continue
            val destino = "https://" + dir + ":" + datos.optInt("puerto")
            if (destino == antes) continue
            val l = loc()
            synchronized(l) {
                val donde = l.optJSONObject("donde") ?: JSONObject().also { l.put("donde", it) }
                donde.put(a, destino)
            }
            guardarLocal()
            Log.i("PlayerStream", "Player Stream Server: hallado en casa (${URI(destino).host})")
            return@withContext true
        }
        false
    }

    /* ===================== TLS Y FIRMA ===================== */

    /** SHA-256 en hexadecimal de un certificado. */
    fun huellaDe(der: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) }

    /** El certificado en PEM. */
    fun pemDe(cert: X509Certificate): String =
        "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(cert.encoded) +
            "\n-----END CERTIFICATE-----\n"

    private fun huellaDeAcceso(a: String): String? = try {
        val pem = accesos()[a]?.get("certificado").orEmpty()
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(pem.toByteArray())) as X509Certificate
        huellaDe(cert.encoded)
    } catch (e: Exception) {
        null
    }

    /** TLS que solo se fía del certificado de [huella]. */
    fun tls(huella: String): Tls {
        val gestor = Fijado(huella)
        val contexto = SSLContext.getInstance("TLS")
        contexto.init(null, arrayOf<TrustManager>(gestor), SecureRandom())
        return Tls(contexto.socketFactory, gestor, ServidorNombres())
    }

    /** Con el certificado fijado, vale cualquier nombre si el certificado es el de algún acceso. */
    fun verificar(host: String, sesion: SSLSession): Boolean = try {
        val cert = sesion.peerCertificates.firstOrNull() as? X509Certificate
        cert != null && huellaDe(cert.encoded) in accesos().keys.mapNotNull { huellaDeAcceso(it) }
    } catch (e: Exception) {
        false
    }

    /** Cliente HTTP para el acceso [a] en [torre], con TLS fijado y [segundos] de espera. */
    fun cliente(a: String, torre: String, segundos: Long): OkHttpClient =
        clientes.getOrPut("$a|$torre|$segundos") {
            val t = tls(huellaDeAcceso(a) ?: throw FalloAddon("El acceso no tiene su certificado: vuelve a añadirlo."))
            OkHttpClient.Builder()
                .sslSocketFactory(t.fabrica, t.gestor).hostnameVerifier(t.nombres)
                .connectTimeout(minOf(segundos, 15L), TimeUnit.SECONDS)
                .readTimeout(segundos, TimeUnit.SECONDS).build()
        }

    /** Firma Ed25519 de [mensaje] con la clave privada (semilla en hexadecimal). */
    fun firmar(privada: String, mensaje: ByteArray): ByteArray {
        val semilla = privada.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val firmante = Ed25519Signer()
        firmante.init(true, Ed25519PrivateKeyParameters(semilla, 0))
        firmante.update(mensaje, 0, mensaje.size)
        return firmante.generateSignature()
    }

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /** Lee todo el flujo; si pasa de [tope] bytes, falla. */
    fun conTope(flujo: InputStream, tope: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 shl 10)
        while (true) {
            val n = flujo.read(buf)
            if (n < 0) break
            if (out.size() + n > tope) throw IOException("respuesta demasiado grande")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /* ===================== LLAMADAS ===================== */

    suspend fun llamar(
        a: String, metodo: String, ruta: String, datos: JSONObject?,
        segundos: Long, buscar: Boolean, siNo: String? = null,
    ): Crudo = withContext(Dispatchers.IO) { llamarServidor(a, datos, metodo, ruta, siNo, segundos, buscar) }

    /** El JSON de una respuesta; fuera de 2xx, falla con el error que diga. */
    fun deJson(codigo: Int, bytes: ByteArray): Any? {
        val texto = String(bytes, Charsets.UTF_8)
        val valor = runCatching { JSONTokener(texto).nextValue() }.getOrNull()
        if (codigo !in 200..299) {
            val error = (valor as? JSONObject)?.optString("error")?.takeIf { it.isNotEmpty() } ?: "HTTP $codigo"
            throw FalloAddon("El servidor dice: $error")
        }
        return valor
    }

    suspend fun pedir(a: String, metodo: String, ruta: String, datos: JSONObject? = null,
                      segundos: Long = 30, buscar: Boolean = true): Any? =
        pedirJson(a, metodo, ruta, datos, segundos, buscar)

    /** Cierra la sesión [sesion] en el servidor del acceso. */
    suspend fun cerrar(a: String, sesion: String) = cerrarEnServidor(a, sesion)

    /** El manifiesto que da el servidor para el acceso [a]. */
    suspend fun manifiesto(a: String, ms: Long): JSONObject =
        pedir(a, "GET", "/a/$a/manifest.json", null, maxOf(1L, ms / 1000)) as? JSONObject
            ?: throw FalloAddon("El servidor no da su manifiesto.")

    /** El manifiesto guardado si es el de un servidor; null si no lo es. */
    fun manifiestoDe(m: JSONObject?): JSONObject? =
        m?.takeIf { tipoPlayerStream(it) == "server" || it.optBoolean("servidor") }

    /** Pone al día el catálogo del acceso de [url]: si cambió y cuántos títulos tiene. */
    suspend fun alDia(url: String): Pair<Boolean, Int> {
        val a = accesoDe(url)
        bloqueadoPorLicencia(url)?.let { throw FalloAddon(it) }
        val l = loc()
        val etag = synchronized(l) { l.optJSONObject("etags")?.optString(a)?.takeIf { it.isNotEmpty() } }
        val (json, nuevo) = pedirSiCambia(a, "/a/$a/catalogo", 120, etag?.takeIf { Dedicados.tiene(url) })
        if (json == null) return false to Dedicados.leer(Dedicados.archivo(url), url).first.size
        val catalogo = json as? JSONObject ?: throw FalloAddon("El servidor no da su catálogo.")
        Dedicados.guardarCatalogo(url, catalogo)
        synchronized(l) {
            val m = l.optJSONObject("etags") ?: JSONObject().also { l.put("etags", it) }
            if (nuevo != null) m.put(a, nuevo) else m.remove(a)
        }
        guardarLocal()
        return true to Dedicados.leer(Dedicados.archivo(url), url).first.size
    }

    /** Los streams que da el servidor para un título. */
    suspend fun streams(url: String, tipo: String, id: String, temporada: Int?, capitulo: Int?): List<JSONObject> {
        val a = accesoDe(url)
        bloqueadoPorLicencia(url)?.let { throw FalloAddon(it) }
        val clase = if (tipo == "pelicula") "movie" else "series"
        val cual = "tmdb:$id" + if (clase == "series" && temporada != null && capitulo != null) ":$temporada:$capitulo" else ""
        val r = pedir(a, "GET", "/a/$a/stream/$clase/${URLEncoder.encode(cual, "UTF-8").replace("%3A", ":")}.json") as? JSONObject
        val lista = r?.optJSONArray("streams") ?: JSONArray()
        return (0 until lista.length()).mapNotNull { lista.optJSONObject(it) }
    }

    /** ¿Es la dirección de un subtítulo de algún servidor? */
    fun esSub(url: String): Boolean {
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        val a = Regex("^/a/([^/]+)/sub").find(u.path.orEmpty())?.groupValues?.get(1) ?: return false
        return a in accesos()
    }

    /** ¿Es un subtítulo de solo las partes forzadas? */
    fun subForzado(url: String): Boolean = esSub(url) && url.contains("forzad", ignoreCase = true)

    /** Baja un subtítulo del servidor por la llamada firmada del acceso. */
    suspend fun subtitulo(url: String): ByteArray {
        val u = URI(url)
        val a = Regex("^/a/([^/]+)/").find(u.path)!!.groupValues[1]
        val r = llamar(a, "GET", u.rawPath + (u.rawQuery?.let { "?$it" } ?: ""), null, 30, true)
        if (r.codigo !in 200..299) throw FalloAddon("El servidor no da el subtítulo (HTTP ${r.codigo}).")
        return r.bytes
    }

    /* ===================== DISPONIBLES ===================== */

    private fun accesosConClave(clave: String): List<String> =
        Dedicados.de(clave).map { it.addon }.filter { es(it) }.map { accesoDe(it) }.distinct()

    /** ¿Sale la clave en el catálogo de algún servidor? */
    fun loTieneAlguno(clave: String): Boolean = accesosConClave(clave).isNotEmpty()

    /** true si algún servidor dijo que la tiene, false si ninguno la lista o todos dijeron que no, null si no se sabe. */
    fun estado(clave: String): Boolean? {
        val accesos = accesosConClave(clave)
        if (accesos.isEmpty()) return false
        val dichos = accesos.map { comprobadas["$it|$clave"] }
        return if (dichos.any { it == true }) true else if (dichos.all { it == false }) false else null
    }

    /** Lanza la comprobación de la clave en los servidores (una sola a la vez por clave); aún no se sabe. */
    fun comprobar(clave: String): Boolean? {
        if (mirando.add(clave)) alcance.launch { try { comprobarTareaYa(clave) } catch (_: Exception) { } }
        return null
    }

    /** Pregunta a cada servidor que la lista si de verdad la tiene; true si alguno la tiene. */
    suspend fun comprobarYa(clave: String): Boolean {
        var alguno = false
        for (a in accesosConClave(clave)) {
            val r = try {
                (pedir(a, "GET", "/a/$a/tiene/${URLEncoder.encode(clave, "UTF-8")}", null, 20) as? JSONObject)?.optBoolean("tiene")
            } catch (e: FalloAddon) { null }
            if (r != null) comprobadas["$a|$clave"] = r
            if (r == true) alguno = true
        }
        return alguno
    }

    /** ¿Cuenta el título para este acceso? No, si el servidor dijo que ya no lo tiene. */
    fun cumple(url: String, clave: String): Boolean = comprobadas["${accesoDe(url)}|$clave"] != false

    /** ¿Está el título aún por saber en este acceso? Los del catálogo del servidor ya se saben. */
    fun sinSaber(url: String, clave: String): Boolean = false

    /* ===================== TELEGRAM ===================== */

    /** Trae la API de Telegram de los grupos de cada acceso de tipo "telegram". */
    suspend fun traerApis() {
        for ((a, datos) in accesos()) {
            if (datos["tipo"] != "telegram" || bloqueadoPorLicencia(direccion(a) ?: continue) != null) continue
            try {
                val r = pedir(a, "GET", "/a/$a/telegram", null, 20) as? JSONObject ?: continue
                Telegram.apiValida(r.opt("api_id"), r.opt("api_hash"))?.let { apis[a] = it } ?: apis.remove(a)
            } catch (e: Exception) {
                Log.w("PlayerStream", "Player Stream Server (${nombreDe(datos)}): su Telegram, ahora no (${e.message})")
            }
        }
    }

    /* ===================== LICENCIA ===================== */

    /**
     * Apunta la licencia que da el servidor al canjear un acceso; falla con el motivo si no deja
     * verlo.
     */
    fun apuntarLicencia(a: String, huella: String, biblioteca: String, r: JSONObject) {
        val licencia = r.optJSONObject("licencia") ?: JSONObject()
        licencia.put("huella", huella).put("biblioteca", biblioteca)
        val l = loc()
        synchronized(l) {
            val m = l.optJSONObject("licencias") ?: JSONObject().also { l.put("licencias", it) }
            m.put(a, licencia)
        }
        guardarLocal()
        direccion(a)?.let { dir -> bloqueadoPorLicencia(dir)?.let { throw FalloAddon(it) } }
        if (biblioteca == "telegram") alcance.launch { apuntarLicenciaTelegram() }
    }

    /** Por qué no se puede ver lo de este acceso, o null si su licencia lo deja. */
    fun bloqueadoPorLicencia(url: String): String? {
        if (!Planes.server()) return "hace falta una cuenta de PlayerStream que incluya Player Stream Server."
        val a = accesoDe(url)
        val l = loc()
        val licencia = synchronized(l) { l.optJSONObject("licencias")?.optJSONObject(a) }
            ?: return "el servidor aún no ha dado su licencia."
        if (licencia.optString("huella") != huellaDeAcceso(a)) return "la licencia no es de este servidor."
        if (!licencia.optBoolean("vale")) return licencia.optString("motivo").ifEmpty { "su licencia no lo deja." }
        return null
    }

    /** ¿Dice la licencia de este servidor que no lleva anuncios? */
    fun sinAnuncios(url: String): Boolean {
        val l = loc()
        return bloqueadoPorLicencia(url) == null &&
            synchronized(l) { l.optJSONObject("licencias")?.optJSONObject(accesoDe(url))?.optBoolean("sin_anuncios") } == true
    }

    /** Al cambiar la cuenta de PlayerStream, se olvida lo de Telegram y se recargan los catálogos. */
    fun alCambiarLaCuenta() {
        apis.clear()
        Dedicados.recargarLuego()
    }
}
