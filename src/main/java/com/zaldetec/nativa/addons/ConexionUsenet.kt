package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Comunes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.EOFException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Guarda y prueba las cuentas de Usenet que escribe el usuario: el proveedor
 * NNTP, los indexadores Newznab y la cuenta de Easynews.
 */
object ConexionUsenet {

    data class Indexador(val nombre: String, val url: String, val clave: String)

    data class Proveedor(
        val servidor: String,
        val puerto: Int = 563,
        val tls: Boolean = true,
        val usuario: String = "",        // vacío = sin AUTHINFO
        val contrasena: String = "",
        val conexiones: Int = 8,
    )

    data class CuentaEasynews(val usuario: String, val contrasena: String)

    const val INDEXADORES = "usenet_indexadores"
    const val PROVEEDOR = "usenet_proveedor"
    const val EASYNEWS = "easynews"

    val CLAVES = setOf(PROVEEDOR, INDEXADORES, EASYNEWS)

    fun indexadores(): List<Indexador> = ReglasUsenet.indexadoresDe(Comunes.get(INDEXADORES))

    fun proveedor(): Proveedor? = ReglasUsenet.proveedorDe(Comunes.get(PROVEEDOR))

    /** Cómo fue probar una cuenta: si vale y, si no, por qué ("clave" si la rechaza). */
    class Ping(val ok: Boolean, val razon: String)

    /** Prueba la cuenta de Easynews con una búsqueda corta. */
    suspend fun pingEasynews(cuenta: CuentaEasynews): Ping = withContext(Dispatchers.IO) {
        try {
            Easynews.pedir(cuenta, "test", cantidad = 1)
            Ping(true, "")
        } catch (e: Easynews.ErrorEasynews) {
            Ping(false, if (e.codigo == 401 || e.codigo == 403) "clave" else "HTTP ${e.codigo}")
        } catch (e: Exception) {
            Ping(false, ReglasUsenet.falloDeConexion(e))
        }
    }

    fun easynews(): CuentaEasynews? = ReglasUsenet.easynewsDe(Comunes.get(EASYNEWS))

    /** ¿Hay algo guardado? */
    fun hayAlgo(): Boolean = Comunes.get(PROVEEDOR) != null ||
        Comunes.get(INDEXADORES) != null || Comunes.get(EASYNEWS) != null

    fun ponerIndexadores(indexadores: List<Indexador>) {
        Comunes.poner(
            INDEXADORES,
            indexadores
                .filter { it.url.isNotBlank() || it.clave.isNotBlank() } // los totalmente vacíos no valen
                .map { ReglasUsenet.aMapa(it) }
                .takeIf { it.isNotEmpty() },
        )
    }

    fun ponerProveedor(proveedor: Proveedor?) {
        Comunes.poner(PROVEEDOR, proveedor?.let { ReglasUsenet.aMapa(it) })
    }

    fun ponerEasynews(easynews: CuentaEasynews?) {
        Comunes.poner(
            EASYNEWS,
            easynews
                ?.takeIf { it.usuario.isNotBlank() || it.contrasena.isNotBlank() }
                ?.let { mapOf("usuario" to it.usuario.trim(), "contrasena" to it.contrasena) },
        )
    }

    /**
     * Prueba un indexador Newznab con una llamada `t=caps` y una búsqueda
     * mínima. Devuelve null si va bien, o el mensaje del fallo.
     */
    fun probarIndexador(indexador: Indexador, timeoutMs: Int = 15_000): String? {
        if (indexador.url.isBlank()) return "Falta la dirección"
        val api = ReglasUsenet.apiDe(indexador.url)
        // Trimmed and URL-encoded so characters like & or = in the key cannot break the query
        // string.
        val clave = URLEncoder.encode(indexador.clave.trim(), "UTF-8")
        try {
            val (codigo, cuerpo) = pedirIndexador(api, clave, timeoutMs, "t=caps")
            // Stops at the first failing request, so the search only runs if caps succeeded.
            ReglasUsenet.falloDeIndexador(codigo, cuerpo, "caps")?.let { return it }
            // Segunda petición: una búsqueda de un solo resultado.
            val (c2, b2) = pedirIndexador(api, clave, timeoutMs, "t=search&q=test&limit=1")
            return ReglasUsenet.falloDeIndexador(c2, b2, "rss")
        } catch (t: Exception) {
            return ReglasUsenet.falloDeConexion(t)
        }
    }

