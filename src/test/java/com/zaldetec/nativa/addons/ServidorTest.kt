/*
 * Checks that a subtitle from a Servidor access is fetched the way Subtitulos.bajar fetches it:
 * each request is signed with Ed25519, and TLS only completes against the certificate saved with
 * the access. servidor builds a throwaway HTTPS server with its own keytool certificate and
 * reports each request's path and whether its signature held. ponerAcceso points access a1 at that
 * server. parar stops every server started, even after a failed assertion.
 */
package com.zaldetec.nativa.addons

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Un subtítulo de un Server (Servidor), como lo baja el reproductor (Subtitulos.bajar): llamada
 * firmada con la clave del acceso y TLS fijado al certificado que se guardó al añadirlo.
 */
@RunWith(RobolectricTestRunner::class)
class ServidorTest {
    /**
     * Hex text stored as the access's private key; the handler verifies against the key built from
     * a fixed 32-byte seed, and the first request's true flag shows the two agree.
     */
    private val semilla = "11".repeat(32)
    private val servidores = ArrayList<HttpsServer>()

    @After
    fun parar() = servidores.forEach { it.stop(0) }

    /** Un servidor HTTPS en 127.0.0.1 con un certificado propio hecho con keytool; da su certificado. */
    private fun servidor(alLlegar: (String, Boolean) -> Unit): Pair<HttpsServer, X509Certificate> {
        // createTempFile leaves an empty file, which keytool would not accept as a keystore, so
        // only the path is kept.
        val p12 = File.createTempFile("servidor", ".p12").apply { delete(); deleteOnExit() }
        // keytool comes from the running JDK and the call waits for it; its output is discarded,
        // so a failure only shows up when the keystore is loaded below.
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "s", "-keyalg", "RSA",
            "-keysize", "2048", "-dname", "CN=casa", "-validity", "2", "-storetype", "PKCS12", "-keystore", p12.path,
            "-storepass", "secreto", "-keypass", "secreto").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
        val almacen = KeyStore.getInstance("PKCS12").apply { p12.inputStream().use { load(it, "secreto".toCharArray()) } }
        val claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(almacen, "secreto".toCharArray()) }
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only a key manager is given: the server presents its self-signed certificate and asks
        // nothing of the client.
        s.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(claves.keyManagers, null, null) })
        s.createContext("/") { ex ->
            val h = ex.requestHeaders
            // The body hash is of an empty body, since the subtitle request sends none.
            val resumen = MessageDigest.getInstance("SHA-256").digest(ByteArray(0)).joinToString("") { "%02x".format(it) }
            // Same fields and order as the signer must use, one per line: method, raw path, time
            // header, nonce header, body hash.
            val mensaje = listOf(ex.requestMethod, ex.requestURI.rawPath, h.getFirst("X-PSS-Hora"), h.getFirst("X-PSS-Nonce"), resumen)
                .joinToString("\n").toByteArray()
            val firma = Ed25519Signer().apply {
                // false puts the signer in verify mode.
                init(false, Ed25519PrivateKeyParameters(ByteArray(32) { 0x11 }, 0).generatePublicKey())
                update(mensaje, 0, mensaje.size)
            }.verifySignature(Base64.getDecoder().decode(h.getFirst("X-PSS-Firma")))
            // true only when the signature checks and the access header names a1.
            alLlegar(ex.requestURI.rawPath, firma && h.getFirst("X-PSS-Acceso") == "a1")
            // An SRT cue whose third line is the text the test reads back.
            val cuerpo = "1\r\n00:00:01,000 --> 00:00:02,000\r\nHola\r\n".toByteArray()
            ex.sendResponseHeaders(200, cuerpo.size.toLong()); ex.responseBody.use { it.write(cuerpo) }
        }
        s.start()
        servidores += s
        return s to almacen.getCertificate("s") as X509Certificate
    }

    /**
     * Rewrites the whole accesses map, so a second call re-points a1 at another server.
     */
    private fun ponerAcceso(s: HttpsServer, cert: X509Certificate) = Comunes.poner("dropbox_accesos", mapOf("a1" to mapOf(
        "servidor" to "https://127.0.0.1:${s.address.port}", "nombre" to "Casa", "privada" to semilla,
        "certificado" to Servidor.pemDe(cert))))

    @Test
    fun elSubtituloDelServerLlegaFirmadoYSoloDeSuCertificado() {
        Anfitrion.instalarAlmacen()
        Datos.iniciar(RuntimeEnvironment.getApplication())
        Subtitulos.iniciar(RuntimeEnvironment.getApplication())
        val llegadas = ArrayList<Pair<String, Boolean>>()
        val (s, cert) = servidor { ruta, firmada -> llegadas += ruta to firmada }
        ponerAcceso(s, cert)
        // The path carries the access id a1, which must match an entry stored by ponerAcceso.
        val url = "https://127.0.0.1:${s.address.port}/a/a1/sub/603/es.srt"
        val archivo = runBlocking { Subtitulos.bajar(url) }!!
        assertEquals(listOf("/a/a1/sub/603/es.srt" to true), llegadas)
        assertEquals("Hola", archivo.readText().lines()[2].trim())

        // Otro servidor en la misma dirección del acceso, con otro certificado: no se le pide nada.
        val (otro, _) = servidor { ruta, _ -> llegadas += ruta to false }
        // The saved certificate belongs to the first server, so the second server's own
        // certificate fails the handshake.
        ponerAcceso(otro, cert)
        try {
            runBlocking { Subtitulos.bajar("https://127.0.0.1:${otro.address.port}/a/a1/sub/604/es.srt") }
            fail("se fió de otro certificado")
        } catch (e: IllegalStateException) {
            assertEquals("No se ha podido bajar el subtítulo: El servidor no contesta (SSLHandshakeException).", e.message)
        }
        // Still one arrival: the second server's handler never ran.
        assertEquals(1, llegadas.size)
    }
}
