/*
 * Checks adding addons by address against a local HTTP server that serves three fixed manifests
 * and answers 404 to every other path. Before each test, arrancar starts the server, installs the
 * store, starts Datos, saves an empty "addons" object and reloads Addons, so Addons.lista begins
 * empty. After each test, parar stops the server. fallo turns an Addons.anadir failure into its
 * message, so most checks compare the exact user-facing text. The other tests cover Server
 * accesses without a plan, moving an addon after redirects, and certificate pinning in
 * Servidor.Fijado.
 */
package com.zaldetec.nativa.addons

import com.sun.net.httpserver.HttpServer
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64

/** Añadir un addon por su dirección (con su manifiesto servido en 127.0.0.1), y los accesos de Server sin plan. */
@RunWith(RobolectricTestRunner::class)
class AnadirAddonTest {
    /**
     * Port 0 lets the system pick a free loopback port. base is a getter that reads the bound port
     * back, so every address built in the tests matches the server.
     */
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${web.address.port}"

    @Before
    fun arrancar() {
        // Each manifest has a different shape. "/ok" is a ready stream addon, "/config" declares
        // configurationRequired, and "/otro" is valid JSON with no manifest fields. Each shape
        // must produce its own message.
        val manifiestos = mapOf(
            "/ok/manifest.json" to """{"id":"org.prueba","name":"Prueba","resources":["stream"],"types":["movie"],"idPrefixes":["tmdb:"]}""",
            "/config/manifest.json" to """{"id":"org.config","name":"Config","behaviorHints":{"configurationRequired":true}}""",
            "/otro/manifest.json" to """{"hola":"mundo"}""",
        )
        // The handler matches the exact request path, so a manifest is only found when the addon
        // code asks for ".../manifest.json".
        web.createContext("/") { ex ->
            val cuerpo = manifiestos[ex.requestURI.path]?.toByteArray()
            // A length of -1 sends headers with no body, and close ends the exchange so the client
            // sees a clean 404.
            if (cuerpo == null) { ex.sendResponseHeaders(404, -1); ex.close() }
            else { ex.sendResponseHeaders(200, cuerpo.size.toLong()); ex.responseBody.use { it.write(cuerpo) } }
        }
        web.start()
        Anfitrion.instalarAlmacen()
        // The store must be installed before Datos starts, and Datos must start before guardarYa.
        // Addons.cargar then reads the empty object that was just saved.
        Datos.iniciar(RuntimeEnvironment.getApplication())
        // Datos guarda lo último en memoria de una prueba a otra: se empieza sin addons.
        Datos.guardarYa("addons", JSONObject())
        Addons.cargar()
    }

    @After
    fun parar() = web.stop(0)

    /**
     * Gives null on success and otherwise the message of any Exception, so a failure that is not
     * addon-specific also shows up as text to compare.
     */
    private fun fallo(entrada: String): String? = try {
        runBlocking { Addons.anadir(entrada) }
        null
    } catch (e: Exception) {
        e.message
    }

    @Test
    fun seAnadePorSuDireccionYQuedaGuardado() {
        // The address has no scheme and no /manifest.json. The assertion on url below shows that
        // anadir completes it to $base/ok/manifest.json. The second value of the pair is not
        // checked.
        val (texto, _) = runBlocking { Addons.anadir("127.0.0.1:${web.address.port}/ok") }
        assertEquals("Prueba: añadido. Sus enlaces aparecerán en las fichas y al reproducir.", texto)
        // Reloading from the store proves the addon was saved, not only kept in memory.
        Addons.cargar()
        assertEquals(listOf("$base/ok/manifest.json"), Addons.lista.map { it.url })
        assertEquals("Prueba", Addons.nombre(Addons.lista[0]))
        // Adding the same full manifest address a second time is refused with its own message, and
        // the list is left as it was.
        assertEquals("Ese addon ya está puesto.", fallo("$base/ok/manifest.json"))
    }

    @Test
    fun loQueNoEsUnAddonListoNoSeAnade() {
        // The configure address is the given address with /configure appended, so "$base/config"
        // becomes "$base/config/configure".
        assertEquals("Config necesita configurarse antes de usarlo: ábrelo en $base/config/configure, configúralo y añade aquí la dirección que te dé.",
            fallo("$base/config"))
        // Any other path gets 404, and the message includes that HTTP code.
        assertEquals("No responde (HTTP 404): ¿está encendido y es su dirección?", fallo("$base/nada"))
        assertEquals("Esa dirección no es la de un addon (no da un manifest.json).", fallo("$base/otro"))
        assertEquals("Eso no se entiende: no es la dirección de un addon, ni un código, ni un JSON. Cópialo otra vez entero y vuelve a pegarlo.",
            fallo("esto no es nada"))
        // None of the refused entries added anything to the list.
        assertTrue(Addons.lista.isEmpty())
    }

