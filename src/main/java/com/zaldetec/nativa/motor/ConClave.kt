package com.zaldetec.nativa.motor

import okhttp3.Interceptor
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Base64

/**
 * ConClave: usuario y clave de una dirección web al hacer pedidos y al
 * seguir redirecciones a mano.
 *
 * Cómo se elige la clave (en orden): la clave en la propia dirección,
 * la del salto anterior si el nuevo va al mismo dominio, y la que
 * devuelva [deServicio].
 */
object ConClave {

    /** Máximo de redirecciones que se siguen. */
    const val SALTOS = 10
    /**
     * Any other code, 304 included, ends the loop and that response is returned as is.
     */
    private val REDIRECCIONES = setOf(301, 302, 303, 307, 308)

    /**
     * Busca credenciales guardadas en el servicio para un dominio.
     * Por defecto no devuelve nada y solo cuentan las claves en la
     * dirección.
     */
    @Volatile
    var deServicio: (dominio: String, https: Boolean) -> String? = { _, _ -> null }

    /**
     * Interceptor OkHttp: si el pedido no trae Authorization, pone un
     * Basic con el usuario y la clave de la URL o lo que devuelva
     * [deServicio] para ese dominio.
     */
    val interceptor: Interceptor = Interceptor { chain ->
        var pedido = chain.request()
        // A request that already carries Authorization passes through unchanged.
        if (pedido.header("Authorization") == null) {
            val url = pedido.url
            val cabecera = if (url.username.isNotEmpty() || url.password.isNotEmpty()) {
                // La propia URL ya traía usuario y clave.
                "Basic " + Base64.getEncoder().encodeToString(
                    "${url.username}:${url.password}".toByteArray()
                )
            } else {
                // Credenciales del servicio para ese dominio, si las hay.
                deServicio(url.host.lowercase(), url.isHttps)
            }
            if (cabecera != null) pedido = pedido.newBuilder()
                .header("Authorization", cabecera).build()
        }
        chain.proceed(pedido)
    }

