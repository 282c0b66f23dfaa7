package com.zaldetec.nativa.pantallas

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.MainActivity
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.nav.Nodo
import com.zaldetec.nativa.ui.App
import org.robolectric.Robolectric
import java.io.File

/** The app started as MainActivity (Robolectric), online unless [conRed] is false, with helpers to let it run and press its buttons by name. */
internal class AppEnMarcha(sinCuenta: Boolean = false, conRed: Boolean = true) {
    val actividad: MainActivity
    val app: App

    init {
        org.robolectric.shadows.ShadowLog.stream = System.out
        olvidar()
        Anfitrion.instalarAlmacen(conRed)
        actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app = MainActivity::class.java.getDeclaredField("app").apply { isAccessible = true }.get(actividad) as App
        // Started: the welcome, with the focus on «Continuar en este dispositivo sin cuenta», and what the start wrote on disk.
        esperar {
            check(app.suelta == "bienvenida") { "suelta: ${app.suelta}" }
            check(app.nav.foco?.nombre == "Continuar en este dispositivo sin cuenta") { "foco: ${app.nav.foco?.nombre}" }
            check(!Datos.hayPendientes()) { "datos por guardar" }
        }
        // From the welcome, «sin cuenta» enters the profile and shows Inicio.
        if (sinCuenta) {
            tecla(KeyEvent.KEYCODE_DPAD_CENTER)
            esperar { check(app.suelta == null) }
        }
    }

    /** Puts TMDB records ({"tv/9001": {...}, ...}) in the app's TMDB cache file and has Tmdb read it. */
    fun ponerFichas(fichas: String) {
        File(actividad.cacheDir, "tmdb.json").writeText(fichas)
        Tmdb.cargar(actividad)
    }

    /** A finished download in Local ([id] of 16 hex digits, its bytes [video]: an MP4 header, then zeros): its box file and its entry in the index; Local reads it again. */
    fun ponerEnLocal(id: String, tipo: String, tmdb: String, titulo: String, fichero: String, temporada: Int? = null, episodio: Int? = null,
                     video: ByteArray = ByteArray(200_000).also { "ftyp".toByteArray().copyInto(it, 4) }) {
        com.zaldetec.nativa.addons.local.CajaLocal.Escritor(File(actividad.filesDir, "local/$id.psl").apply { parentFile!!.mkdirs() }, video.size.toLong())
            .apply { escribir(video, 0, video.size); acabar() }
        val g = com.zaldetec.nativa.addons.local.Local.Guardado(id, "$tipo/$tmdb/${temporada ?: ""}/${episodio ?: ""}|$fichero|${video.size}", tipo, tmdb,
            temporada, episodio, titulo, fichero, video.size.toLong(), video.size.toLong(), "listo", "1080p", emptyList(), "", "", System.currentTimeMillis())
        val antes = Datos.cargar("local_indice")?.optJSONArray("guardados") ?: org.json.JSONArray()
        Datos.guardarYa("local_indice", org.json.JSONObject().put("guardados", antes.put(g.json())))
        com.zaldetec.nativa.addons.local.Local.iniciar(actividad)
    }

    companion object {
        /**
         * Datos keeps what it last read or wrote in memory, and that outlives the test's files, and Pin the moment a PIN was last entered: forget them, so
         * that each start reads only this test's files, as a new process would.
         */
        fun olvidar() {
            (Datos::class.java.getDeclaredField("enMemoria").apply { isAccessible = true }.get(Datos) as MutableMap<*, *>).clear()
            // Nor a PIN entered a moment ago (Pin.reciente).
            com.zaldetec.nativa.datos.Pin::class.java.getDeclaredField("puesto").apply { isAccessible = true }.setLong(com.zaldetec.nativa.datos.Pin, 0L)
        }

        /** An app without an account that reads TMDB from its stand-in (stubs/servidores/tmdb), with the key its data file lists. */
        fun conTmdb(prueba: (AppEnMarcha) -> Unit) = servidores.tmdb.ServidorTmdb(File("stubs/servidores/tmdb")).use { tmdb ->
            org.robolectric.shadows.ShadowSystemProperties.override("debug.playerstream.tmdb", tmdb.direccion)
            val a = AppEnMarcha(sinCuenta = true)
            com.zaldetec.nativa.datos.Comunes.poner("tmdb_clave", "clavetmdb1")
            prueba(a)
        }
    }

    fun correr(ms: Long) = Anfitrion.correr(actividad, ms)

    /** Lets the app run until [comprobar] passes (see [Anfitrion.esperar]). */
    fun <T> esperar(comprobar: () -> T): T = Anfitrion.esperar(actividad, comprobar)

    /** What the composition shows now (its semantics), where the app's state does not tell it. */
    private fun nodos() = actividad.escena!!.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }

    /** Whether the text [texto] is on screen. */
    fun seVe(texto: String) = nodos().any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == texto } == true }

    /** Whether a text field has the composition's focus, so that the letters typed go in. */
    fun escribiendo() = nodos().any { it.config.getOrNull(SemanticsProperties.Focused) == true && SemanticsProperties.EditableText in it.config }

    /** Types [texto] into the focused field (see [Anfitrion.teclear]). */
    fun teclear(texto: String) = Anfitrion.teclear(actividad, texto)

    fun tecla(codigo: Int) {
        actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, codigo))
        correr(60)
        actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, codigo))
        correr(400)
    }

    /** Focuses the element named [nombre] on screen (in [en]), once it is there and keeps the focus (a view that opens may take it). */
    fun enfocar(nombre: String, en: () -> Nodo? = { app.nav.motor.raiz }) = esperar {
        app.nav.enfocar(requireNotNull(app.nav.buscar(nombre, en())) { "no está en pantalla: $nombre" })
        correr(100)
        check(app.nav.foco?.nombre == nombre) { "no se queda con el foco: $nombre" }
    }

    /** Focuses the element named [nombre] on screen (in [en]) and presses OK on it: down and up at once, so that nothing the app runs meanwhile takes the focus from it. */
    fun pulsar(nombre: String, en: () -> Nodo? = { app.nav.motor.raiz }) {
        enfocar(nombre, en)
        actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        correr(400)
    }
}
