package com.zaldetec.addon.tutelegram

import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.addons.app.PedidoDeEnlaces
import com.zaldetec.nativa.telegram.Telegram
import com.zaldetec.nativa.telegram.esperar
import com.zaldetec.nativa.telegram.prepararTelegram
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuscarEnMiTelegramTest {
    private fun video(nombre: String, tamano: Long, chat: String, mensaje: Long, tipo: String = "video/x-matroska") =
        JSONObject().put("nombre", nombre).put("tamano", tamano).put("tipo", tipo).put("texto", "")
            .put("chat_nombre", chat).put("chat_id", chat.length).put("mensaje", mensaje).put("fecha", mensaje)

    /** Con su llave y la cuenta dentro, My Telegram da como enlaces las subidas enteras del título, de la mayor a la menor. */
    @Test
    fun daLasSubidasEnterasOrdenadas() {
        prepararTelegram()
        AddonTuTelegram.ponerLlave("54321", "0123456789abcdef0123456789abcdef")
        AddonsApp.poner(AddonTuTelegram.id, true)
        esperar { Telegram.empezar(); Telegram.numero("+34600111222"); Telegram.codigo("12345"); Telegram.contrasena("clave") }
        val tg = AddonsApp.telegramDe(AddonTuTelegram)
        assertTrue(tg.lista())
        // Lo que tienen los chats de la cuenta (la búsqueda del motor de prueba lo da todo).
        File(RuntimeEnvironment.getApplication().filesDir, "telegram_motor/videos.json").writeText(JSONArray(listOf(
            video("Titanic.1997.720p.mkv", 1000, "Cine", 1),
            video("Titanic.1997.2160p.mkv.002", 3000, "Partes", 3),
            video("Titanic.1997.2160p.mkv.001", 3000, "Partes", 2),
            video("Titanic.1997.1080p.mkv", 2000, "Cine", 4),
            video("Titanic.4K.mkv.001", 4000, "Rotas", 5),
            video("Titanic.4K.mkv.003", 4000, "Rotas", 6),
            video("Avatar.2009.mkv", 9000, "Cine", 7),
            video("Titanic.1997.srt", 10, "Cine", 8, "text/plain"),
        )).toString())

        val pedido = PedidoDeEnlaces("pelicula", "597", null, null, listOf("Titanic"), null, null)
        val enlaces = esperar { AddonTuTelegram.enlaces(pedido, tg) {} }
        assertEquals(listOf("Titanic.1997.2160p.mkv" to 6000L, "Titanic.1997.1080p.mkv" to 2000L, "Titanic.1997.720p.mkv" to 1000L),
            enlaces.map { it.getJSONObject("behaviorHints").let { h -> h.getString("filename") to h.getLong("videoSize") } })
        val url = enlaces.first().getString("url")
        assertTrue(AddonTuTelegram.esSuyo(url))
        // El enlace lleva sus partes en orden: la clave del archivo es la de la primera.
        assertEquals("tg:6:2", AddonTuTelegram.claveDeArchivo(url))
        esperar { Telegram.salir() }
        AddonsApp.poner(AddonTuTelegram.id, false)
    }
}
