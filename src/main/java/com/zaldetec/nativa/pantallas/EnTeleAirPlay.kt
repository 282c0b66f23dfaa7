package com.zaldetec.nativa.pantallas

import android.app.Activity
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.reproductor.LoElegido
import com.zaldetec.nativa.ui.App
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Vigila una sesión AirPlay cada segundo mientras siga siendo la vigente: suelta el nodo en directo,
 * avisa de que sigue viva si está pausada a ciegas, prueba otra fuente si la tele falla pronto y
 * cierra todo cuando acaba.
 */
internal suspend fun vigilar(
    mia: Int, sesion: AirPlay.Sesion, t0: Long, esDirecto: Boolean, soltado: Ref.BooleanRef,
    convertido: Boolean, nombre: String, app: App,
    q: QueVer, e: Enlace, pos: Double, urls: List<Pair<String?, ReglasEnvio.Forma>>, k: Int, clave: String?,
) {
    while (true) {
        // Si otra vigilancia o sesión tomó el relevo, esta se retira sin cerrar nada.
        if (mia != EnTeleAirPlay.vez || EnTeleAirPlay.sesion !== sesion) return
        delay(1000)
        // This is measured after the delay, so it is at least about 1000 ms on the first pass.
        val vivMs = System.currentTimeMillis() - t0
        // En directo, pasado el minuto, se suelta el nodo una sola vez.
        if (esDirecto && !soltado.element && vivMs > 61_000L) { soltado.element = true; Retransmisor.soltarParaDirecto() }
        // A ciegas, viva y pausada: se avisa de que sigue viva para no tomarla por inactiva.
        if (sesion.aCiegas && sesion.vivo && sesion.pausado()) {
            Retransmisor.sigueViva()
        }
        // Si la tele falla en el primer minuto y sigue viva, se prueba otra fuente sin cerrar la sesión.
        if (sesion.fallo()) {
            apuntar("AirPlay: la tele ha fallado a los ${vivMs / 1000} s")
            // The `convertido` flag allows only one switch, and only within the first 60 s while
            // the TV still answers. Otherwise the failure is just logged.
            if (!convertido && vivMs < 60_000L && sesion.vivo) {
                // El conmutador corre en el hilo principal.
                withContext(Dispatchers.Main) {
                    vigilarConvertir(app, sesion, nombre, q, e, pos, mia, urls, k, clave)
                }
                // Returning here skips the cleanup at the end, because the live session and relay
                // stay open for the new source.
                return
            }
        }
        if (sesion.acabado()) {
            apuntar("AirPlay: ${if (sesion.vivo) "acabado" else "la tele ya no contesta"} en $nombre")
            withContext(Dispatchers.Main) { vigilarAcabar(app) }
            // `break`, unlike the earlier `return`s, falls through to closing the session and the
            // relay.
            break
        }
    }
    // Solo se suelta la referencia si sigue siendo esta sesión.
    if (EnTeleAirPlay.sesion === sesion) EnTeleAirPlay.sesion = null
    sesion.cerrar(); Retransmisor.cerrar()
}

// La tele falló pronto: se prueba la fuente siguiente y, si no quedan, se convierte en el móvil.
private suspend fun vigilarConvertir(
    app: App, sesion: AirPlay.Sesion, nombre: String, q: QueVer, e: Enlace, pos: Double, mia: Int,
    urls: List<Pair<String?, ReglasEnvio.Forma>>, k: Int, clave: String?,
) {
    if (k + 1 < urls.size) vigilarSiguiente(app, sesion, nombre, q, e, pos, mia, urls, k, clave)
    else {
        MandoTele.cerrar(app)
        MandoTele.forma = null
        EnTeleAirPlay.convertir(app, sesion, nombre, q, e, pos, mia)
    }
}

// Se acabó lo de la tele: fuera el mando.
private fun vigilarAcabar(app: App) {
    MandoTele.cerrar(app)
}

/** Enviar a una tele AirPlay: la sesión, el emparejamiento, las fuentes a probar y la vigilancia. */
object EnTeleAirPlay {
    /** La sesión que manda ahora en la tele, si la hay. */
    @Volatile var sesion: AirPlay.Sesion? = null
    /** El turno del envío: cada envío nuevo lo sube y los anteriores se retiran. */
    @Volatile var vez = 0