    /** Una petición a `<api>?<query>&apikey=…`; devuelve el código y el cuerpo (como mucho 200 000 caracteres). */
    private fun pedirIndexador(
        api: String,
        clave: String,
        timeoutMs: Int,
        query: String,
    ): Pair<Int, String> {
        val conexion = (URL("$api?$query&apikey=$clave").openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("User-Agent", "PlayerStream")
        }
        try {
            val codigo = conexion.responseCode
            // errorStream can be null; the body then becomes "".
            val stream = if (codigo < 400) conexion.inputStream else conexion.errorStream
            // The whole stream is read before it is cut to 200 000 characters.
            val cuerpo = stream?.use { it.readBytes().toString(Charsets.UTF_8).take(200_000) }
            return codigo to cuerpo.orEmpty()
        } finally {
            conexion.disconnect()
        }
    }

    /**
     * Sonda NNTP: TCP/TLS, saludo del servidor, AUTHINFO si hay usuario y QUIT.
     * Con [factory] se usa esa fábrica TLS en lugar de la de por defecto, y
     * entonces no se comprueba el nombre del servidor. Devuelve null si va bien.
     */
    fun probarProveedor(
        proveedor: Proveedor,
        timeoutMs: Int = 12_000,
        factory: SSLSocketFactory? = null,
    ): String? {
        if (proveedor.servidor.isBlank()) return "Falta el servidor"
        // Declared outside the try so connect and handshake errors return here, while protocol
        // errors are handled by the second try.
        val socket: Socket
        val base = Socket()
        try {
            base.connect(
                InetSocketAddress(proveedor.servidor.trim(), proveedor.puerto),
                timeoutMs,
            )
            // Read timeout for every readLine below; a silent server ends in a timeout exception
            // instead of blocking forever.
            base.soTimeout = timeoutMs
            socket = if (proveedor.tls) {
                val sf: SSLSocketFactory = factory
                    ?: (SSLSocketFactory.getDefault() as SSLSocketFactory)
                // Layered over the already connected socket; with autoClose true, closing the TLS
                // socket also closes base. The trimmed host name is the peer name the checks below
                // compare against.
                sf.createSocket(base, proveedor.servidor.trim(), proveedor.puerto, true)
                    .let { it as SSLSocket }
                    .also {
                        // Con la fábrica por defecto se exige que el certificado sea del servidor.
                        if (factory == null) {
                            // With "HTTPS" identification the handshake itself fails if the
                            // certificate does not match the host. A caller-given factory skips
                            // this, so no name check happens then.
                            val params = it.sslParameters
                            params.endpointIdentificationAlgorithm = "HTTPS"
                            it.sslParameters = params
                        }
                        it.startHandshake()
                        // En Dalvik se comprueba además el nombre del servidor
                        // con el verificador de nombres por defecto.
                        if (factory == null &&
                            System.getProperty("java.vm.name").orEmpty()
                                .contains("Dalvik", ignoreCase = true)
                        ) {
                            // Second name check after the handshake, only with the default factory
                            // on Dalvik. A mismatch throws, and the catch below turns it into a
                            // message.
                            val obligatorio = HttpsURLConnection.getDefaultHostnameVerifier()
                            if (!obligatorio.verify(proveedor.servidor.trim(), it.session)) {
                                throw SSLPeerUnverifiedException(
                                    "el certificado no es de ese servidor",
                                )
                            }
                        }
                    }
            } else {
                base
            }
        } catch (t: Exception) {
            runCatching { base.close() }
            return ReglasUsenet.falloDeConexion(t)
        }
        return try {
            socket.use { s ->
                val lector = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                val escritor = s.getOutputStream()
                // el saludo del servidor
                val msg = ReglasUsenet.falloDeSaludo(lineaProveedor(lector))
                // Returning from inside use still closes the socket.
                if (msg != null) return msg
                val fallo = if (proveedor.usuario.isNotBlank()) {
                    mandarProveedor(escritor, "AUTHINFO USER ${proveedor.usuario.trim()}")
                    var r = lineaProveedor(lector)
                    // Any other reply, such as an accept without a password, goes straight to
                    // falloDeAutenticacion.
                    if (r.startsWith("381")) { // 381: el servidor pide la contraseña
                        mandarProveedor(escritor, "AUTHINFO PASS ${proveedor.contrasena}")
                        r = lineaProveedor(lector)
                    }
                    ReglasUsenet.falloDeAutenticacion(r)
                } else {
                    null
                }
                // A failed QUIT is ignored so it cannot replace the real result.
                try { mandarProveedor(escritor, "QUIT") } catch (_: Exception) { }
                fallo
            }
        } catch (t: Exception) {
            ReglasUsenet.falloDeConexion(t)
        }
    }

    /** Manda una línea NNTP terminada en CRLF. */
    private fun mandarProveedor(
        out: OutputStream,
        linea: String,
    ) {
        out.write("$linea\r\n".toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }

    /**
     * End of stream counts as a connection failure, not an empty reply.
     */
    private fun lineaProveedor(lector: BufferedReader): String =
        lector.readLine() ?: throw EOFException()
}
