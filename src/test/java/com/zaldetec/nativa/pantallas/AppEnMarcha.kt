package com.zaldetec.nativa.pantallas

import android.view.KeyEvent
import com.zaldetec.nativa.Anfitrion
import com.zaldetec.nativa.MainActivity
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.ui.App
import org.robolectric.Robolectric
import java.io.File

/** The app started as MainActivity (Robolectric), with helpers to let it run and press its buttons by name. */
internal class AppEnMarcha(sinCuenta: Boolean = false, ms: Long = 2500) {
    val actividad: MainActivity
    val app: App

    init {
        org.robolectric.shadows.ShadowLog.stream = System.out
        olvidar()
        Anfitrion.instalarAlmacen()
        actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Anfitrion.correr(actividad, ms)
        app = MainActivity::class.java.getDeclaredField("app").apply { isAccessible = true }.get(actividad) as App
        // From the welcome, «Continuar en este dispositivo sin cuenta» enters the profile and shows Inicio.
        if (sinCuenta) { tecla(KeyEvent.KEYCODE_DPAD_CENTER); correr(500) }
    }

    /** Puts TMDB records ({"tv/9001": {...}, ...}) in the app's TMDB cache file and has Tmdb read it. */
    fun ponerFichas(fichas: String) {
        File(actividad.cacheDir, "tmdb.json").writeText(fichas)
        Tmdb.cargar(actividad)
    }

    fun foto(nombre: String) {
        val imagen = actividad.escena?.render(System.nanoTime()) ?: return
        File("/tmp/pantallas-$nombre.png").writeBytes(imagen.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)!!.bytes)
    }

    companion object {
        /**
         * Datos keeps what it last read or wrote in memory, and that outlives the test's files: forget it, so
         * that each start reads only this test's files, as a new process would.
         */
        fun olvidar() {
            (Datos::class.java.getDeclaredField("enMemoria").apply { isAccessible = true }.get(Datos) as MutableMap<*, *>).clear()
        }
    }

    fun correr(ms: Long) = Anfitrion.correr(actividad, ms)

    fun tecla(codigo: Int) {
        actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, codigo))
        correr(60)
        actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, codigo))
        correr(400)
    }

    /** Focuses the element named [nombre] on screen and presses OK on it. */
    fun pulsar(nombre: String) {
        val el = requireNotNull(app.nav.buscar(nombre)) { "no está en pantalla: $nombre" }
        app.nav.enfocar(el)
        correr(100)
        tecla(KeyEvent.KEYCODE_DPAD_CENTER)
    }
}
