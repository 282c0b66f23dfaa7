package com.zaldetec.nativa.tv

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.pantallas.AppEnMarcha
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The TV sources in Ajustes → Conexiones (AjustesTv): add a list by its address or from a file, or an Xtream account; read one again, remove it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch")
class AjustesTvTest {
    private fun abrirAjustes(): AppEnMarcha {
        PruebaTv.olvidarTv()
        val a = AppEnMarcha(sinCuenta = true)
        a.esperar { a.app.abrirAjustes!! }("conexiones")
        return a
    }

    private fun escribir(a: AppEnMarcha, campo: String, texto: String) {
        a.pulsar(campo)
        a.esperar { check(a.escribiendo()) }
        a.teclear(texto)
        a.tecla(KeyEvent.KEYCODE_ENTER)
    }

    /** A list typed as an address is added to the profile's sources and read at once; «Leer de nuevo» reads it, «Quitar» drops it and its channels. */
    @Test
    fun anadirPorDireccionLeerYQuitar() {
        val a = abrirAjustes()
        val (http, url) = PruebaTv.servir { "http://a.tv/uno.ts\nhttp://a.tv/dos.ts\n" }
        escribir(a, "Dirección", "$url/l")
        a.pulsar("tv: añadir")
        val f = a.esperar { Tv.lista.single().also { assertEquals("2 canales, 0 con guía." to false, Tv.dicho(it.id)) } }
        assertEquals(listOf(FuenteTv.TIPO_M3U, "$url/l", "127.0.0.1"), listOf(f.tipo, f.url, f.nombre))
        assertEquals(listOf("uno", "dos"), PruebaTv.nombres(f.id))
        val leidas = Tv.version
        a.pulsar("tv: leer ${f.id}")
        a.esperar { check(Tv.version > leidas) }
        assertEquals("2 canales, 0 con guía." to false, Tv.dicho(f.id))
        a.pulsar("tv: quitar ${f.id}")
        a.esperar { assertEquals(emptyList<Any>(), Ajustes.get("tv_fuentes")); assertTrue(PruebaTv.base.idsDeFuentes(listOf(f.id)).isEmpty()) }
        http.stop(0)
    }

    /** «Xtream Codes»: server, user and password go to the account (not to the address) and its live channels are read. */
    @Test
    fun anadirCuentaXtream() {
        val a = abrirAjustes()
        val (http, url) = PruebaTv.servir { ex ->
            val q = PruebaTv.consulta(ex)
            check(q["username"] == "ana" && q["password"] == "c1")
            when (q["action"]) {
                null -> """{"user_info":{"auth":1,"status":"Active"}}"""
                "get_live_categories" -> "[]"
                "get_live_streams" -> """[{"stream_id":11,"name":"24h","stream_type":"live"}]"""
                else -> null
            }
        }
        a.pulsar("Xtream Codes")
        escribir(a, "Servidor", url)
        escribir(a, "Usuario", "ana")
        escribir(a, "Contraseña", "c1")
        a.pulsar("tv: añadir")
        val f = a.esperar { Tv.lista.single().also { assertEquals(listOf("24h"), PruebaTv.nombres(it.id)) } }
        assertEquals(listOf(FuenteTv.TIPO_XTREAM, "", url, "ana", "c1"), listOf(f.tipo, f.url, f.servidor, f.usuario, f.clave))
        http.stop(0)
    }

    /** «Desde un fichero»: the picked document is copied into the app's files and read as the source's list. */
    @Test
    fun anadirDesdeUnFichero() {
        val a = abrirAjustes()
        val elegido = File(a.actividad.cacheDir, "mi.m3u").apply { writeText("http://a.tv/tres.ts\n") }
        a.pulsar("tv: fichero")
        val pedido = a.esperar { shadowOf(a.actividad).nextStartedActivityForResult!! }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.intent.action)
        shadowOf(a.actividad).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(elegido)))
        val f = a.esperar { Tv.lista.single().also { assertEquals("1 canales, 0 con guía." to false, Tv.dicho(it.id)) } }
        assertTrue(f.fichero)
        assertEquals(listOf("tres"), PruebaTv.nombres(f.id))
    }

    /** «Vista previa del canal» is a TV extra: without an account the switch refuses, says why and stores nothing. */
    @Test
    fun vistaPreviaSinPlan() {
        val a = abrirAjustes()
        a.pulsar("Vista previa del canal")
        a.esperar { assertTrue(a.app.aviso?.first.orEmpty().startsWith("La vista previa del canal: disponible con Lite+.")) }
        assertEquals(null, Ajustes.get("tv_vista_previa"))
    }
}
