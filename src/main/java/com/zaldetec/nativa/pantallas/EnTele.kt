package com.zaldetec.nativa.pantallas

import android.util.Base64
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.google.android.gms.cast.CastDevice
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.NombreAparato
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.reproductor.Eleccion
import com.zaldetec.nativa.reproductor.LoElegido
import com.zaldetec.nativa.tv.Canales
import com.zaldetec.nativa.tv.Tv
import com.zaldetec.nativa.tv.abrirCanal
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * De PlayerStream a PlayerStream: el móvil busca las teles con la app abierta (UDP 8924) y les
 * manda una orden en una línea JSON (TCP 8925), cifrada si las dos son de la misma cuenta; la
 * tele escucha y pone lo que le llega. Aquí también está el cuadro de «Enviar a la tele».
 */
object EnTele {
    const val PUERTO_BUSCAR = 8924
    const val PUERTO = 8925

    /** Una tele con PlayerStream: [cifrada] si acepta órdenes cifradas, [mia] si es de esta cuenta. */
    class Tele(val nombre: String, val direccion: String, val puerto: Int, val cifrada: Boolean, val mia: Boolean)

    @Volatile private var escuchando = false
    // La app que atiende lo que llega: la de la última actividad que se abrió.
    @Volatile private var appQueEscucha: App? = null

    /** Busca las teles con PlayerStream abierto durante [espera] ms. */
    suspend fun buscar(espera: Long = 2500, alHallar: ((Tele) -> Unit)? = null): List<Tele> =
        withContext(Dispatchers.IO) { EnTeleBuscar2(espera, alHallar).invoke(this) }

    /** Cómo se llama este aparato para los demás. */
    fun nombre(app: App): String = NombreAparato.nombre()

    // --- La cuenta: la llave para hablar cifrado con las teles de la misma cuenta ---

    private fun sha256(s: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** La llave para las teles de la cuenta, si hay cuenta. */
    fun llaveTele(): ByteArray? =
        Datos.leer("cuenta").optString("llave").ifEmpty { null }?.let { sha256("tele|$it") }

    /** La seña pública de la cuenta (no dice la llave); vacía sin cuenta. */
    fun marca(): String = llaveTele()?.let { hex(sha256("marca|" + hex(it))).take(16) } ?: ""

    /** La huella del usuario de la cuenta, o null sin cuenta. */
    fun huella(): String? =
        Datos.leer("cuenta").optString("usuario").ifEmpty { null }?.let { hex(sha256("cuenta|$it")).take(24) }

    /** La orden tal cual, o cifrada con la llave de la cuenta si esa tele la acepta. */
    fun paraEsaTele(tele: Tele, o: JSONObject): JSONObject {
        val llave = llaveTele()
        if (!tele.cifrada || llave == null) return o
        val iv = AirPlayCripto.alAzar(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(llave, "AES"), GCMParameterSpec(128, iv))
        return JSONObject().put("cifra", Base64.encodeToString(iv + c.doFinal(o.toString().toByteArray()), Base64.NO_WRAP))
    }

    private fun descifrar(texto: String): JSONObject? = try {
        val llave = llaveTele() ?: throw IllegalStateException("sin llave")
        val b = Base64.decode(texto, Base64.NO_WRAP)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(llave, "AES"), GCMParameterSpec(128, b, 0, 12))
        JSONObject(String(c.doFinal(b, 12, b.size - 12)))
    } catch (_: Exception) { null }

    /** Manda la orden a la tele y devuelve lo que contesta. */
    suspend fun mandar(tele: Tele, o: JSONObject): String = withContext(Dispatchers.IO) { mandarSocket(tele, o) }

    /** Una línea de como mucho [tope] bytes; null si no llega nada. */
    fun lineaConTope(ins: InputStream, tope: Int): String? {
        val out = ByteArrayOutputStream()
        while (out.size() < tope) {
            val c = ins.read()
            if (c < 0) return if (out.size() == 0) null else out.toString(Charsets.UTF_8.name())
            if (c == '\n'.code) break
            out.write(c)
        }
        return out.toString(Charsets.UTF_8.name()).trimEnd('\r')
    }

    // --- En la tele: contestar a la búsqueda y atender las órdenes ---

