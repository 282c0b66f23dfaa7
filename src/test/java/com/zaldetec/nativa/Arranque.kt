package com.zaldetec.nativa

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.view.MotionEvent
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties
import servidores.cuenta.ServidorDeCuentas
import servidores.trakt.ServidorDeTrakt
import java.io.File
import java.io.PrintStream

/**
 * The start (./start): launches MainActivity as Android's launcher does, in TV mode (leanback, no touchscreen,
 * landscape) or phone mode (touchscreen, portrait), lets the main looper and the composition run in real time,
 * plays the steps of -Darranque.pasos and writes a PNG of the whole screen after each one into the folder
 * -Darranque.carpeta, beside the app's log (registro.txt). Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    private lateinit var actividad: MainActivity

    @Test
    fun arrancar() {
        val tv = System.getProperty("arranque.modo", "tv") != "phone"
        val carpeta = File(System.getProperty("arranque.carpeta", "capturas")).apply { mkdirs() }
        ShadowLog.stream = PrintStream(File(carpeta, "registro.txt"), "UTF-8")
        Anfitrion.instalarAlmacen()
        // The stand-ins of the account server (on port 8470 when it is free, so that the steps can type its address)
        // and of Trakt (its base set by debug.playerstream.trakt), on this machine.
        val cuentas = ServidorDeCuentas(File("stubs/servidores/cuenta/cuentas.json")).run { runCatching { arrancar(8470) }.getOrElse { arrancar() } }
        val trakt = ServidorDeTrakt(File("stubs/servidores/trakt/trakt.json")).arrancar()
        ShadowSystemProperties.override("debug.playerstream.trakt", "http://127.0.0.1:${trakt.address.port}")
        println("arranque: servidor de cuentas en http://127.0.0.1:${cuentas.address.port}")
        // The TMDB stand-in (stubs/servidores/tmdb) on a free port; debug.playerstream.tmdb points the app at it.
        ShadowSystemProperties.override("debug.playerstream.tmdb", servidores.tmdb.ServidorTmdb(File("stubs/servidores/tmdb")).direccion)
        RuntimeEnvironment.setQualifiers(if (tv) "w960dp-h540dp-land-television-xhdpi-notouch" else "w400dp-h800dp-port-xhdpi-finger")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv)
        pm.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, !tv)
        val lanzar = Intent(Intent.ACTION_MAIN).addCategory(if (tv) Intent.CATEGORY_LEANBACK_LAUNCHER else Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
        actividad = Robolectric.buildActivity(MainActivity::class.java, lanzar).setup().get()
        correr(3000)
        foto(carpeta, "00-inicio")
        val pasos = System.getProperty("arranque.pasos", "").split(' ').filter { it.isNotBlank() }
        pasos.forEachIndexed { i, paso ->
            dar(paso)
            correr(1500)
            foto(carpeta, "%02d-%s".format(i + 1, paso.replace(Regex("[^A-Za-z0-9_,.-]"), "_")))
        }
        println("arranque: ${pasos.size + 1} capturas en ${carpeta.absolutePath}")
        ShadowLog.stream.flush()
    }

    /**
     * One step: a remote key (DPAD_UP, DPAD_CENTER, BACK, SEARCH, 0-9 ...), tap:x,y, hold:x,y (a long touch) or
     * hold:KEY (a held key: Android's repeat with the long-press flag), paste:... (the text on Android's clipboard,
     * then the paste key), text:... (the answer of the speech recognizer the app has asked for, else typed keys),
     * wait:seconds.
     */
    private fun dar(paso: String) {
        val (que, dato) = paso.substringBefore(':') to paso.substringAfter(':', "")
        when (que) {
            "wait" -> correr((dato.toDouble() * 1000).toLong())
            "tap", "hold" -> if (dato.contains(',')) {
                val (x, y) = dato.split(',').map { it.toFloat() }
                val ms = if (que == "hold") 1000L else 80L
                val t = SystemClock.uptimeMillis()
                actividad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
                correr(ms)
                actividad.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0))
            } else {
                val abajo = KeyEvent(KeyEvent.ACTION_DOWN, codigo(dato, paso))
                actividad.dispatchKeyEvent(abajo)
                correr(500)
                actividad.dispatchKeyEvent(KeyEvent.changeTimeRepeat(abajo, SystemClock.uptimeMillis(), 1, KeyEvent.FLAG_LONG_PRESS))
                correr(60)
                actividad.dispatchKeyEvent(KeyEvent.changeAction(abajo, KeyEvent.ACTION_UP))
            }
            "paste" -> {
                val portapapeles = actividad.getSystemService(ClipboardManager::class.java)!!
                portapapeles.setPrimaryClip(ClipData.newPlainText("arranque", dato))
                dar("PASTE")
            }
            "text" -> {
                // The speech recognizer that a field with voice launched (ui/Dictado.kt) answers with the word.
                val sombra = shadowOf(actividad)
                val dictado = generateSequence { sombra.nextStartedActivityForResult }.lastOrNull { it.intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }
                if (dictado != null) {
                    sombra.receiveResult(dictado.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(dato)))
                } else Anfitrion.teclear(actividad, dato)
            }
            else -> {
                val codigo = codigo(que, paso)
                actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, codigo))
                correr(60)
                actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, codigo))
            }
        }
    }

    private fun codigo(tecla: String, paso: String): Int =
        KeyEvent.keyCodeFromString("KEYCODE_$tecla").also { require(it != KeyEvent.KEYCODE_UNKNOWN) { "paso desconocido: $paso" } }

    private fun correr(ms: Long) = Anfitrion.correr(actividad, ms)

    private fun foto(carpeta: File, nombre: String) {
        val imagen = actividad.escena?.render(System.nanoTime()) ?: return
        File(carpeta, "$nombre.png").writeBytes(imagen.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }
}
