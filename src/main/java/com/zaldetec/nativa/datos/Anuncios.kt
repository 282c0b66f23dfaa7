package com.zaldetec.nativa.datos

import com.zaldetec.nativa.addons.Servidor
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.SpotPublicidad
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Los anuncios propios de la app.
 *
 * Piezas:
 *  - [encendidos]: un interruptor que el servidor baja por el hola.
 *  - [viendoDelServer] / [tic]: cuánto tiempo llevas VIENDO desde un Server
 *    ajeno que lleva anuncios.
 *  - [antesDelServer]: antes de ver de ese Server, uno cada [SERVER_CADA] de
 *    vídeo acumulado o cada [SERVER_DIA] desde el último.
 *  - [alEntrarEnLaTv]: uno al entrar en la TV, como mucho cada [TV_CADA].
 */
object Anuncios {

    /** Tocan salvo al creador y en el plan "reloj"; en una prueba, siempre. */
    fun tocan(): Boolean {
        // A test shows them regardless of the server switch or the plan.
        if (deUnaPrueba) return true
        if (!encendidos()) return false
        val limites = Planes.ahora()
        return !limites.creador && limites.plan != "reloj"
    }

    /** Lo que dijo el servidor; si aún no se sabe, lo guardado en el aparato. */
    @Volatile private var encendidos: Boolean? = null
    fun encendidos(): Boolean = deUnaPrueba || (encendidos ?: Aparato.si("anuncios_encendidos", false))

    /** Pregunta al servidor (solo si ha cambiado) si los anuncios están encendidos. */
    suspend fun alDia() {
        val clave = "hola|@playerstream"
        // Until the server has answered in this run, no etag is sent, so the full document comes
        // back.
        val tiene = if (encendidos != null) NoHaCambiado.etag(clave) else null
        // With no answer or no document, the current value and the etag are kept.
        val r = Cuenta.holaSiCambia("@playerstream", tiene) ?: return
        val doc = r.first ?: return
        val nuevo = doc.optBoolean("anuncios", false)
        if (nuevo != encendidos) Log.i("PlayerStream",
            "Anuncios propios: ${if (nuevo) "encendidos" else "apagados"} (lo dice el servidor)")
        encendidos = nuevo
        // Se guarda en el aparato para cuando aún no se haya preguntado.
        if (Aparato.si("anuncios_encendidos", false) != nuevo)
            Aparato.poner("anuncios_encendidos", nuevo)
        // The etag is saved only after the value, so it never matches a value that wasn't stored.
        NoHaCambiado.guardar(clave, r.second)
    }

    // ————— El Server ajeno —————
    const val SERVER_CADA = 2 * 60 * 60_000L   // cada 2 h de vídeo acumulado del Server ajeno
    private const val SERVER_DIA = 12 * 60 * 60_000L // o cada 12 h desde el último

    data class Propio(val clave: String, val titulo: String, val texto: String,
                      val boton: String, val enlace: String)

    /** Los anuncios propios, que se van rotando en [siguiente]. */
    val PROPIOS = listOf(
        Propio(
            "lite_plus",
            "Sin anuncios, con Lite+",
            "Perfiles sin límite, los extras de la TV y la ventana flotante. 4,99 €, para siempre.",
            "Ver Lite+",
            "https://web.example/precios.html"
        ),
        Propio(
            "premium",
            "Tu biblioteca, en la nube",
            "Premium: el Server completo con Dropbox, OneDrive, tu NAS… y 15 días gratis.",
            "Ver Premium",
            "https://web.example/precios.html"
        ),
        Propio(
            "server",
            "Tu propio Server, gratis",
            "Las carpetas de tu PC o de tu móvil, en todas tus pantallas: el Server Lite.",
            "Ver el Server",
            "https://web.example/guia-server.html"
        ),
        Propio(
            "kofi",
            "Apoya PlayerStream",
            "La app es gratis: una donación ayuda a mejorarla y a mantener los servidores.",
            "Donar en Ko-fi",
            "https://ko-fi.com/donaciones-ejemplo"
        ),
    )

    /** El siguiente de la rotación, que se guarda en el aparato. */
    fun siguiente(): Propio {
        val n = Aparato.texto("anuncio_n", "0").toIntOrNull() ?: 0
        /**
         * With four entries, wrapping at 1000 keeps the order unbroken: 999 shows index 3, then 0
         * shows index 0.
         */
        Aparato.poner("anuncio_n", ((n + 1) % 1000).toString())
        return PROPIOS[n % PROPIOS.size]
    }