    /** En la tele: contesta a los móviles que buscan y atiende lo que manden. */
    fun escuchar(app: App) {
        appQueEscucha = app
        if (escuchando) return
        escuchando = true
        // debug.playerstream.puerto_envios, when set, is the port the orders are heard on instead (tests, where several apps run on one machine).
        val puerto = runCatching { Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, "debug.playerstream.puerto_envios") as String }.getOrNull()?.toIntOrNull() ?: PUERTO
        Thread({
            try {
                DatagramSocket(null).use { s ->
                    s.reuseAddress = true
                    s.bind(InetSocketAddress(PUERTO_BUSCAR))
                    val buf = ByteArray(1024)
                    while (true) {
                        val p = DatagramPacket(buf, buf.size)
                        s.receive(p)
                        if (String(p.data, 0, p.length, Charsets.UTF_8).trim() != "PLAYERSTREAM_TELE?") continue
                        val r = JSONObject().put("app", "PlayerStream").put("nombre", nombre(app)).put("puerto", puerto)
                            .put("cifra", if (llaveTele() != null) 1 else 0).put("marca", marca())
                            .toString().toByteArray(Charsets.UTF_8)
                        s.send(DatagramPacket(r, r.size, p.address, p.port))
                    }
                }
            } catch (e: Exception) {
                Log.w("PlayerStream", "EnTele: no se contesta a la búsqueda (${e.javaClass.simpleName})")
            }
        }, "en tele: búsqueda").apply { isDaemon = true }.start()
        Thread({
            try {
                ServerSocket().use { srv ->
                    srv.reuseAddress = true
                    srv.bind(InetSocketAddress(puerto))
                    while (true) {
                        val c = srv.accept()
                        Thread({
                            c.use {
                                try {
                                    it.soTimeout = 10_000
                                    val linea = lineaConTope(it.getInputStream().buffered(), 256 * 1024) ?: return@use
                                    val r = atender(appQueEscucha ?: app, linea)
                                    it.getOutputStream().write((r + "\n").toByteArray(Charsets.UTF_8))
                                } catch (_: Exception) {
                                }
                            }
                        }, "en tele: orden").apply { isDaemon = true }.start()
                    }
                }
            } catch (e: Exception) {
                Log.w("PlayerStream", "EnTele: no se escuchan envíos (${e.javaClass.simpleName})")
            }
        }, "en tele: órdenes").apply { isDaemon = true }.start()
    }

    // Atiende una orden: "ok" si se pone ya, "pregunta" si se pregunta antes, o el error.
    private fun atender(app: App, linea: String): String {
        val crudo = try { JSONObject(linea) } catch (_: Exception) { return "La tele no entiende lo que le llega." }
        val cifrada = crudo.has("cifra")
        val o = if (cifrada) descifrar(crudo.optString("cifra")) ?: return "Esta tele es de otra cuenta." else crudo
        if (o.optString("orden") != "ver") return "La tele no entiende esa orden."
        val deLaCuenta = cifrada && o.optString("cuenta") == (huella() ?: "")
        if (o.optString("tipo") == "canal") {
            val dicho = EnTeleAtenderDicho1(deLaCuenta, app, o.optString("canal"), o.optString("titulo"), o.optString("grupo"), o.optJSONObject("directo"), o)
            app.nav.alcance.launch(Dispatchers.Main) { dicho.invoke(this) }
        } else {
            val qo = o.optJSONObject("q") ?: return "La tele no entiende lo que le llega."
            val q = QueVer(qo.optString("tipo"), qo.optString("tmdb"), qo.optString("titulo"),
                if (qo.has("temporada")) qo.optInt("temporada") else null,
                if (qo.has("episodio")) qo.optInt("episodio") else null,
                qo.optString("idioma_original").ifEmpty { null })
            val en = o.optJSONObject("v")?.let { Progreso.enlaceDe(it) } ?: return "Ese enlace no se puede abrir en la tele."
            val dicho = EnTeleAtenderDicho2(deLaCuenta, app, q, en, o.optDouble("pos", 0.0), Eleccion.de(o.optJSONObject("el")), o)
            app.nav.alcance.launch(Dispatchers.Main) { dicho.invoke(this) }
        }
        return if (deLaCuenta) "ok" else "pregunta"
    }

    /** Pone aquí lo que manda otro aparato, desde [pos] segundos. */
    fun ponerAqui(app: App, q: QueVer, en: Enlace?, pos: Double, el: Eleccion?) = ponerAquiElegido(app, q, en, pos, el)

    /** Pone aquí lo que manda otro aparato con el audio y los subtítulos que eligió allí. */
    fun ponerAquiElegido(app: App, q: QueVer, en: Enlace?, pos: Double, el: Eleccion?) {
        if (el != null) LoElegido.ahora = el
        if (en == null) { ver(app, q); return }
        app.nav.alcance.launch(Dispatchers.Main) { abrir(app, q, en, emptyList(), saltoAlCaer = pos) }
    }

    /** Pone aquí el canal que manda otro aparato (o su dirección ya abierta, si la trae). */
    fun ponerCanalAqui(app: App, clave: String, nombreCanal: String, grupo: String, directo: JSONObject?) {
        app.nav.alcance.launch(Dispatchers.Main) {
            val (ids, pos) = if (directo != null) {
                val c = directo.optJSONObject("c")
                val cab = c?.keys()?.asSequence()?.associateWith { c.optString(it) } ?: emptyMap()
                Canales.ponerEnviado(directo.optString("u"), nombreCanal, cab) to 0
            } else {
                val id = withContext(Dispatchers.IO) { runCatching { Tv.base.idsDeClaves(listOf(clave)).firstOrNull() }.getOrNull() }
                id?.let { Canales.enTodos(it) } ?: run { app.avisar("Ese canal no está en esta tele.", true); return@launch }
            }
            abrirCanal(app, ids, pos, grupo, "enviado")
        }
    }

    /** Pregunta en la tele si se pone lo que manda [quien]. */
    fun preguntar(app: App, quien: String, q: QueVer, en: Enlace, pos: Double, el: Eleccion?) {
        app.encima("Ver aquí") {
            Dialogo("Enviar a la tele", 520f) {
                Texto("$quien quiere poner «${q.rotulo}» en esta tele.", 15f, Piel.TEXTO)
                NavFila(nombre = "en tele", espacio = 12.dp) {
                    Boton("Ver aquí", { app.cerrarEncima(); ponerAqui(app, q, en, pos, el) }, Icons.Default.PlayArrow, Estilo.BLANCO)
                    Boton("No", { app.cerrarEncima() }, Icons.Default.Close, Estilo.CONTORNO)
                }
            }
        }
    }

    // --- En el móvil: el cuadro de «Enviar a la tele» ---

    // La clave con la que se recuerda cada tele.
    private fun claveDe(h: ListaTeles.Hallada): String = when (val c = h.cosa) {
        is EnTeleBasica.TeleCast -> "cast:${CastDevice.getFromBundle(c.ruta.extras)?.deviceId ?: c.nombre}"
        is EnTeleDlna.TeleDlna -> "dlna:${c.ip}"
        is AirPlay.Tele -> "airplay:${c.id}"
        else -> h.ip ?: h.nombre
    }

    private fun icono(v: ListaTeles.Via): ImageVector = if (v == ListaTeles.Via.PLAYERSTREAM) Icons.Rounded.Tv else Icons.Rounded.Cast

    /** El cuadro que busca las teles de la red y manda a la elegida lo que se está viendo. */
    fun enviar(app: App, q: QueVer, e: Enlace, pos: Double) {
        val todas = SnapshotStateList<ListaTeles.Hallada>()
        val teles = SnapshotStateList<Tele>()
        val casts = SnapshotStateList<EnTeleBasica.TeleCast>()
        val dlnas = SnapshotStateList<EnTeleDlna.TeleDlna>()
        val aps = SnapshotStateList<AirPlay.Tele>()
        val buscando = mutableStateOf(true)
        val puede = ListaTeles.Puede({ it != ListaTeles.Via.PLAYERSTREAM }, { it != ListaTeles.Via.PLAYERSTREAM })
        val yaDirecto: (ListaTeles.Hallada) -> Boolean =
            { h -> ViaPorTele.ultima(app, ReglasEnvio.claveDirecto(claveDe(h)))?.startsWith("no:") == true }
        app.encima("opcion tele 0") { _ ->
            Dialogo("Enviar a la tele", 520f) {
                val aparatos = ListaTeles.juntar(todas.toList())
                if (aparatos.isEmpty()) {
                    Texto(if (buscando.value) "Buscando teles…" else "No se ha encontrado ninguna tele en esta red.", 15f, Piel.TEXTO)
                } else Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                    NavColumna(Modifier.fillMaxWidth(), "opciones tele", espacio = 8.dp) {
                        var n = 0
                        aparatos.forEach { a ->
                            Texto(a.nombre, 13f, Piel.TENUE)
                            ListaTeles.opciones(a, puede, yaDirecto, ListaTeles.SIN_DIRECTO).forEach { o ->
                                Boton(ListaTeles.texto(o), { app.cerrarEncima(); elegir(app, o, q, e, pos) },
                                    icono(o.hallada.via), Estilo.CONTORNO, "opcion tele ${n++}")
                            }
                        }
                        if (buscando.value) Texto("Buscando más…", 12f, Piel.TENUE)
                    }
                }
            }
        }
        app.nav.alcance.launch(Dispatchers.Main) {
            val busquedas = listOf(
                launch { buscarTeles(teles, app, todas) },
                launch { buscarCasts(casts, app, todas) },
                launch { buscarDlnas(app, dlnas, todas) },
                launch { buscarAirPlay(app, aps, todas, dlnas) },
            )
            esperarBusquedas(busquedas, buscando)
        }
    }

    // Lo elegido en el cuadro: por la vía de esa tele y de esa forma.
    private fun elegir(app: App, o: ListaTeles.Opcion, q: QueVer, e: Enlace, pos: Double) {
        val directo = o.tipo == ListaTeles.Tipo.DIRECTO
        val ligero = o.tipo == ListaTeles.Tipo.LIGERO
        val hacer = {
            when (val c = o.hallada.cosa) {
                is Tele -> app.nav.alcance.launch(Dispatchers.Main) { mandarContenido(app, c, q, e, pos) }
                is EnTeleBasica.TeleCast -> EnTeleBasica.enviar(app, c, q, e, pos, directo, ligero)
                is EnTeleDlna.TeleDlna -> EnvioDlna.enviar(app, c, q, e, pos, directo, ligero)
                is AirPlay.Tele -> EnTeleAirPlay.enviar(app, c, q, e, pos, ligero, directo)
            }
        }
        if (ligero) EnTeleLigero.preguntar(app, false, { hacer() }) else hacer()
    }

    // Manda a otra tele con PlayerStream la orden de poner esto.
    suspend fun mandarContenido(app: App, tele: Tele, q: QueVer, e: Enlace, pos: Double) {
        val qo = JSONObject().put("tipo", q.tipo).put("tmdb", q.tmdb).put("titulo", q.titulo)
        q.temporada?.let { qo.put("temporada", it) }
        q.episodio?.let { qo.put("episodio", it) }
        q.idiomaOriginal?.let { qo.put("idioma_original", it) }
        val orden = JSONObject().put("orden", "ver").put("tipo", "contenido").put("q", qo)
            .put("v", Progreso.enlaceJson(e)).put("pos", pos)
            .put("de", nombre(app)).put("cuenta", huella() ?: "")
        LoElegido.ahora?.let { orden.put("el", it.json()) }
        when (val r = mandar(tele, paraEsaTele(tele, orden))) {
            "ok" -> app.avisar("Enviado a ${tele.nombre}.")
            "pregunta" -> app.avisar("Acepta en ${tele.nombre} para verlo allí.")
            else -> app.avisar(r, true)
        }
    }
}

/** El cuadro de «Enviar a la tele»: las búsquedas van llenando las listas. */
object EnTeleEnviar {
    /** Suma lo hallado a su lista y a la de todas, sin repetir. */
    fun <T> anadir(app: App, todas: SnapshotStateList<ListaTeles.Hallada>, lista: SnapshotStateList<T>, cosa: T, h: ListaTeles.Hallada) {
        app.nav.alcance.launch(Dispatchers.Main) {
            if (cosa in lista) return@launch
            lista.add(cosa)
            todas.add(h)
        }
    }

    /** Suma una tele DLNA, sin repetir la misma dirección de control. */
    fun anadirDlna(app: App, dlnas: SnapshotStateList<EnTeleDlna.TeleDlna>, todas: SnapshotStateList<ListaTeles.Hallada>, dlna: EnTeleDlna.TeleDlna) {
        app.nav.alcance.launch(Dispatchers.Main) {
            if (dlnas.any { it.control == dlna.control }) return@launch
            dlnas.add(dlna)
            todas.add(ListaTeles.Hallada(ListaTeles.Via.DLNA, dlna.nombre, dlna.ip, dlna))
        }
    }
}
