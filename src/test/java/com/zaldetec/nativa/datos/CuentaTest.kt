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

/** La cuenta contra un servidor de cuentas en 127.0.0.1: entrar, cuenta vacía, vincular, salir y lo que no pasa. */
@RunWith(RobolectricTestRunner::class)
class CuentaTest {
    @Before fun limpio() = Banco.almacenLimpio()

    private fun entradas(vararg filas: JSONArray) = JSONObject().put("entradas", JSONArray(filas.toList())).put("hasta", 7)

    /** Entrar en una cuenta con datos: llegan sus perfiles y su progreso, y se entra en su perfil. */
    @Test fun entraEnUnaCuentaConDatos() {
        Banco.Servidor { p ->
            200 to if (p.ruta == "/datos?desde=0") entradas(
                JSONArray("""["perfiles","p9",{"nombre":"Salón","orden":0,"cuando":100},100]"""),
                JSONArray("""["progreso","p9|tt1",{"pos":30,"cuando":100},100]"""),
            ) else JSONObject().put("hasta", 7)
        }.use { s ->
            val dicho = Banco.correr { Cuenta.traer(JSONObject().put("servidor", s.url).put("usuario", "ana").put("token", "tk")) }
            assertEquals("Cuenta conectada: tus datos, aquí.", dicho)
            assertEquals("Salón", Perfiles.actual?.nombre)
            assertEquals(30, Datos.leer("progreso_p9").getJSONObject("tt1").getInt("pos"))
            assertEquals("tk", s.pedidos.first().token)
            Banco.esperar { Sincro.estado == "al día" }  // la pasada que sigue, ya desde la revisión 7
            assertTrue(s.pedidos.any { it.ruta == "/datos?desde=7" })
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

    /** Vincular con código: el que aprueba envuelve la llave con el código y el nuevo la abre. */
    @Test fun vincularPasaLaLlaveConElCodigo() {
        var envuelta: Any? = null
        Banco.Servidor { p ->
            when (p.ruta) {
                "/vincular" -> 200 to JSONObject().put("codigo", "AB12").put("dura", 300).put("id", "v1")
                "/vincular/aprobar" -> { envuelta = p.cuerpo!!.get("llave_envuelta"); 200 to JSONObject() }
                else -> 200 to JSONObject().put("token", "tk-nuevo").put("usuario", "ana").put("llave_envuelta", envuelta)
            }
        }.use { s ->
            val llave = Cuenta.llaveDe("ana", "secreta")
            Banco.cuenta(s.url, llave = llave)
            val v = Banco.correr { Cuenta.vincularPedir(s.url) }
            Banco.correr { Cuenta.vincularAprobar(v.id, v.codigo.lowercase()) }
            val nueva = Banco.correr { Cuenta.vincularMirar(v) }!!
            assertEquals(llave, nueva.getString("llave"))
            assertEquals(s.url, nueva.getString("servidor"))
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