    enum class Prueba { VA, NO, OTRO }

    /** Las llaves de un emparejamiento: la privada de este aparato y la pública de la tele. */
    class Llaves(val privada: ByteArray, val suPublica: ByteArray)

    /** Donde se guardan los emparejamientos con cada tele. */
    class Caja(ctx: Context) {
        private val prefs = ctx.getSharedPreferences("airplay_llaves", Context.MODE_PRIVATE)

        fun llaves(id: String): Llaves? {
            val t = prefs.getString(id, null)?.split(':') ?: return null
            if (t.size != 2) return null
            return Llaves(deHex(t[0]), deHex(t[1]))
        }

        fun guardar(id: String, l: Llaves) {
            prefs.edit().putString(id, aHex(l.privada) + ":" + aHex(l.suPublica)).apply()
        }

        private fun aHex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        private fun deHex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** Cómo se presenta este aparato a las teles; siempre el mismo. */
    fun idDeEsteAparato(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("airplay_llaves", Context.MODE_PRIVATE)
        return prefs.getString("|id", null) ?: UUID.randomUUID().toString().uppercase().also { prefs.edit().putString("|id", it).apply() }
    }

    /** Busca teles AirPlay a la vez por Android y por mDNS. */
    suspend fun buscar(app: App, espera: Long = 5000, alHallar: (AirPlay.Tele) -> Unit): List<AirPlay.Tele> =
        withContext(Dispatchers.IO) { buscarSuspend(espera, app, alHallar) }

    /** La búsqueda de servicios de Android (NSD), que resuelve cada tele hallada. */
    fun porAndroid(app: App, espera: Long, alHallar: (AirPlay.Tele) -> Unit) {
        val ctx = app.actividad ?: return
        val nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
        val pendientes = LinkedBlockingQueue<NsdServiceInfo>()
        val oyente = OyenteServicios(pendientes)
        nsd.discoverServices("_airplay._tcp", NsdManager.PROTOCOL_DNS_SD, oyente)
        try {
            val fin = System.currentTimeMillis() + espera
            while (System.currentTimeMillis() < fin) {
                val info = pendientes.poll(200, TimeUnit.MILLISECONDS) ?: continue
                val listo = CountDownLatch(1)
                // Android resuelve de uno en uno: se espera a cada uno.
                @Suppress("DEPRECATION")
                nsd.resolveService(info, ResolverServicio(listo, alHallar))
                listo.await(3, TimeUnit.SECONDS)
            }
        } finally {
            try { nsd.stopServiceDiscovery(oyente) } catch (_: Exception) {}
        }
    }

    /** Manda lo que se está viendo a la tele [t]; [ligero] lo convierte antes en el móvil. */
    fun enviar(app: App, t: AirPlay.Tele, q: QueVer, e: Enlace, pos: Double, ligero: Boolean, directoElegido: Boolean) {
        val act = app.actividad ?: return
        val v = app.video ?: run { app.avisar("No hay ningún vídeo puesto para enviar.", true); return }
        val mia = ++vez
        sesion?.let { vieja -> sesion = null; app.nav.alcance.launch(Dispatchers.IO) { vieja.cerrar() } }
        app.nav.alcance.launch(Dispatchers.Main) {
            val url = withContext(Dispatchers.IO) { Retransmisor.abrir(act, v.motor.direccion, Retransmisor.tipoDe(e.fichero), null) }
            if (url == null) {
                app.avisar("Este móvil no está en una red de casa (wifi o cable): así no se puede enviar.", true)
                return@launch
            }
            val directa = if (ListaTeles.SIN_DIRECTO && !directoElegido) null else Enlaces.direccionFinal(e)
            val querido = LoElegido.audios.getOrNull(LoElegido.audioQuerido)
            app.avisar("Enviando a ${t.nombre}…")
            act.enviarSesion(t, app, t.nombre, { mia != vez }, ligero, q, e, pos, mia, querido, directoElegido, directa, url, "airplay:${t.id}", v)
        }
    }