    /**
     * Abre la conexión siguiendo las redirecciones a mano, con las
     * mismas cabeceras en cada paso (user-agent, cookies…) y con la
     * clave de cada salto. Devuelve la conexión lista para leer y la
     * dirección final; lanza IOException si la redirección no es http
     * o hay demasiadas.
     *
     * @param preparar se llama en cada salto con la conexión nueva.
     */
    @Throws(IOException::class)
    fun abrir(
        urlInicial: String,
        cabecerasFijas: Map<String, String>,
        preparar: (HttpURLConnection) -> Unit,
    ): Pair<HttpURLConnection, String> {
        var url = urlInicial
        var destino: Pair<String, String?>? = null
        val dominioInicial = hostDe(url)
        repeat(SALTOS) {
            // Credentials are removed from the address and sent instead as an Authorization
            // header.
            val conexion = URL(sinClave(url)).openConnection() as HttpURLConnection
            // Redirects are followed here so every hop gets the fixed headers and its own
            // credential choice.
            conexion.instanceFollowRedirects = false
            preparar(conexion)
            val host = conexion.url.host.lowercase()
            // Only the fixed Authorization is limited to the initial host; every other fixed
            // header goes to every hop.
            cabecerasFijas.forEach { (k, v) ->
                // La clave del proveedor no sube a otros dominios.
                if (!k.equals("Authorization", true) || host == dominioInicial) {
                    conexion.setRequestProperty(k, v)
                }
            }
            val clave = autorizacion(url, destino)
            // A fixed Authorization on the initial host wins over the computed key.
            if (clave != null &&
                cabecerasFijas.keys.none { it.equals("Authorization", true) && host == dominioInicial }
            ) conexion.setRequestProperty("Authorization", clave)
            // Reading the code sends the request.
            val codigo = conexion.responseCode
            val ubicacion = conexion.getHeaderField("Location")
            if (codigo !in REDIRECCIONES || ubicacion.isNullOrBlank()) {
                return Pair(conexion, url)
            }
            try {
                // The redirect body is discarded, and errors while closing are ignored before
                // disconnecting.
                conexion.inputStream.close()
            } catch (_: Exception) {}
            conexion.disconnect()
            // Clave usada en este salto: vale para el siguiente si va
            // al mismo dominio.
            destino = Pair(
                host,
                clave ?: cabecerasFijas.entries.firstOrNull { it.key.equals("Authorization", true) && host == dominioInicial }?.value,
            )
            url = resolver(url, ubicacion)
            // Only the scheme goes into the message, not the rest of the address.
            if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
                throw IOException("Redirección a algo que no es http: ${url.substringBefore(':')}")
            }
        }
        // Reached when all ten connections answered with a redirect.
        throw IOException("Demasiadas redirecciones")
    }

    /**
     * La clave para esta dirección: la que traiga, la del salto
     * anterior si es del mismo dominio, o la del servicio.
     */
    fun autorizacion(url: String, destino: Pair<String, String?>?): String? {
        // Credentials in the address beat those carried over from the previous hop.
        basicDe(url)?.let { return it }
        val dominio = hostDe(url)
        if (destino != null && destino.second != null &&
            destino.first == dominio
        ) return destino.second
        return deServicio(dominio, url.startsWith("https:", true))
    }

    /** La clave de la propia dirección, si la trae (usuario:clave@host). */
    fun basicDe(url: String): String? {
        val userInfo = try {
            // The raw form keeps the escapes, so the split happens before decoding: "a%3Ab:c"
            // gives user "a:b" and key "c".
            URI(url).rawUserInfo
        } catch (_: Exception) { null }
            ?: infoAMano(url) ?: return null
        if (userInfo.isEmpty()) return null
        val usuario = descodificar(userInfo.substringBefore(':'))
        // With no ':' the key is empty, so "u@host" encodes "u:".
        val clave = if (':' in userInfo) descodificar(userInfo.substringAfter(':')) else ""
        // "@host" and ":@host" give no header.
        if (usuario.isEmpty() && clave.isEmpty()) return null
        return "Basic " + Base64.getEncoder().encodeToString("$usuario:$clave".toByteArray())
    }

    /** Respaldo a mano por si URI no puede leer la dirección. */
    private fun infoAMano(url: String): String? {
        val tras = url.indexOf("://")
        if (tras < 0) return null
        val fin = url.indexOfAny(charArrayOf('/', '?', '#'), tras + 3).let { if (it < 0) url.length else it }
        val autoridad = url.substring(tras + 3, fin)
        // The last '@' ends the user info, so "u:p@x@host" yields "u:p@x".
        val arroba = autoridad.lastIndexOf('@')
        val info = if (arroba < 0) "" else autoridad.substring(0, arroba)
        return info.ifEmpty { null }
    }

    private fun descodificar(pieza: String): String =
        try {
            // URLDecoder would turn '+' into a space; escaping it first keeps "a+b" intact. On
            // failure the piece is used undecoded.
            URLDecoder.decode(pieza.replace("+", "%2B"), "UTF-8")
        } catch (_: Exception) { pieza }

    /** La dirección sin la clave. */
    fun sinClave(url: String): String {
        val tras = url.indexOf("://")
        if (tras < 0) return url
        val inicio = tras + 3
        val fin = url.indexOfAny(charArrayOf('/', '?', '#'), inicio).let { if (it < 0) url.length else it }
        val autoridad = url.substring(inicio, fin)
        val arroba = autoridad.lastIndexOf('@')
        if (arroba < 0) return url
        return url.substring(0, inicio) + autoridad.substring(arroba + 1) + url.substring(fin)
    }

    /**
     * An unreadable address gives "".
     */
    private fun hostDe(url: String): String = try {
        java.net.URL(sinClave(url)).host.lowercase()
    } catch (_: Exception) { "" }

    /**
     * Falls back to URL when URI rejects the text, then to the trimmed Location itself, which
     * abrir rejects unless it starts with http.
     */
    fun resolver(base: String, ubicacion: String): String = try {
        URI(base).resolve(ubicacion.trim()).toString()
    } catch (_: Exception) {
        try {
            java.net.URL(java.net.URL(base), ubicacion.trim()).toString()
        } catch (_: Exception) { ubicacion.trim() }
    }
}
