package com.zaldetec.nativa.addons

import com.zaldetec.nativa.motor.ConClave
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

/**
 * Búsqueda y autenticación de Easynews.
 *
 * La autenticación usa Basic HTTP con el par usuario:contraseña, y se
 * aplica solo al pedir a los servidores de Easynews.
 */
object Easynews {

    /** Identificador del servicio. */
    const val ADDON = "easynews"

    /** Nombre visible del servicio. */
    const val NOMBRE = "Easynews"

    /** Búsqueda de Easynews 2.0. Se puede apuntar a un servidor de prueba. */
    @Volatile
    var BUSQUEDA: String = "https://members.easynews.com/2.0/search/solr-search/advanced"

    /** Host extra que se considera Easynews. */
    @Volatile
    var SITIO_DE_PRUEBA: String? = null

    // --- Detección ---

    /** `true` si la URL es un host de Easynews. */
    fun es(url: String?): Boolean {
        if (url == null) return false
        return try {
            esSitio(URL(url).host)
        } catch (error: Exception) {
            false
        }
    }

    /** Decide si un dominio es Easynews, con o sin subdominio. */
    fun esSitio(dominio: String): Boolean {
        // Case and trailing dots are normalized, so "Members.Easynews.com." matches. The leading
        // dot in the suffix keeps hosts like "noteasynews.com" out.
        val limpio = dominio.lowercase(Locale.ROOT).trim('.')
        if (limpio == "easynews.com" || limpio.endsWith(".easynews.com")) return true
        // The volatile field is read once, so the check uses a single value.
        val prueba = SITIO_DE_PRUEBA
        return prueba != null && limpio == prueba
    }

    /**
     * Instala el proveedor de la autorización Basic para los hosts de
     * Easynews. Sin conexión segura solo se entrega al sitio de prueba.
     */
    fun instalar() {
        // Credentials go only to Easynews hosts, and over an insecure connection only to the test
        // host. Every other host gets null, so no Authorization header is added.
        ConClave.deServicio = deServicio@{ host, seguro ->
            if (esSitio(host) && (seguro || host == SITIO_DE_PRUEBA)) {
                val cuenta = ConexionUsenet.easynews() ?: return@deServicio null
                basic(cuenta)
            } else {
                null
            }
        }
    }

    // --- Búsqueda ---

    /** Error con el código HTTP que devolvió Easynews. */
    class ErrorEasynews(val codigo: Int) : IOException("HTTP $codigo")

    /**
     * Busca cada título candidato y devuelve los streams del primero
     * que dé resultados.
     */
    fun streams(
        titulos: List<String>,
        anio: Int?,
        temporada: Int?,
        episodio: Int?
    ): List<JSONObject> {
        /**
         * Without an Easynews account this returns empty and makes no network call.
         */
        val cuenta = ConexionUsenet.easynews() ?: return emptyList()
        val serie = temporada != null && episodio != null

        for (termino in ReglasEasynews.titulosParaBuscar(titulos)) {
            // Season 1, episode 2 of "Dune" gives "Dune S01E02". A film from 2021 gives "Dune
            // 2021", and with no year just "Dune".
            val termnFinal = if (serie) termino + " S%02dE%02d".format(temporada, episodio)
                             else arrayOf(termino, anio?.toString()).filterNotNull().joinToString(" ")

            val respuesta = pedir(cuenta, termnFinal)
            val encontrados = ReglasEasynews.aStreams(
                respuesta, titulos, anio, temporada, episodio
            )
            // The first term that yields streams wins, and later terms are never requested.
            if (encontrados.isNotEmpty()) return encontrados
        }
        return emptyList()
    }

    /** Hace una llamada de búsqueda y devuelve el JSON crudo. */
    fun pedir(
        cuenta: ConexionUsenet.CuentaEasynews,
        busqueda: String,
        cantidad: Int = 100,
        tiempoEspera: Int = 15_000
    ): JSONObject {
        val consulta = ReglasEasynews.parametros(busqueda, cantidad)
        val url = URL("$BUSQUEDA?$consulta")

        val conexion = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = tiempoEspera
            readTimeout = tiempoEspera
            setRequestProperty("Authorization", basic(cuenta))
            setRequestProperty("User-Agent", "PlayerStream")
        }

        return try {
            // Any code other than 200 becomes ErrorEasynews, so callers can map it by code.
            val codigo = conexion.responseCode
            if (codigo != 200) throw ErrorEasynews(codigo)
            val cuerpo = conexion.inputStream.use {
                String(it.readBytes(), java.nio.charset.StandardCharsets.UTF_8)
            }
            JSONObject(cuerpo)
        } finally {
            // The connection is released on success and on failure alike.
            conexion.disconnect()
        }
    }

    // --- Prueba de la conexión ---

    /**
     * Revisa que la cuenta funcione contra Easynews realmente.
     * Devuelve `null` si todo anda, o un texto con lo que pasó.
     */
    fun probar(cuenta: ConexionUsenet.CuentaEasynews): String? {
        return try {
            val respuesta = pedir(cuenta, "test", cantidad = 1)
            if (respuesta.has("data") || respuesta.has("results")) null
            else "Respuesta rara de Easynews"
        } catch (error: ErrorEasynews) {
            // A rejected login shows as 401 or 403.
            when (error.codigo) {
                401, 403 -> "Usuario o contraseña incorrectos"
                else -> "Easynews contesta HTTP ${error.codigo}"
            }
        } catch (error: Exception) {
            // Timeouts, DNS errors and unparsable JSON all end up here.
            ReglasUsenet.falloDeConexion(error)
        }
    }

    // --- Autenticación ---

    /** La cabecera `Basic …` de la cuenta. */
    private fun basic(cuenta: ConexionUsenet.CuentaEasynews): String {
        // User "ana" with password "pw" gives "Basic YW5hOnB3".
        val codificado = Base64.getEncoder().encodeToString(
            "${cuenta.usuario}:${cuenta.contrasena}".toByteArray(Charsets.UTF_8)
        )
        return "Basic $codificado"
    }
}
