package com.zaldetec.nativa.datos

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servidores.cuenta.ServidorDeCuentas
import java.io.File

/** La cuenta contra un servidor de cuentas en 127.0.0.1: entrar, cuenta vacía, vincular, salir y lo que no pasa. */
@RunWith(RobolectricTestRunner::class)
class CuentaTest {
    @Before fun limpio() = Banco.almacenLimpio()

    /**
     * Vincular con código y entrar, contra el servidor de cuentas de stubs/: el aparato que ya tiene la cuenta aprueba el
     * código y le pasa la llave envuelta con él; el nuevo abre la llave, trae los perfiles, el PIN y el progreso de la
     * cuenta y entra en su último perfil; lo que avanza aquí sube en la pasada siguiente.
     */
    @Test fun vincularYTraerLaCuenta() {
        val servidor = ServidorDeCuentas(File("stubs/servidores/cuenta/cuentas.json")).arrancar()
        try {
            val url = "http://127.0.0.1:${servidor.address.port}"
            val v = Banco.correr { Cuenta.vincularPedir(url) }
            assertNull(Banco.correr { Cuenta.vincularMirar(v) })
            val llave = Cuenta.llaveDe("ana", "secreta")
            Banco.cuenta(url, llave = llave)  // el otro aparato, con su sesión de la cuenta
            Banco.correr { Cuenta.vincularAprobar(v.id, v.codigo.lowercase()) }
            val nueva = Banco.correr { Cuenta.vincularMirar(v) }!!
            assertEquals(llave, nueva.getString("llave"))
            assertEquals("Cuenta conectada: tus datos, aquí.", Banco.correr { Cuenta.traer(nueva) })
            assertEquals(listOf("Ana", "Luis", "Peques", "Invitados"), Perfiles.lista.map { it.nombre })
            assertEquals("Ana", Perfiles.actual?.nombre)
            assertEquals("1234", Datos.leer("comunes").optString("pin_parental"))
            assertEquals(2400, Datos.leer("progreso_p1").getJSONObject("movie/603").getInt("pos"))
            Datos.guardarYa("progreso_p1", JSONObject().put("movie/603", JSONObject().put("pos", 3000).put("dur", 8160).put("cuando", 1765000900)), true)
            assertTrue(Banco.correr { Sincro.vuelta() })
            val subido = Banco.correr { Cuenta.pedir(url, "/datos?desde=6", token = nueva.getString("token")) }.toString()
            assertTrue(subido, subido.contains("{\"pos\":3000,"))
        } finally {
            servidor.stop(0)
        }
    }

    /** Cuenta vacía: pregunta qué llevarse; lo elegido queda en un perfil y se sube a la cuenta. */
    @Test fun cuentaVaciaPreguntaYSubeLoElegido() {
        Datos.guardarYa("perfiles", JSONObject().put("perfiles", JSONArray().put(JSONObject().put("id", "p1").put("nombre", "Principal"))), true)
        Datos.guardarYa("progreso_p1", JSONObject().put("tt1", JSONObject().put("pos", 30).put("cuando", 100)), true)
        Banco.Servidor { 200 to JSONObject().put("entradas", JSONArray()).put("hasta", 0) }.use { s ->
            assertEquals("Tu cuenta está vacía: elige qué llevarte de este dispositivo.",
                Banco.correr { Cuenta.traer(Banco.cuenta(s.url)) })
            assertEquals(listOf(ReglasTraslado.PROGRESO), Traslado.pregunta?.partes)
            assertEquals("Cuenta conectada: lo de este dispositivo se sube a ella." to false,
                Banco.correr { Traslado.responder(setOf(ReglasTraslado.PROGRESO)) })
            Banco.esperar { Sincro.estado == "al día" }
            val subidas = s.pedidos.first { it.metodo == "POST" }.cuerpo!!.getJSONArray("entradas").toString()
            assertTrue(subidas, subidas.contains("\"p1|tt1\""))
            assertEquals(listOf("p1"), Perfiles.lista.map { it.id })
        }
    }

    /** Salir: lo pendiente sube antes, el servidor cierra la sesión y la cuenta y su copia se olvidan. */
    @Test fun salirSubeLoPendienteYOlvida() {
        Banco.Servidor { 200 to JSONObject().put("hasta", 1) }.use { s ->
            Banco.cuenta(s.url)
            Datos.guardarYa("perfiles", JSONObject().put("perfiles", JSONArray().put(JSONObject().put("id", "p1").put("nombre", "Ana"))), true)
            assertTrue(Banco.correr { Sincro.registrarLikes() })
            Banco.correr { Cuenta.salir(false) }
            val hechos = s.pedidos.map { "${it.metodo} ${it.ruta}" }
            assertTrue(hechos.toString(), hechos.indexOf("POST /datos") in 0 until hechos.indexOf("POST /salir"))
            assertNull(Cuenta.guardada())
            assertFalse(Datos.leer("sincro").has("copia"))
        }
    }

    /** Una copia que no es la oficial no habla con el servidor de cuentas propio (403, sin red). */
    @Test fun laCopiaNoOficialNoEntraEnElServidorPropio() {
        assertFalse(FirmaApp.esOficial())
        val fallo = try { Banco.correr { Cuenta.pedir(Cuenta.PLAYERSTREAM, "/hola") }; null } catch (e: FalloCuenta) { e }
        assertEquals(403, fallo?.codigo)
        assertNull(Banco.correr { Cuenta.hola(Cuenta.PLAYERSTREAM) })
    }

    /** Lo cifrado con la llave se abre con ella; con otra llave o tocado, no; lo no cifrado pasa tal cual. */
    @Test fun cifrarYDescifrar() {
        val llave = Cuenta.llaveDe("ana", "secreta")
        val c1 = Cuenta.cifrar(llave, JSONObject().put("x", 1)).getString("datos")
        assertEquals("""{"x":1}""", Cuenta.descifrar(llave, c1).toString())
        assertNull(Cuenta.descifrar(Cuenta.llaveDe("ana", "otra"), c1))
        val tocado = c1.substring(0, 10) + (if (c1[10] == 'A') 'B' else 'A') + c1.substring(11)
        assertNull(Cuenta.descifrar(llave, tocado))
        assertEquals("claro", Cuenta.abrir(null, "claro"))
        assertNull(Cuenta.abrir(null, c1))
    }
}
