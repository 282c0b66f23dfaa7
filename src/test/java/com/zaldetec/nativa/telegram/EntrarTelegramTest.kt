/*
 * Walks Telegram sign-in and sign-out under Robolectric, with an added bot as the starting point.
 * prepararTelegram resets stored data and starts Telegram and Bots, and each suspending step runs
 * through esperar so it finishes off the main thread while that thread's looper is pumped. The
 * first test goes qr → número → código → contraseña, then checks the session file, the
 * reconnection rule and logout. The second checks how My Telegram validates its key and how its
 * state follows the principal account. Telegram and Bots keep state in objects, so each test must
 * call prepararTelegram before anything else.
 */
package com.zaldetec.nativa.telegram

import com.zaldetec.nativa.Anfitrion
import com.zaldetec.addon.tutelegram.AddonTuTelegram
import com.zaldetec.nativa.addons.app.AddonsApp
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EntrarTelegramTest {
    private val hash = "0123456789abcdef0123456789abcdef"

    /** Con un bot añadido por JSON, la cuenta entra por qr → número → código → contraseña, y sale. */
    @Test
    fun entraPorLosPasosYSale() {
        prepararTelegram()
        val dicho = esperar { Bots.anadirJson("""{"addon":"Bot","bot":"@EntrarBot","telegram":{"api_id":"12345","api_hash":"$hash"}}""") }
        assertEquals("@EntrarBot: añadido. Conecta Telegram para traer su catálogo.", dicho)
        val qr = esperar { Telegram.empezar() }
        assertEquals("qr", qr.estado)
        assertTrue(qr.qr.startsWith("tg://login?token="))
        // A bare "12" is refused with a fallo message, and the flow still takes a proper number on
        // the next call.
        assertEquals("Ese número no vale.", esperar { Telegram.numero("12") }.fallo)
        assertEquals("codigo", esperar { Telegram.numero("+34 600 111 222") }.estado)
        assertEquals("contrasena", esperar { Telegram.codigo("12345") }.estado)
        assertTrue(esperar { Telegram.contrasena("clave") }.dentro)
        assertEquals("Cuenta sin chats", Telegram.yo?.optString("nombre"))
        // Dentro, los bots se conectan: esta cuenta no tiene el chat del bot.
        assertEquals("No lo encuentro: revisa su nombre." to true, Bots.estadoDe("EntrarBot"))
        // Sessions are the files ending in .ses under filesDir/telegram_motor: one after sign-in,
        // none after salir.
        val sesiones = File(RuntimeEnvironment.getApplication().filesDir, "telegram_motor")
        assertEquals(1, sesiones.list { _, n -> n.endsWith(".ses") }!!.size)

        // Un corte rehace la conexión en segundo plano; otro fallo cualquiera, no.
        val p = Telegram.principal!!
        // Cleared so that the size check below counts only the entries these two calls produce.
        Telegram.reconexiones.clear()
        // Two cuts reported in a row: only the "Connection reset by peer" one should end up in
        // reconexiones, which is why the size is 1 afterwards.
        Telegram.siSeCorta(p, Exception("boom"))
        Telegram.siSeCorta(p, Exception("Connection reset by peer"))
        // Reconnection runs in the background, so this polls every 20 ms, and withTimeout fails
        // the test after Anfitrion.PLAZO.
        esperar { withTimeout(Anfitrion.PLAZO) { while (Telegram.reconexiones[p]?.startsWith("Conexión con Telegram rehecha") != true) delay(20) } }
        assertEquals(1, Telegram.reconexiones.size)

        esperar { Telegram.salir() }
        assertEquals(0, sesiones.list { _, n -> n.endsWith(".ses") }!!.size)
        assertNull(Telegram.yo)
        // Logout removes the session and yo, but the principal entry remains and its state returns
        // to "qr".
        assertEquals("qr", Telegram.estado(Telegram.principal!!).estado)
    }

    /** La sesión propia de My Telegram la aprueba la principal por QR y le pasa la contraseña. */
    @Test
    fun laPrincipalApruebaMyTelegram() {
        prepararTelegram()
        assertEquals("Falta tu API ID y tu API hash de Telegram.", AddonTuTelegram.estado().first)
        // A two-digit API ID is refused, and problemaDeLlave gives back the message instead of
        // null.
        assertTrue(AddonTuTelegram.problemaDeLlave("12", hash)!!.startsWith("Esa llave no vale"))
        AddonTuTelegram.ponerLlave("54321", hash.uppercase())
        // The hash went in upper case and comes back in lower case, paired with the numeric ID.
        assertEquals(54321 to hash, AddonTuTelegram.llaveTelegram())
        AddonsApp.poner(AddonTuTelegram.id, true)
        // Here api_id is a JSON number rather than a string, and adding the bot still works.
        esperar { Bots.anadirJson("""{"addon":"Bot","bot":"AprobarBot","telegram":{"api_id":12346,"api_hash":"$hash"}}""") }
        assertEquals("Sin conectar: conecta Telegram en Ajustes → Cuenta → Conexiones.", AddonTuTelegram.estado().first)

        esperar { Telegram.empezar(); Telegram.numero("+34600111222"); Telegram.codigo("12345"); Telegram.contrasena("clave") }
        // The principal account is keyed by the bot's name, in lower case and with a bot: prefix.
        assertEquals("bot:aprobarbot", Telegram.principal)
        assertEquals("Conectado." to "bien", AddonTuTelegram.estado())
        // The addon is switched off again, so the enabled flag does not carry over to later tests.
        AddonsApp.poner(AddonTuTelegram.id, false)
    }
}