    /** Conecta y, si la tele lo pide, empareja con el código que enseña. */
    suspend fun conectar(app: App, sesion: AirPlay.Sesion, nombre: String): Boolean {
        if (withContext(Dispatchers.IO) { sesion.conectar() }) return true
        if (!sesion.sinPermiso) { app.avisar("$nombre no contesta.", true); return false }
        var otraVez = false
        repeat(3) {
            withContext(Dispatchers.IO) { sesion.pedirPermiso() }
            val codigo = pedirCodigo(app, nombre, otraVez) ?: return false
            if (withContext(Dispatchers.IO) { sesion.ponerCodigo(codigo) }) return true
            otraVez = true
        }
        app.avisar("$nombre no ha aceptado el código.", true)
        return false
    }

    // El cuadro del código, esperando a que se escriba o se cierre.
    private suspend fun pedirCodigo(app: App, nombre: String, otraVez: Boolean): String? = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { k ->
            val hecho = Ref.BooleanRef()
            app.encima(alCerrar = { pedirCodigoAcabar(hecho, k, null) }) { capa -> capa.DialogoCodigo(otraVez, nombre, app, hecho, k) }
        }
    }

    /** Los primeros bytes del vídeo, para saber su contenedor. */
    fun cabecera(url: String): ByteArray = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5000; c.readTimeout = 10_000
        c.setRequestProperty("Range", "bytes=0-63")
        c.inputStream.use { it.readNBytes(64) }.also { c.disconnect() }
    } catch (_: Exception) { ByteArray(0) }

    /**
     * La lista HLS del vídeo convertido en trozos en este móvil desde el segundo [pos]; con
     * [recodificar], el vídeo también va más ligero. [rendido] avisa si el móvil no puede.
     */
    suspend fun enTrozos(
        app: App, ctx: Activity?, pos: Double, recodificar: Boolean = false,
        rendido: (() -> Unit)? = null, hacerExclusivo: Boolean = true,
    ): String? = withContext(Dispatchers.IO) {
        val c = ctx ?: return@withContext null
        if (!Retransmisor.activo) {
            val v = app.video
            if (!hacerExclusivo || v == null) return@withContext null
            Retransmisor.abrir(c, v.motor.direccion, "video/mp4", null) ?: return@withContext null
        }
        val querido = LoElegido.audios.getOrNull(LoElegido.audioQuerido)
        Retransmisor.paraApple = true
        Retransmisor.conConversor(
            c, LoElegido.audioQuerido.coerceAtLeast(0), (pos * 1_000_000).toLong(),
            querido?.formato ?: "", querido?.idioma ?: "", ligero = recodificar,
            talCual = ReglasAirPlay.audioVale(querido?.formato),
            aviso = { m -> app.nav.alcance.launch(Dispatchers.Main) { avisarEnTrozos(app, m) } },
            rendido = rendido,
        )
    }

    /** Pone [url] en la tele y mira si empieza antes de [espera] ms. */
    suspend fun probar(
        app: App, sesion: AirPlay.Sesion, nombre: String, url: String, pos: Double, espera: Long, mia: Int,
        rendido: () -> Boolean,
    ): Prueba {
        if (mia != vez) return Prueba.OTRO
        apuntar("AirPlay: a $nombre desde ${pos.toLong()} s")
        val va = withContext(Dispatchers.IO) { sesion.empezar(url, pos, espera) }
        if (mia != vez) return Prueba.OTRO
        // La tele ha aceptado el vídeo pero no dice cómo va: se pregunta si se ve.
        val seVe = va && (!sesion.aCiegas || preguntarSiSeVe(app, nombre))
        return if (seVe && !rendido()) Prueba.VA else Prueba.NO
    }

    // El cuadro «¿Se está viendo en la tele?», esperando al «Sí» o al «No» (cerrarlo es «No»).
    private suspend fun preguntarSiSeVe(app: App, nombre: String): Boolean = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine<Any?> { k ->
            val hecho = Ref.BooleanRef()
            app.encima(alCerrar = SeVeAcabar(hecho, k)) { capa -> capa.SeVeDialogo(nombre, app, hecho, k) }
        } == true
    }

    /** Prueba las fuentes candidatas desde la [k]; si ninguna va, ofrece convertir. */
    suspend fun intentar(
        app: App, sesion: AirPlay.Sesion, nombre: String, q: QueVer, e: Enlace, pos: Double, mia: Int,
        candidatos: List<Pair<String?, ReglasEnvio.Forma>>, k: Int, clave: String?,
    ) {
        if (mia != vez) return
        val candidato = candidatos.getOrNull(k)
        if (candidato == null) {
            withContext(Dispatchers.Main) {
                EnTeleLigero.preguntar(app, candidatos.isNotEmpty(), {
                    app.nav.alcance.launch(Dispatchers.Main) { convertir(app, sesion, nombre, q, e, pos, mia) }
                }, { app.nav.alcance.launch(Dispatchers.IO) { soltar(sesion) } })
            }
            return
        }
        val (url, forma) = candidato
        if (url == null) return intentar(app, sesion, nombre, q, e, pos, mia, candidatos, k + 1, clave)
        when (probar(app, sesion, nombre, url, pos, 30_000L, mia) { false }) {
            Prueba.VA -> withContext(Dispatchers.Main) {
                MandoTele.forma = forma
                MandoTele.abrir(app, nombre, q, e, control(app, sesion))
                if (clave != null) ViaPorTele.guardar(app, clave, ReglasEnvio.texto(forma))
                app.avisar(if (forma == ReglasEnvio.Forma.DIRECTO) "Enviado a $nombre: lo baja la tele directamente."
                    else "Enviado a $nombre. Deja este móvil encendido y en la wifi mientras lo ves.")
                if (forma == ReglasEnvio.Forma.DIRECTO) Retransmisor.soloDirecto = true
                app.nav.alcance.launch(Dispatchers.IO) {
                    vigilar(mia, sesion, System.currentTimeMillis(), forma == ReglasEnvio.Forma.DIRECTO, Ref.BooleanRef(),
                        false, nombre, app, q, e, pos, candidatos, k, clave)
                }
            }
            Prueba.NO -> {
                apuntar("AirPlay: $nombre no abre la fuente ${k + 1} ($forma)")
                intentar(app, sesion, nombre, q, e, pos, mia, candidatos, k + 1, clave)
            }
            Prueba.OTRO -> {}
        }
    }

    /** Convierte en el móvil y lo manda por la sesión. */
    suspend fun convertir(app: App, sesion: AirPlay.Sesion, nombre: String, q: QueVer, e: Enlace, pos: Double, mia: Int) =
        convertirEnTele(app, mia, sesion, nombre, pos, q, e)

    /** Vigila lo que se mandó convertido (o tal cual) hasta que acabe. */
    suspend fun vigilar(app: App, sesion: AirPlay.Sesion, nombre: String, q: QueVer, e: Enlace, pos: Double, mia: Int, convertido: Boolean) =
        withContext(Dispatchers.IO) {
            vigilar(mia, sesion, System.currentTimeMillis(), false, Ref.BooleanRef(), convertido, nombre, app, q, e, pos, emptyList(), 0, null)
        }

    /** Suelta la sesión: para la tele, la cierra y cierra el retransmisor. */
    suspend fun soltar(sesion: AirPlay.Sesion) {
        if (this.sesion === sesion) this.sesion = null
        withContext(Dispatchers.IO) {
            runCatching { sesion.parar() }
            sesion.cerrar()
        }
        Retransmisor.cerrar()
    }

    fun control(app: App, sesion: AirPlay.Sesion): ControlTele = AirPlayControl(sesion, app)

    /** Cambia la pista: la elige y vuelve a convertir desde donde va la tele. */
    suspend fun cambiarPista(app: App, sesion: AirPlay.Sesion, p: PistaTele): String? {
        val ctx = app.actividad ?: return "No se ha podido cambiar en la tele."
        if (!PistasTele.elegir(p.clave)) return "No se ha podido cambiar en la tele."
        val pos = withContext(Dispatchers.IO) { sesion.estado()?.first } ?: 0.0
        val url = enTrozos(app, ctx, pos, Retransmisor.recodificando) ?: return "No se ha podido convertir este vídeo en el móvil."
        val ok = withContext(Dispatchers.IO) { sesion.empezar(url, pos, 30_000L) }
        return if (ok) null else "La tele no contesta."
    }
}