    /** El propio que toca en la posición [i], también si es negativa. */
    fun para(i: Int): Propio {
        val resto = i % PROPIOS.size
        // Kotlin's % keeps the sign, so -1 % 4 is -1; adding the size and taking % again gives 3,
        // which is always a valid index.
        return PROPIOS[(PROPIOS.size + resto) % PROPIOS.size]
    }

    @Volatile var deUnaPrueba: Boolean = false

    /** Tiempo acumulado viendo del Server ajeno (-1: aún sin leer del aparato). */
    private var acumulado = -1L
    private var acumuladoGuardado = 0L

    /** Se lee del aparato una vez; se guarda como mucho cada minuto, salvo si es inmediato. */
    private fun acumuladoAhora(): Long {
        if (acumulado < 0) acumulado = Aparato.texto("anuncio_server_ms", "0").toLongOrNull() ?: 0L
        return acumulado
    }
    private fun guardarAcumulado(inmediato: Boolean = false) {
        // Writes once at least 60 000 ms have gathered since the last write; inmediato skips that
        // wait.
        if (!inmediato && acumulado - acumuladoGuardado < 60_000) return
        acumuladoGuardado = acumulado
        Aparato.poner("anuncio_server_ms", acumulado.toString())
    }

    /** Si lo que se ve viene de un Server ajeno que lleva anuncios. */
    @Volatile var viendoDelServer = false

    /** Suma tiempo de vídeo mientras se ve del Server ajeno. */
    fun tic(milis: Long) {
        if (!viendoDelServer) return
        acumulado = acumuladoAhora() + milis
        guardarAcumulado()  // a disco como mucho cada minuto
    }

    /**
     * Antes de ver de un Server: si es ajeno y lleva anuncios, pone uno cuando
     * se ha acumulado [SERVER_CADA] o han pasado [SERVER_DIA] desde el último.
     * true = sigue; false = se cerró con Atrás.
     */
    suspend fun antesDelServer(app: App, url: String): Boolean {
        // Set even when ads don't apply, so tic keeps accumulating time for this Server.
        viendoDelServer = !Servidor.enCasa(url) && !Servidor.sinAnuncios(url)
        if (!viendoDelServer || !tocan()) return true
        val ahora = System.currentTimeMillis()
        val ultimo = Aparato.texto("anuncio_server", "0").toLongOrNull() ?: 0L
        // SERVER_CADA is 7 200 000 ms and SERVER_DIA is 43 200 000 ms; a never-stored
        // "anuncio_server" reads as 0, so the first time always shows one.
        if (acumuladoAhora() >= SERVER_CADA || ahora - ultimo >= SERVER_DIA) {
            if (!verVideo(app, 15)) return false
            // The time and the reset are stored only after a full viewing, so closing with Atrás
            // asks again the next time.
            Aparato.poner("anuncio_server", ahora.toString())
            acumulado = 0L
            guardarAcumulado(inmediato = true)
        }
        return true
    }

    // ————— La TV: un anuncio al entrar —————
    private const val TV_CADA = 30 * 60_000L
    const val SEGUNDOS_TV = 6
    const val SEGUNDOS_SERVER = 15

    suspend fun alEntrarEnLaTv(app: App) {
        if (!tocan()) return
        val ahora = System.currentTimeMillis()
        val ultimo = Aparato.texto("anuncio_tv", "0").toLongOrNull() ?: 0L
        if (ahora - ultimo < TV_CADA) return
        // Stored before showing, so closing with Atrás also counts for the 30 min; the result is
        // ignored.
        Aparato.poner("anuncio_tv", ahora.toString())
        verVideo(app, SEGUNDOS_TV)
    }

    // ————— La reproducción —————
    /**
     * Proyecta un propio y espera su cierre. Si sales por Atrás antes de
     * tiempo, devuelve false.
     */
    suspend fun verVideo(
        app: App,
        segundos: Int,
        p: Propio = siguiente()
    ): Boolean {
        val resultado = CompletableDeferred<Boolean>()
        // The overlay is built on the main thread; the wait happens in the caller's context.
        withContext(Dispatchers.Main) {
            app.encima("Publicidad", { resultado.complete(false) }) { capa ->
                SpotPublicidad(app, p, segundos) {
                    // Only counts as watched if this overlay is still on top; Atrás has already
                    // completed it with false, and later completes are ignored.
                    if (app.capas.lastOrNull() == capa) {
                        resultado.complete(true)
                        app.cerrarEncima()
                    }
                }
            }
        }
        val visto = resultado.await()
        Log.i("PlayerStream", "Anuncio propio «${p.clave}» de $segundos s: ${if (visto) "visto" else "cerrado con Atrás"}")
        return visto
    }
}
