/*
 * Installs a server access from a pasted line or JSON. It checks the plan, parses the input,
 * validates the fields and rejects a name clash. It then fetches the server's TLS certificate,
 * directly or through a home search, and requires the fingerprint given in the JSON. It generates
 * a fresh Ed25519 key, redeems the code at "/canjear" over a client pinned to that fingerprint,
 * and saves the access under the id the server returns. Checks that fail throw FalloAddon before
 * anything is saved; a licence refusal after saving is only logged.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Planes

import java.net.InetSocketAddress
import java.net.URI
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.json.JSONObject

/** Certificado que presenta el servidor en host:puerto; su huella se compara después. */
private fun certificadoDe(host: String, puerto: Int): X509Certificate {
    // Servidor.Fijado is the trust manager whose visto is read after the handshake; comparing the
    // fingerprint is left to the caller.
    val fijado = Servidor.Fijado("")
    val contexto = SSLContext.getInstance("TLS")
    contexto.init(null, arrayOf<TrustManager>(fijado), SecureRandom())
    (contexto.socketFactory.createSocket() as SSLSocket).use { socket ->
        socket.soTimeout = 8000
        // Both the connect and each read are capped at 8000 ms.
        socket.connect(InetSocketAddress(host, puerto), 8000)
        // The handshake is started explicitly because nothing is written on the socket; use closes
        // the socket right after.
        socket.startHandshake()
    }
    // With no certificate recorded, error throws IllegalStateException, which the caller handles
    // like any connection failure.
    return fijado.visto ?: error("sin certificado")
}

/** Instala un acceso de Player Stream Server a partir de su línea o JSON.
 *  Devuelve la dirección del addon y el nombre a mostrar; lanza FalloAddon si no se puede. */