    /** Sin un plan firmado que incluya Server, ni se instala un acceso ni se ve lo de uno ya puesto. */
    @Test
    fun laLicenciaDelServerNoDejaSinPlan() {
        // The entry is a prefix followed by URL-safe Base64 of a JSON access description. Without
        // an account, anadir refuses it.
        val linea = "playerstream:" + Base64.getUrlEncoder().encodeToString(
            """{"addon":"Dropbox","codigo":"c1","servidor":"https://127.0.0.1:1","nombre_addon":"Casa"}""".toByteArray())
        assertEquals("Para usar un Player Stream Server hace falta una cuenta de PlayerStream (gratis): créala o conéctala en Ajustes → Cuenta → Perfil.",
            fallo(linea))
        // The access "a1" is written straight into Comunes, because anadir refused it. This lets
        // Servidor.direccion resolve it; the !! below requires that it does.
        Comunes.poner("dropbox_accesos", mapOf("a1" to mapOf("servidor" to "https://127.0.0.1:1", "nombre" to "Casa")))
        val direccion = Servidor.direccion("a1")!!
        val sinPlan = "hace falta una cuenta de PlayerStream que incluya Player Stream Server."
        try {
            // Even a licence object with "vale" set to true is refused without a plan, through a
            // FalloAddon with the plan message.
            Servidor.apuntarLicencia("a1", "huella", "peliculas", JSONObject().put("licencia", JSONObject().put("vale", true)))
            fail("apuntó una licencia sin plan")
        } catch (e: FalloAddon) {
            assertEquals(sinPlan, e.message)
        }
        // The same plan message comes back from the blocking check and from a streams request to
        // that address.
        assertEquals(sinPlan, Servidor.bloqueadoPorLicencia(direccion))
        try {
            runBlocking { Addons.streams(direccion, "pelicula", "603", null, null, null) }
            fail("dio streams sin plan")
        } catch (e: FalloAddon) {
            assertEquals(sinPlan, e.message)
        }
    }

    /** Un addon que contesta desde otra dirección se muda a ella solo si todos los saltos son permanentes (301 o 308). */
    @Test
    fun seMudaSoloConUnSaltoPermanente() {
        // salto is captured by the handler, so changing it between calls changes the status of the
        // next redirect. Location always points at the /ok manifest.
        var salto = 302
        web.createContext("/viejo/manifest.json") { ex ->
            ex.responseHeaders.add("Location", "$base/ok/manifest.json"); ex.sendResponseHeaders(salto, -1); ex.close()
        }
        runBlocking { Addons.anadir("$base/viejo") }
        // single() requires exactly one stored addon. viejo is whatever address anadir kept after
        // the 302.
        val viejo = Addons.lista.single().url
        // After a refresh with true that only meets a 302 (temporary), the stored address stays
        // the same.
        runBlocking { Addons.alDia(viejo, true) }
        assertEquals(listOf(viejo), Addons.lista.map { it.url })
        salto = 301
        // With a 301 (permanent), the same refresh replaces the stored address with the one it was
        // redirected to.
        runBlocking { Addons.alDia(viejo, true) }
        assertEquals(listOf("$base/ok/manifest.json"), Addons.lista.map { it.url })
    }

    /** Un Server se llama con TLS fijado a la huella de su certificado: otro certificado no pasa. */
    @Test
    fun elServerSoloSeFiaDeSuCertificado() {
        // The JDK's cacerts file is loaded with a null password, which reads it without checking
        // its integrity. The first two aliases supply two different real certificates, so the file
        // must hold at least two.
        val almacen = KeyStore.getInstance(KeyStore.getDefaultType())
        File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { almacen.load(it, null) }
        val (uno, otro) = almacen.aliases().toList().take(2).map { almacen.getCertificate(it) as X509Certificate }
        // Fijado is built from the fingerprint of one certificate's DER bytes. checkServerTrusted
        // returns normally for that certificate and throws CertificateException for any other.
        val fijado = Servidor.Fijado(Servidor.huellaDe(uno.encoded))
        fijado.checkServerTrusted(arrayOf(uno), "RSA")
        try {
            fijado.checkServerTrusted(arrayOf(otro), "RSA")
            fail("se fió de otro certificado")
        } catch (e: CertificateException) {
            assertEquals("el certificado no es el del acceso", e.message)
        }
    }
}