suspend fun instalarAcceso(texto: String): Pair<String, String> {
    // The plan is checked first, so nothing is parsed or contacted without it.
    if (!Planes.server()) {
        throw FalloAddon("Para usar un Player Stream Server hace falta una cuenta de PlayerStream " +
            "(gratis): créala o conéctala en Ajustes → Cuenta → Perfil.")
    }
    val o = try {
        JSONObject(Servidor.deLinea(texto))
    } catch (ex: Exception) {
        // Only chooses the message: trimmed input starting with "playerstream:", in any letter
        // case, counts as the line form, and anything else as JSON.
        val vieja = texto.trim().lowercase().startsWith("playerstream:")
        throw FalloAddon(
            if (vieja) "Esa línea no está completa o no es válida: cópiala otra vez entera " +
                "(hasta la última letra) y vuelve a pegarla."
            else "Ese JSON no está completo o no es válido: cópialo otra vez entero " +
                "(con sus llaves) y vuelve a pegarlo.",
        )
    }
    // Solo vale un acceso del addon de Dropbox con código y servidor HTTPS.
    val pss = o.optString("addon") == "Dropbox" &&
        o.optString("codigo").isNotEmpty() && o.optString("servidor").startsWith("https://")
    if (!pss) {
        throw FalloAddon("Eso no es el JSON de un acceso de Player Stream Server.")
    }
    // El nombre no puede repetir el de otro addon, salvo el de un acceso de servidor sin clave.
    val plano = Servidor.plano(o.optString("nombre_addon"))
    // An empty normalised name skips the clash check.
    if (plano.isNotEmpty()) {
        for (a in Addons.lista ?: emptyList()) {
            if (Servidor.plano(Addons.nombre(a)) != plano) continue
            // A clash is allowed only with a server access that has no key according to
            // Servidor.tieneClave; any other addon with the same normalised name stops the
            // install.
            val delMismo = Servidor.es(a.url) &&
                !Servidor.tieneClave(Servidor.accesoDe(a.url))
            if (!delMismo) {
                throw FalloAddon("Ya tienes un addon con ese nombre: pídele al admin del servidor otro nombre.")
            }
        }
    }
    // Conexión: la dirección del acceso; si no se llega, un servidor de casa con la misma huella.
    val servidorDir = o.optString("servidor")
    val h = URI(servidorDir)
    // Starts as the JSON's address and is replaced only if the home search succeeds; it decides
    // where /canjear goes and whether a local address is saved.
    var destino = o.optString("servidor")
    val cert: X509Certificate = try {
        certificadoDe(h.host, if (h.port > 0) h.port else 443)
    } catch (e: Exception) {
        var hallado: X509Certificate? = null
        for ((dir, datos) in Servidor.buscarEnCasa()) {
            // Only home servers advertising the JSON's fingerprint with a positive port are tried,
            // and the first that yields a certificate is used.
            if (datos.optString("huella") != o.optString("huella_certificado") || datos.optInt("puerto") <= 0) continue
            try {
                hallado = certificadoDe(dir, datos.optInt("puerto"))
                destino = "https://" + dir + ":" + datos.optInt("puerto")
            } catch (_: Exception) {
                continue
            }
            break
        }
        // The message names the class of the original direct-connection error.
        hallado ?: throw FalloAddon(
            "No se llega al servidor (${e::class.java.simpleName}): " +
                "¿está encendido y abierto? (En casa tampoco se ha encontrado.)",
        )
    }
    // El certificado debe tener la huella del JSON.
    val huella = Servidor.huellaDe(cert.encoded)
    // Also applies to a server found at home.
    if (huella != o.optString("huella_certificado")) {
        throw FalloAddon("El certificado del servidor no es el del acceso: no se instala.")
    }
    // Canje: se envía la clave pública de una clave Ed25519 nueva; la privada se guarda aquí.
    val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
    // The 32 random bytes are the Ed25519 seed; only the public key is sent, and the seed is saved
    // as 64 hex characters in "privada".
    val priv = Ed25519PrivateKeyParameters(seed, 0)
    val pub = priv.generatePublicKey().encoded
    val privada = seed.joinToString("") { "%02x".format(it) }
    // The exchange client trusts according to the fingerprint just checked and uses its matching
    // hostname verifier.
    val tls = Servidor.tls(huella)
    val cliente = OkHttpClient.Builder()
        .sslSocketFactory(tls.fabrica, tls.gestor).hostnameVerifier(tls.nombres)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS).build()
    // The body is parsed before the status check so that a non-200 reply can show the server's
    // "error" text; a 200 reply that cannot be parsed is rejected.
    val r = try {
        cliente.newCall(Request.Builder()
            .url(destino.trimEnd('/') + "/canjear").post(
                JSONObject().put("codigo", o.optString("codigo"))
                    .put("clave_publica", pub.joinToString("") { "%02x".format(it) })
                    .toString().toRequestBody(Servidor.JSON_TIPO),
            ).build()).execute().use { resp ->
                val obj = try { JSONObject(resp.body?.string().orEmpty()) } catch (_: Exception) { null }
                if (resp.code != 200)
                    throw FalloAddon("El servidor no acepta el acceso: " +
                        (obj?.optString("error")?.takeIf { it.isNotEmpty() } ?: "HTTP ${resp.code}"))
                obj ?: throw FalloAddon("El servidor no acepta el acceso: respuesta rara")
            }
    } catch (e: FalloAddon) { throw e } catch (e: Exception) {
        // FalloAddon passes through unchanged; other exceptions become this message with their
        // class name.
        throw FalloAddon("El servidor no contesta (${e::class.java.simpleName}).")
    }
    // The returned id is the key the access is saved under.
    val id = r.optString("acceso").ifEmpty { throw FalloAddon("El servidor no acepta el acceso: sin acceso") }
    // La biblioteca del Server manda sobre la del JSON.
    val bibli = Servidor.cadena(r, "biblioteca").ifEmpty { Servidor.cadena(o, "biblioteca") }
    // A conflict between two non-empty values is only logged; the server's value is kept.
    if (Servidor.cadena(r, "biblioteca").isNotEmpty() && Servidor.cadena(o, "biblioteca").isNotEmpty()
        && Servidor.cadena(r, "biblioteca") != Servidor.cadena(o, "biblioteca"))
        Log.w("PlayerStream", "Acceso de Player Stream Server: el JSON dice «${Servidor.cadena(o, "biblioteca")}» y el Server «${Servidor.cadena(r, "biblioteca")}»: vale el del Server")
    // The name comes from the server, then the JSON, then "acceso"; "servidor" keeps the JSON's
    // address even when the server was reached at home.
    val acceso = mapOf(
        "servidor" to o.optString("servidor"),
        "certificado" to Servidor.pemDe(cert),
        "nombre" to (r.optString("nombre").ifEmpty { null } ?: o.optString("nombre").ifEmpty { "acceso" }),
        "nombre_addon" to (r.optString("nombre_addon").ifEmpty { null } ?: o.optString("nombre_addon")),
        "privada" to privada,
        "tipo" to bibli,
    )
    // Merges into the saved accesses; an entry with the same id is replaced.
    Comunes.poner("dropbox_accesos", Servidor.accesos() + (id to acceso))
    // Si se llegó por casa, la dirección hallada se guarda aparte.
    if (destino != o.optString("servidor")) {
        val loc = Servidor.loc()
        // Locking on the shared loc object keeps the creation of "donde", the write and the save
        // together.
        synchronized(loc) {
            val donde = loc.optJSONObject("donde") ?: JSONObject().also { loc.put("donde", it) }
            donde.put(id, destino)
            Servidor.guardarLocal()
        }
    }
    // A licence failure does not undo the saved access.
    try { Servidor.apuntarLicencia(id, huella, bibli, r) } catch (e: FalloAddon) {
        Log.w("PlayerStream", "Acceso de Player Stream Server instalado, pero su licencia no deja verlo: " + e.message)
    }
    Log.i("PlayerStream", "Acceso de Player Stream Server instalado: ${Servidor.nombreDe(acceso)} (${URI(destino).host})")
    val dir = Servidor.direccion(id) ?: "dropbox://$id"
    return dir to Servidor.nombreDe(acceso)
}
